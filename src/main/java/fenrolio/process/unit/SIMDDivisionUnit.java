/*
 * Divides the values of its input units from left to right, so inputs a, b and c give (a / b) / c,
 * and stores the quotient in the field that matches the unit's value type. The constructor marks
 * the unit as an array unit when any input is one, and copies that input's dimension, length and
 * capacity. operateArray later refreshes that shape and then recurses into every input. process
 * picks one of fourteen private routines from the array flag and the value type; the numeric array
 * routines first push the shared index into each input and call setIndexedValue, so each input
 * exposes the element at that position. Complex division reads only the first two inputs, string
 * inputs only produce an error message and a sentinel value, and getFormula renders the expression
 * with "/" between the inputs for a given rank.
 */
package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

public class SIMDDivisionUnit extends ProcessUnit {

  /**
   * Only the first array input found supplies the shape; later array inputs are not compared with
   * it. With no array input, arrayType stays false and the shape fields are not set here.
   */
  public SIMDDivisionUnit(ProcessUnit[] inputUnit, ProcessEngine processEngine) {
      this.processEngine = processEngine;
      this.inputUnit = inputUnit;
      nodeType = FUNCTION_TYPE;
      setValueType();
      arrayType = false;
      for (int i = 0; i < this.inputUnit.length; i++) {
          if (this.inputUnit[i].isArrayType()) {
              arrayType = true;
              dimension = this.inputUnit[i].getDimension();
              length = this.inputUnit[i].getLength();
              capacity = this.inputUnit[i].getCapacity();
              break;
          }
      }
  }

  @Override
  public int[] getLength() {
      // Returns the first array input's length and also caches it in the length field. With no
      // array input it returns null and leaves the field unchanged.
      for (int i = 0; i < inputUnit.length; i++) {
          if (inputUnit[i].isArrayType()) {
              length = inputUnit[i].getLength();
              return length;
          }
      }
      return null;
  }

  /**
   * Callers must make sure an input is an array, because a null length fails on length.length.
   * Capacity is the product of the entries: lengths {3, 4} give 12.
   */
  public void reloadLength() {
      length = getLength();
      dimension = length.length;
      capacity = 1;
      for (int i = 0; i < dimension; i++) {
          capacity = capacity * length[i];
      }
  }

  @Override
  public void operateArray() {
      // Only an array unit reloads its shape here, and it reads its inputs' current lengths before
      // those inputs run their own operateArray.
      if (arrayType) {
          reloadLength();
      }
      for (int i = 0; i < inputUnit.length; i++) {
          inputUnit[i].operateArray();
      }
  }

  @Override
  public void process() {
      // When the value type matches none of the listed types, no routine runs and the stored
      // values stay as they were.
      if (arrayType) {
          if (getValueType() == INTEGER_TYPE) {
              integerArrayProcess();
          } else if (getValueType() == DECIMAL_TYPE) {
              decimalArrayProcess();
          } else if (getValueType() == COMPLEX_TYPE) {
              complexArrayProcess();
          } else if (getValueType() == BIGINTEGER_TYPE) {
              bigIntegerArrayProcess();
          } else if (getValueType() == BIGDECIMAL_TYPE) {
              bigDecimalArrayProcess();
          } else if (getValueType() == BIGCOMPLEX_TYPE) {
              bigComplexArrayProcess();
          } else if (getValueType() == STRING_TYPE) {
              stringArrayProcess();
          }
      } else {
          if (getValueType() == INTEGER_TYPE) {
              integerProcess();
          } else if (getValueType() == DECIMAL_TYPE) {
              decimalProcess();
          } else if (getValueType() == COMPLEX_TYPE) {
              complexProcess();
          } else if (getValueType() == BIGINTEGER_TYPE) {
              bigIntegerProcess();
          } else if (getValueType() == BIGDECIMAL_TYPE) {
              bigDecimalProcess();
          } else if (getValueType() == BIGCOMPLEX_TYPE) {
              bigComplexProcess();
          } else if (getValueType() == STRING_TYPE) {
              stringProcess();
          }
      }
  }

  private void integerArrayProcess() {

      try {

          // Setting index before setIndexedValue makes every input load the element at the same
          // position, so the division is element-wise: {10, 20} / {2, 5} gives 5 at index 0 and 4
          // at index 1.
          inputUnit[0].index = index;
          inputUnit[0].setIndexedValue();
          integerValue = inputUnit[0].getIntegerValue();

          // The fold starts at the second input, so a single input yields its own value unchanged.
          // 100 / 5 / 2 runs as 100 / 5 = 20, then 20 / 2 = 10.
          for (int i = 1; i < inputUnit.length; i++) {
              inputUnit[i].index = index;
              inputUnit[i].setIndexedValue();
              integerValue = integerValue / inputUnit[i].getIntegerValue();
          }
      } catch (ArithmeticException e) {
          // The message replaces any earlier errorMessage text and is followed by a blank line.
          // The result is set to 0 only after error() has been called.
          if (ScriptProcessor.locale.isJapanese()) {
            errorMessage = "除算の実行により何らかの算術エラー（ゼロ除算など）が発生しました。" + System.getProperty("line.separator");
          } else {
            errorMessage = "An arithmetic error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
          }
          errorMessage = errorMessage + System.getProperty("line.separator");
          error(errorMessage);
          integerValue = 0;
      }
  }

  /**
   * This routine catches no exception, so a zero divisor gets none of the reporting the integer
   * and big-number routines give.
   */
  private void decimalArrayProcess() {

        inputUnit[0].index = index;
        inputUnit[0].setIndexedValue();
        decimalValue = inputUnit[0].getDecimalValue();

        for (int i = 1; i < inputUnit.length; i++) {
            inputUnit[i].index = index;
            inputUnit[i].setIndexedValue();
            decimalValue = decimalValue / inputUnit[i].getDecimalValue();
        }
  }

  private void complexArrayProcess() {

      // Only inputs 0 and 1 are indexed and read; complex division ignores any further inputs.
      inputUnit[0].index = index;
      inputUnit[0].setIndexedValue();
      inputUnit[1].index = index;
      inputUnit[1].setIndexedValue();

      double[] z1 = inputUnit[0].getComplexValue();
      double[] z2 = inputUnit[1].getComplexValue();

      // Multiplies z1 by the conjugate of z2 and divides by the squared modulus. For
      // (1+2i)/(3+4i), abs2 = 25, the real part is (3+8)/25 = 0.44 and the imaginary part is
      // (6-4)/25 = 0.08.
      double abs2 = (z2[0] * z2[0]) + (z2[1] * z2[1]);
      double[] ans = new double[2];
      ans[0] = ((z1[0] * z2[0]) + (z1[1] * z2[1])) / abs2;
      ans[1] = ((z1[1] * z2[0]) - (z1[0] * z2[1])) / abs2;

      setComplexValue(ans);
  }

  private void bigIntegerArrayProcess() {

      try {

          inputUnit[0].index = index;
          inputUnit[0].setIndexedValue();
          BigInteger bi = inputUnit[0].getBigIntegerValue();

          for (int i = 1; i < inputUnit.length; i++) {
              inputUnit[i].index = index;
              inputUnit[i].setIndexedValue();
              // BigInteger.divide truncates toward zero, so -7 / 2 gives -3, and a zero divisor
              // throws ArithmeticException.
              bi = bi.divide(inputUnit[i].getBigIntegerValue());
          }

          // The field is written only after every division succeeds, so a failure leaves the
          // handler's 0 rather than a partial quotient.
          bigIntegerValue = bi;

      } catch (ArithmeticException e) {
          if (ScriptProcessor.locale.isJapanese()) {
            errorMessage = "除算の実行により何らかの算術エラー（ゼロ除算など）が発生しました。" + System.getProperty("line.separator");
          } else {
            errorMessage = "An arithmetic error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
          }
          errorMessage = errorMessage + System.getProperty("line.separator");
          error(errorMessage);
          bigIntegerValue = new BigInteger("0");
      }
  }

  private void bigDecimalArrayProcess() {

      BigDecimal bd = new BigDecimal("0.0");

      try {

          inputUnit[0].index = index;
          inputUnit[0].setIndexedValue();
          bd = inputUnit[0].getBigDecimalValue();
          // The engine's MathContext sets the precision and rounding for each division step, so
          // rounding builds up across inputs. BigDecimal.divide throws ArithmeticException on a
          // zero divisor, or when the context has unlimited precision and the quotient does not
          // terminate, as with 1/3.
          MathContext mc = (MathContext) processEngine.getMathContext();

          for (int i = 1; i < inputUnit.length; i++) {
              inputUnit[i].index = index;
              inputUnit[i].setIndexedValue();
              bd = bd.divide(inputUnit[i].getBigDecimalValue(), mc);
          }

          // Digit fixing uses the first input's getFixedDigitBigDecimal, not this unit's own.
          bigDecimalValue = inputUnit[0].getFixedDigitBigDecimal(bd);

      } catch (ArithmeticException e) {
          if (ScriptProcessor.locale.isJapanese()) {
            errorMessage = "除算の実行により何らかの算術エラー（ゼロ除算など）が発生しました。" + System.getProperty("line.separator");
          } else {
            errorMessage = "An arithmetic error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
          }
          errorMessage = errorMessage + System.getProperty("line.separator");
          bigDecimalValue = new BigDecimal("0.0");
          error(errorMessage);
      }
  }

  private void bigComplexArrayProcess() {

      inputUnit[0].index = index;
      inputUnit[0].setIndexedValue();
      inputUnit[1].index = index;
      inputUnit[1].setIndexedValue();

      BigDecimal[] z1 = inputUnit[0].getBigComplexValue();
      BigDecimal[] z2 = inputUnit[1].getBigComplexValue();

      // The squared modulus is computed exactly, without mc, and then digit-fixed; only the
      // numerator products and sums are rounded with mc.
      BigDecimal abs2 = getFixedDigitBigDecimal((z2[0].multiply(z2[0])).add(z2[1].multiply(z2[1])));
      MathContext mc = (MathContext) processEngine.getMathContext();
      BigDecimal[] answer = new BigDecimal[2];
      answer[0] = (z1[0].multiply(z2[0], mc)).add(z1[1].multiply(z2[1], mc), mc);
      answer[1] = (z1[1].multiply(z2[0], mc)).subtract(z1[0].multiply(z2[1], mc), mc);
      // div returns bd_zero for a zero numerator without dividing, and returns null after
      // reporting an error when the division throws, so that null becomes the stored component.
      answer[0] = div(answer[0], abs2);
      answer[1] = div(answer[1], abs2);

      setBigComplexValue(answer);
  }

  /**
   * Division is undefined for strings, so this only appends to errorMessage and stores the
   * sentinel. Inputs are read through getStringValue without setting index first.
   */
  private void stringArrayProcess() {
      if (ScriptProcessor.locale.isJapanese()) {
        errorMessage = errorMessage + "除算できません。 ( \"";
      } else {
        errorMessage = errorMessage + "Cannot perform the division ( \"";
      }
      // Each value is wrapped in quotes and joined by "/" after the prefix, so values a and b give
      // Cannot perform the division ( ""a"/"b" ) followed by a blank line.
      for (int i = 0; i < inputUnit.length - 1; i++) {
          errorMessage = errorMessage + "\"" + inputUnit[i].getStringValue() + "\"";
          errorMessage = errorMessage + "/";
      }
      errorMessage = errorMessage + "\"" + inputUnit[inputUnit.length - 1].getStringValue() + "\" )" + System.getProperty("line.separator");
      errorMessage = errorMessage + System.getProperty("line.separator");
      error(errorMessage);
      stringValue = "SYSTEM_ERROR_VALUE";
  }

  /**
   * Same left-to-right fold and error handling as integerArrayProcess, but each input's current
   * value is read without indexing.
   */
  private void integerProcess() {

      try {

          integerValue = inputUnit[0].getIntegerValue();

          for (int i = 1; i < inputUnit.length; i++) {
              integerValue = integerValue / inputUnit[i].getIntegerValue();
          }
      } catch (ArithmeticException e) {
          if (ScriptProcessor.locale.isJapanese()) {
            errorMessage = "除算の実行により何らかの算術エラー（ゼロ除算など）が発生しました。" + System.getProperty("line.separator");
          } else {
            errorMessage = "An arithmetic error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
          }
          errorMessage = errorMessage + System.getProperty("line.separator");
          error(errorMessage);
          integerValue = 0;
      }
  }

  /**
   * As in decimalArrayProcess, no exception is caught here.
   */
  private void decimalProcess() {

      decimalValue = inputUnit[0].getDecimalValue();

      for (int i = 1; i < inputUnit.length; i++) {
          decimalValue = decimalValue / inputUnit[i].getDecimalValue();
      }
  }

  private void bigIntegerProcess() {

      BigInteger bi;


      try {

          // A zero dividend returns 0 at once, so the divisors are never read and 0 / 0 yields 0
          // with no error.
          if (inputUnit[0].getBigIntegerValue().compareTo(bi_zero) == 0) {
              bigIntegerValue = new BigInteger("0");
              return;
          }

          bi = inputUnit[0].getBigIntegerValue();

          for (int i = 1; i < inputUnit.length; i++) {
              bi = bi.divide(inputUnit[i].getBigIntegerValue());
          }

          bigIntegerValue = bi;

      } catch (ArithmeticException e) {

          // Checks the divisors in order and reports division by zero for the first zero one,
          // appending to any earlier errorMessage. When no divisor is zero, control falls through
          // to the generic message.
          for (int i = 1; i < inputUnit.length; i++) {
              if (inputUnit[i].getBigIntegerValue().compareTo(bi_zero) == 0) {
                  if (ScriptProcessor.locale.isJapanese()) {
                    errorMessage = errorMessage + "ゼロによる除算が行われました。" + System.getProperty("line.separator");
                  } else {
                    errorMessage = errorMessage + "Divided by zero." + System.getProperty("line.separator");
                  }
                  errorMessage = errorMessage + System.getProperty("line.separator");
                  bigIntegerValue = new BigInteger("0");
                  error(errorMessage);
                  return;
              }
          }
          if (ScriptProcessor.locale.isJapanese()) {
            errorMessage = "除算の実行により何らかの算術エラー（ゼロ除算など）が発生しました。" + System.getProperty("line.separator");
          } else {
            errorMessage = errorMessage + "An arithmetic error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
          }
          errorMessage = errorMessage + System.getProperty("line.separator");
          bigIntegerValue = new BigInteger("0");
          error(errorMessage);
      }
  }

  private void complexProcess() {

      double[] z1 = inputUnit[0].getComplexValue();
      double[] z2 = inputUnit[1].getComplexValue();

      double abs2 = (z2[0] * z2[0]) + (z2[1] * z2[1]);
      double[] ans = new double[2];
      ans[0] = ((z1[0] * z2[0]) + (z1[1] * z2[1])) / abs2;
      ans[1] = ((z1[1] * z2[0]) - (z1[0] * z2[1])) / abs2;

      setComplexValue(ans);
  }

  /**
   * Unlike bigComplexArrayProcess, the squared modulus here is also rounded with mc before digit
   * fixing. Inputs are read without indexing, and only the first two are used.
   */
  private void bigComplexProcess() {

      MathContext mc = (MathContext) processEngine.getMathContext();

      BigDecimal[] z1 = inputUnit[0].getBigComplexValue();
      BigDecimal[] z2 = inputUnit[1].getBigComplexValue();

      BigDecimal abs2 = getFixedDigitBigDecimal((z2[0].multiply(z2[0], mc)).add(z2[1].multiply(z2[1], mc), mc));
      BigDecimal[] answer = new BigDecimal[2];
      answer[0] = (z1[0].multiply(z2[0], mc)).add(z1[1].multiply(z2[1], mc), mc);
      answer[1] = (z1[1].multiply(z2[0], mc)).subtract(z1[0].multiply(z2[1], mc), mc);
      answer[0] = div(answer[0], abs2);
      answer[1] = div(answer[1], abs2);

      setBigComplexValue(answer);
  }

  private void bigDecimalProcess() {

      BigDecimal bd;
      MathContext mc = (MathContext) processEngine.getMathContext();

      try {

          // A zero dividend short-circuits to new BigDecimal(0), whose scale is 0, whereas the
          // failure paths below store 0.0, whose scale is 1.
          if (inputUnit[0].getBigDecimalValue().compareTo(bd_zero) == 0) {
              bigDecimalValue = new BigDecimal(0);
              return;
          }

          bd = inputUnit[0].getBigDecimalValue();

          for (int i = 1; i < inputUnit.length; i++) {
              bd = bd.divide(inputUnit[i].getBigDecimalValue(), mc);
          }

          bigDecimalValue = inputUnit[0].getFixedDigitBigDecimal(bd);

      } catch (ArithmeticException e) {

          // Names the first divisor whose value is zero through getName, so x divided by y with y
          // equal to 0 reports y. If no divisor is zero, the failure is reported as unexpected.
          for (int i = 1; i < inputUnit.length; i++) {
              if (inputUnit[i].getBigDecimalValue().compareTo(bd_zero) == 0) {
                  if (ScriptProcessor.locale.isJapanese()) {
                    errorMessage = errorMessage + "変数「" + inputUnit[i].getName() + "」の値が0になっています。" + System.getProperty("line.separator");
                    errorMessage = errorMessage + "この変数で除算を実行する事はできません。" + System.getProperty("line.separator");
                  } else {
                    errorMessage = errorMessage + "Cannot divide by the variable \"" + inputUnit[i].getName() + "\", because its value is zero." + System.getProperty("line.separator");
                  }
                  errorMessage = errorMessage + System.getProperty("line.separator");
                  bigDecimalValue = new BigDecimal("0.0");
                  error(errorMessage);
                  return;
              }
          }
          if (ScriptProcessor.locale.isJapanese()) {
            errorMessage = errorMessage + "除算の実行により不明な演算エラーが発生しました。" + System.getProperty("line.separator");
          } else {
            errorMessage = errorMessage + "Unexpected error has occurred on the division." + System.getProperty("line.separator");
          }
          errorMessage = errorMessage + System.getProperty("line.separator");
          bigDecimalValue = new BigDecimal("0.0");
          error(errorMessage);
      }
  }

  private void stringProcess() {
      if (ScriptProcessor.locale.isJapanese()) {
        errorMessage = errorMessage + "[ 内容 ] 除算できません。 ( \"";
      } else {
        errorMessage = errorMessage + "[ INFO ] Cannot perform the division. ( \"";
      }
      for (int i = 0; i < inputUnit.length - 1; i++) {
          errorMessage = errorMessage + "\"" + inputUnit[i].getStringValue()  + "\"";
          errorMessage = errorMessage + "/";
      }
      errorMessage = errorMessage + "\"" + inputUnit[inputUnit.length - 1].getStringValue() + "\" )" + System.getProperty("line.separator");
      errorMessage = errorMessage + System.getProperty("line.separator");
      error(errorMessage);
      stringValue = "SYSTEM_ERROR_VALUE";
  }

  /**
   * Divides one component of a big complex quotient by the squared modulus, rounding with the
   * engine's MathContext and fixing digits with this unit's getFixedDigitBigDecimal.
   */
  private BigDecimal div(BigDecimal dividendValue, BigDecimal divisorValue) {

      try {
          // A zero numerator returns bd_zero without dividing, so a zero component never reaches
          // divide, even when divisorValue is zero.
          if (dividendValue.compareTo(bd_zero) == 0) return bd_zero;
          MathContext mc = (MathContext) processEngine.getMathContext();
          BigDecimal bd = dividendValue.divide(divisorValue, mc);
          return getFixedDigitBigDecimal(bd);

      } catch (ArithmeticException e) {

          // The zero checks in this handler look at the first and second inputs' BigDecimal
          // values, not at dividendValue and divisorValue.
          if (inputUnit[0].getBigDecimalValue().compareTo(bd_zero) == 0) {
              if (ScriptProcessor.locale.isJapanese()) {
                errorMessage = "除算の実行により何らかの算術エラー（ゼロ除算など）が発生しました。" + System.getProperty("line.separator");
              } else {
                errorMessage = "An arithmetic error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
              }
              errorMessage = errorMessage + System.getProperty("line.separator");
              bigDecimalValue = new BigDecimal("0.0");
              error(errorMessage);
              return null;
          }
          if (inputUnit[1].getBigDecimalValue().compareTo(bd_zero) == 0) {
              if (ScriptProcessor.locale.isJapanese()) {
                errorMessage = "除算の実行により何らかの算術エラー（ゼロ除算など）が発生しました。" + System.getProperty("line.separator");
              } else {
                errorMessage = "An arithmetic error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
              }
              errorMessage = errorMessage + System.getProperty("line.separator");
              bigDecimalValue = new BigDecimal("0.0");
              error(errorMessage);
              return null;
          }

          // Every failure branch replaces errorMessage, sets bigDecimalValue to 0.0 and calls
          // error() before null is returned.
          if (ScriptProcessor.locale.isJapanese()) {
            errorMessage = "除算の実行により何らかの算術エラーが発生しました。" + System.getProperty("line.separator");
          } else {
            errorMessage = "An arithmetic error has occurred on the division." + System.getProperty("line.separator");
          }
          errorMessage = errorMessage + System.getProperty("line.separator");
          bigDecimalValue = new BigDecimal("0.0");
          error(errorMessage);
      }

      // Reached only after the generic error branch; none of the failure paths returns a number.
      return null;
  }

  @Override
  public String getFormula() {
      // Passes Integer.MAX_VALUE as the rank, so the value-only branch runs only when this unit's
      // rank is MAX_VALUE, and the bracketed branch only when it is one below.
      return getFormula(Integer.MAX_VALUE);
  }

  @Override
  public String getFormula(int rank) {

      // At its own rank the unit shows only its value: an array line for array units, its string
      // value otherwise.
      if (getRank() == rank) {
          if (isArrayType()) {
              return getArrayLine(this);
          } else {
              return getStringValue();
          }
      } else {
          String line = "";
          // When the requested rank is one above this unit's rank, the expression is bracketed and
          // followed by its value, so inputs rendering as a and b with value 2 give [ a/b = 2 ].
          if (rank == (getRank() + 1)) {
              line = "[ ";
          }

          // Each input is rendered at the same requested rank, so each one decides for itself
          // whether to show a value or an expression. The input order is kept as given.
          for (int i = 0; i < inputUnit.length; i++) {
              line = line + inputUnit[i].getFormula(rank);
              if (i < inputUnit.length - 1) {
                  line = line + "/";       //注意：除算はコミュータティブ則が成立しない。引算も同様。
              }
          }

          if (rank == (getRank() + 1)) {
              if (isArrayType()) {
                  line = line + " = " + getArrayLine(this) + " ]";
              } else {
                  line = line + " = " + getStringValue() + " ]";
              }
          } else {
              line = line + "";
          }

          // A single-input division collapses to this unit's string value, dropping the joined
          // text and any brackets.
          if (inputUnit.length == 1) {
              line = getStringValue();
          }

          return line;
      }
  }
}
