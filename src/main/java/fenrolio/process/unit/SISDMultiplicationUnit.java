/*
 * Multiplies the first two operand units of an expression-tree node, using long, double, complex,
 * BigInteger, BigDecimal or big-complex arithmetic according to the node's value type. process()
 * stores the product in the matching field, while getIntegerValue() and getDecimalValue()
 * recompute it from the operands on every call and convert it. Big-decimal and big-complex
 * products are rounded with the MathContext taken from the ProcessEngine. A string value type is
 * rejected with a localized message that lists the operands separated by "*", and getFormula joins
 * operand formulas with the same sign.
 */
package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.MathContext;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

public  class SISDMultiplicationUnit extends ProcessUnit {

	/**
	 * inputUnit must hold at least two elements, because indexes 0 and 1 are read here. The
	 * arithmetic uses only those two, while the error text and getFormula walk the whole array.
	 */
	public SISDMultiplicationUnit(  ProcessUnit[] inputUnit, ProcessEngine processEngine  ) {

		this.processEngine = processEngine;
		this.inputUnit = inputUnit;

		this.inputUnit0 = inputUnit[0];
		this.inputUnit1 = inputUnit[1];

		this.nodeType = FUNCTION_TYPE;

		this.setValueType();

		this.arrayType = false;

	}





	/** 処理 */
	public final void process() {

		if( this.valueType == DECIMAL_TYPE ) {

			this.decimalValue = inputUnit0.getDecimalValue() * inputUnit1.getDecimalValue();
		}
		else
		if( this.valueType == INTEGER_TYPE ) {

			// Long multiplication wraps on overflow without any error: Long.MAX_VALUE * 2 yields
			// -2.
			this.integerValue = inputUnit0.getIntegerValue() * inputUnit1.getIntegerValue();
		}
		else
		if( this.valueType == COMPLEX_TYPE ) {
			// Each complex value is a two-element array, with index 0 the real part and index 1
			// the imaginary part. For example, (1+2i)*(3+4i) gives real 3-8 = -5 and imaginary 4+6
			// = 10.
			double[] multiplicandComplex = this.inputUnit0.getComplexValue();
			double[] multiplierComplex = this.inputUnit1.getComplexValue();

			double[] complex = new double[2];
			complex[0] = ( multiplicandComplex[0]*multiplierComplex[0] - multiplicandComplex[1]*multiplierComplex[1] ); //A.r*B.r - A.i*B.i //real
			complex[1] = ( multiplicandComplex[0]*multiplierComplex[1] + multiplicandComplex[1]*multiplierComplex[0] ); //A.r*B.i + A.i*B.r //imaginary

			this.setComplexValue(complex);
		}
		else
		if( this.valueType == BIGINTEGER_TYPE ) {

			this.bigIntegerValue = inputUnit0.getBigIntegerValue().multiply( inputUnit1.getBigIntegerValue() );
		}
		else
		if( this.valueType == BIGDECIMAL_TYPE ) {

			// The engine's MathContext sets the precision and rounding mode applied to the
			// product.
			java.math.MathContext mc = (java.math.MathContext)this.processEngine.getMathContext();

			this.bigDecimalValue =
			(    inputUnit0.getBigDecimalValue() ). multiply(
			       inputUnit1.getBigDecimalValue(), mc );
		}
		else
		if( this.valueType == BIGCOMPLEX_TYPE ) {

			BigDecimal[] multiplicandComplex = this.inputUnit0.getBigComplexValue();
			BigDecimal[] multiplierComplex = this.inputUnit1.getBigComplexValue();

			java.math.MathContext mc = (java.math.MathContext)this.processEngine.getMathContext();

			BigDecimal[] complex = new BigDecimal[2];
			// Each partial product is rounded with mc, and the subtraction or addition is rounded
			// again. The result can therefore differ in the last digit from rounding the exact
			// value once.
			complex[0] = ( multiplicandComplex[0].multiply(multiplierComplex[0],mc) ).subtract(multiplicandComplex[1].multiply(multiplierComplex[1],mc),mc); //A.r*B.r - A.i*B.i //real
			complex[1] = ( multiplicandComplex[0].multiply(multiplierComplex[1],mc) ).add(multiplicandComplex[1].multiply(multiplierComplex[0],mc),mc); //A.r*B.i + A.i*B.r //imaginary

			this.setBigComplexValue(complex);
		}
		else
		if( this.valueType == STRING_TYPE ) {
			//文字列の乗算は未サポート
			if(ScriptProcessor.locale.isJapanese()) {
				errorMessage = errorMessage + "乗算できません。 ( \"";
			}
			else {
				errorMessage = errorMessage + "Cannot perform the multiplication. ( \"";
			}

			// Each operand's string value is quoted, with "*" between neighbours. The last operand
			// is appended after the loop, so no trailing "*" appears.
			for(int k=0; k<this.inputUnit.length-1; k++) {
				errorMessage = errorMessage + "\"" + inputUnit[k].getStringValue() + "\"";
				errorMessage = errorMessage + "*";
			}
			errorMessage = errorMessage + "\"" + inputUnit[inputUnit.length-1].getStringValue() + "\"";
			errorMessage = errorMessage + " )" + System.getProperty("line.separator");
			errorMessage = errorMessage + System.getProperty("line.separator");
			error( errorMessage );
			// The marker string replaces this unit's string value, so later string reads see an
			// error value rather than a product.
			this.stringValue = "SYSTEM_ERROR_VALUE";

		}

	}










	//格納した値を取得
	public final long getIntegerValue() {

		// Unlike process(), this getter reads the operands and multiplies again on every call,
		// then converts the product to long.
		try {

			if( this.valueType == INTEGER_TYPE ) {

				this.integerValue = inputUnit0.getIntegerValue() * inputUnit1.getIntegerValue();
				return this.integerValue;
			}
			else
			if( this.valueType == DECIMAL_TYPE ) {

				this.decimalValue = inputUnit0.getDecimalValue() * inputUnit1.getDecimalValue();
				// The cast truncates toward zero, so a product of -2.7 returns -2.
				return (long)this.decimalValue;
			}
			else
			if( this.valueType == BIGINTEGER_TYPE ) {

				this.bigIntegerValue = inputUnit0.getBigIntegerValue().multiply( inputUnit1.getBigIntegerValue() );
				return this.bigIntegerValue.longValue();
			}
			else
			if( this.valueType == BIGDECIMAL_TYPE ) {

				java.math.MathContext mc = (java.math.MathContext)this.processEngine.getMathContext();

				this.bigDecimalValue =
				(    inputUnit0.getBigDecimalValue() ). multiply(
				       inputUnit1.getBigDecimalValue(), mc ); //四則演算は高精度で

				// longValue drops the fraction and, for very large values, keeps only the low 64
				// bits of the integer part.
				return this.bigDecimalValue.longValue();
			}
			else
			if( this.valueType == STRING_TYPE ) {

				//文字列の乗算は未サポート
				if(ScriptProcessor.locale.isJapanese()) {
					errorMessage = errorMessage + "乗算できません。 ( \"";
				}
				else {
					errorMessage = errorMessage + "Cannot perform the multiplication. ( \"";
				}

				for(int k=0; k<this.inputUnit.length-1; k++) {
					errorMessage = errorMessage + "\"" + inputUnit[k].getStringValue() + "\"";
					errorMessage = errorMessage + "*";
				}
				errorMessage = errorMessage + "\"" + inputUnit[inputUnit.length-1].getStringValue() + "\"";
				errorMessage = errorMessage + " )" + System.getProperty("line.separator");
				errorMessage = errorMessage + System.getProperty("line.separator");
				error( errorMessage );
				this.stringValue = "SYSTEM_ERROR_VALUE";

				// Parsing the marker string as a long throws NumberFormatException, so this path
				// ends in the catch, which appends a conversion message and returns 0.
				try {
					return Long.parseLong(this.stringValue);

				} catch(NumberFormatException e) {
					if(ScriptProcessor.locale.isJapanese()) {
						errorMessage = errorMessage + "整数へ変換できません。" + " ( \"" + this.stringValue + "\" )";
					}
					else {
						errorMessage = errorMessage + "Cannot convert to an int type value. ( \"" + this.stringValue + "\" )";
					}
					errorMessage += System.getProperty("line.separator");
					error( errorMessage );
					return 0L;
				}
			}
			else {
				// Complex, big-complex and any other types have no integer conversion here. The
				// message quotes this unit's string value, and 0 is returned.
				if(ScriptProcessor.locale.isJapanese()) {
					errorMessage = errorMessage + "整数へ変換できません。" + " ( \"" + this.getStringValue() + "\" )";
				}
				else {
					errorMessage = errorMessage + "Cannot convert to an int type value. ( \"" + this.getStringValue() + "\" )";
				}
				error( errorMessage );
				return 0L;
			}
		}
		catch (NullPointerException e) {
			// A null met in any branch, for example a null BigInteger from an operand, is reported
			// against this unit's name, and 0 is returned.
			if(ScriptProcessor.locale.isJapanese()) {
				errorMessage += "変数「" + this.name + "」は正常な値を保持していません。" + System.getProperty("line.separator");
				errorMessage += "初期化されていないか、処理不能な演算が行われた可能性があります。" + System.getProperty("line.separator");
			}
			else {
				errorMessage += "The variable \"" + this.name + "\" does not store the valid value." +
						System.getProperty("line.separator");

				errorMessage += "Probably it is uninitialized, or performed invalid operations." +
						System.getProperty("line.separator");
			}
			errorMessage += System.getProperty("line.separator");
			error( errorMessage );
			return 0L;
		}
	}




	//格納した値を取得
	public final double getDecimalValue() {

		// The product is recomputed as in getIntegerValue but returned as a double. An integer
		// product is widened, so magnitudes beyond 2^53 can lose their lowest digits.
		if( this.valueType == DECIMAL_TYPE ) {
			this.decimalValue = inputUnit0.getDecimalValue() * inputUnit1.getDecimalValue();
			return this.decimalValue;
		}
		else
		if( this.valueType == INTEGER_TYPE ) {

			this.integerValue = inputUnit0.getIntegerValue() * inputUnit1.getIntegerValue();
			return this.integerValue;
		}
		else
		if( this.valueType == BIGINTEGER_TYPE ) {

			this.bigIntegerValue = inputUnit0.getBigIntegerValue().multiply( inputUnit1.getBigIntegerValue() );
			// doubleValue gives Infinity when the BigInteger product exceeds the double range.
			return this.bigIntegerValue.doubleValue();
		}
		else
		if( this.valueType == BIGDECIMAL_TYPE ) {

			java.math.MathContext mc = (java.math.MathContext)this.processEngine.getMathContext();

			this.bigDecimalValue =
			(    inputUnit0.getBigDecimalValue() ). multiply(
			       inputUnit1.getBigDecimalValue(), mc ); //四則演算は高精度で

			return this.bigDecimalValue.doubleValue();
		}
		else
		if( this.valueType == STRING_TYPE ) {

			//文字列の乗算は未サポート
			if(ScriptProcessor.locale.isJapanese()) {
				errorMessage = errorMessage + "乗算できません。 ( \"";
			}
			else {
				errorMessage = errorMessage + "Cannot perform the multiplication. ( \"";
			}
			for(int k=0; k<this.inputUnit.length-1; k++) {
				errorMessage = errorMessage + "\"" + inputUnit[k].getStringValue() + "\"";
				errorMessage = errorMessage + "*";
			}
			errorMessage = errorMessage + "\"" + inputUnit[inputUnit.length-1].getStringValue() + "\"";
			errorMessage = errorMessage + " )" + System.getProperty("line.separator");
			errorMessage = errorMessage + System.getProperty("line.separator");
			error( errorMessage );
			this.stringValue = "SYSTEM_ERROR_VALUE";

			try {
				// Parsing the marker string as a double throws NumberFormatException, so this path
				// returns 0.0 after appending a conversion message.
				return Double.parseDouble(this.stringValue);

			} catch(NumberFormatException e) {
				if(ScriptProcessor.locale.isJapanese()) {
					errorMessage = errorMessage + "浮動小数点へ変換できません。" + " ( \"" + this.stringValue + "\" )";
				}
				else {
					errorMessage = errorMessage + "Cannot convert to a float type value. ( \"" + this.stringValue + "\" )";
				}
				errorMessage +=  System.getProperty("line.separator");
				error( errorMessage );
				return 0.0;
			}
		}
		else {
			// Complex, big-complex and other types reach this branch, which reports the string
			// value and returns 0.0.
			if(ScriptProcessor.locale.isJapanese()) {
				errorMessage = errorMessage + "浮動小数点へ変換できません。" + " ( \"" + this.getStringValue() + "\" )";
			}
			else {
				errorMessage = errorMessage + "Cannot convert to a float type value. ( \"" + this.getStringValue() + "\" )";
			}
			error( errorMessage );
			return 0.0;
		}
	}





	public String getFormula() {
		return getFormula(Integer.MAX_VALUE);
	}


	/**
	 * Operand formulas are joined by "*". With operands a, b and c at an unrelated rank the result
	 * is a*b*c. One rank above this node it becomes "[ a*b*c = " plus this unit's string value
	 * plus " ]".
	 */
	public String getFormula(int rank) {

		if( this.getRank() == rank ) {
			return this.getStringValue();
		}

		String f = "";

		String openBracket = ""; //[のための文字列
		if( rank == this.getRank()+1 ) {
			openBracket = "[ ";
		}

		String inputFormula = ""; //入力層から式を取得
		for(int k=0; k<this.inputUnit.length; k++) {
			inputFormula += inputUnit[k].getFormula(rank);
			if( k<this.inputUnit.length-1 ) {
				inputFormula += "*"; //"*" は乗算演算子
			}
		}
		f += ( openBracket + inputFormula );

		String closingPart = ""; //] = 値 のための文字列
		if( rank == this.getRank()+1 ) {
			closingPart = " = " + this.getStringValue() + " ]";
			f += closingPart;
		}

		// オペランドが一つの場合は値のみで式表現する
		if( inputUnit.length == 1 ) {
			f = this.getStringValue();
		}

		return f;
	}

}
