/*
 * Divides the value of the first input unit by the second, choosing the arithmetic from valueType:
 * long, double, a two-element complex array, BigInteger, BigDecimal under the engine's
 * MathContext, or a BigDecimal complex pair. process() stores the quotient in the field for that
 * type. getIntegerValue and getDecimalValue divide again on each call and convert the quotient, so
 * they do not depend on process() having run first. Failures build a locale-dependent errorMessage
 * and pass it to the inherited error method. String operands are never divided: they produce an
 * error and a marker string value. getFormula renders the subtree with "/" between the operands.
 */
package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

/**
 * SISD type division processing.
 *
 */
public class SISDDivisionUnit extends ProcessUnit {
	
	/**
	 * Needs at least two input units: index 0 is the dividend and index 1 the divisor, and a
	 * shorter array throws ArrayIndexOutOfBoundsException here. setValueType runs only after both
	 * inputs are stored, and arrayType false marks the result as a single value.
	 */
	public SISDDivisionUnit(ProcessUnit[] inputUnit, ProcessEngine processEngine) {
		this.processEngine = processEngine;
		this.inputUnit = inputUnit;
		inputUnit0 = inputUnit[0];
		inputUnit1 = inputUnit[1];
		nodeType = FUNCTION_TYPE;
		setValueType();
		arrayType = false;
	}
	
	@Override
	public final void process() {
		// Double division raises no exception, so a zero divisor yields infinity or NaN and
		// reports no error.
		if (valueType == DECIMAL_TYPE) {
			decimalValue = inputUnit0.getDecimalValue() / inputUnit1.getDecimalValue(); 
		} else if (valueType == INTEGER_TYPE) {
			// Long division truncates toward zero, so 7 / -2 gives -3. A zero divisor throws
			// ArithmeticException, and integerValue then keeps whatever it held before.
			try {
				integerValue = inputUnit0.getIntegerValue() / inputUnit1.getIntegerValue();
			} catch (ArithmeticException e) {
				// The message replaces any earlier errorMessage rather than appending to it, and
				// it ends with two line separators.
				if (ScriptProcessor.locale.isJapanese()) {
					errorMessage = "\u9664\u7b97\u306e\u5b9f\u884c\u306b\u3088\u308a\u4f55\u3089\u304b\u306e\u6f14\u7b97\u30a8\u30e9\u30fc\uff08\u30bc\u30ed\u9664\u7b97\u306a\u3069\uff09\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" + System.getProperty("line.separator");
				} else {
					errorMessage = "Unexpected error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
				}
				errorMessage += System.getProperty("line.separator");
				error(errorMessage);
			}
		} else if (valueType == COMPLEX_TYPE) {
			// Complex values are [real, imaginary]. Uses (a+bi)/(c+di) = ((ac+bd) +
			// (bc-ad)i)/(c²+d²). For (1+2i)/(3+4i), dividZ = 25, the real part is (3+8)/25 = 0.44
			// and the imaginary part is (6-4)/25 = 0.08. A 0+0i divisor makes dividZ 0, so the
			// parts become NaN or infinite with no error.
			double[] dividendComplex = inputUnit0.getComplexValue();
			double[] divisorComplex = inputUnit1.getComplexValue();
			double dividZ;
			dividZ = divisorComplex[0] * divisorComplex[0] + divisorComplex[1] * divisorComplex[1];
			double[] quotient = new double[2];
			quotient[0] = (dividendComplex[0] * divisorComplex[0] + dividendComplex[1] * divisorComplex[1]) / dividZ;
			quotient[1] = (dividendComplex[1] * divisorComplex[0] - dividendComplex[0] * divisorComplex[1]) / dividZ;
			setComplexValue(quotient); 
		} else if (valueType == BIGINTEGER_TYPE) {
			bigIntegerProcess();
		} else if (valueType == BIGDECIMAL_TYPE) {
			bigDecimalProcess();
		} else if (valueType == BIGCOMPLEX_TYPE) {
			// Same formula as the double complex branch, with each product and sum rounded by the
			// engine's MathContext. The squared imaginary term is multiplied exactly and rounded
			// only by the add, and the denominator is passed through getFixedDigitBigDecimal.
			MathContext mathContext = (MathContext)processEngine.getMathContext();
			BigDecimal[] dividendBig = inputUnit0.getBigComplexValue();
			BigDecimal[] divisorBig = inputUnit1.getBigComplexValue();
			BigDecimal dividZ = getFixedDigitBigDecimal(
					(divisorBig[0].multiply(divisorBig[0], mathContext)).add(divisorBig[1].multiply(divisorBig[1]), mathContext)
			);
			BigDecimal[] quotient = new BigDecimal[2];
			quotient[0] = dividendBig[0].multiply(divisorBig[0], mathContext).add(dividendBig[1].multiply(divisorBig[1], mathContext), mathContext);
			quotient[1] = dividendBig[1].multiply(divisorBig[0], mathContext).subtract(dividendBig[0].multiply(divisorBig[1], mathContext), mathContext);
			// Each part is divided by div, which returns bd_zero for a zero numerator without
			// dividing and returns null if the division throws. A failed part is therefore stored
			// as null.
			quotient[0] = div(quotient[0], dividZ);
			quotient[1] = div(quotient[1], dividZ);
			setBigComplexValue(quotient); 
		} else if (getValueType() == STRING_TYPE) {
			stringProcess();
		}
	}
	
	@Override
	public final long getIntegerValue() {
		// The outer try catches a NullPointerException from any branch, such as a big value field
		// left null. It reports the error using this unit's name and returns 0.
		try {
			if (valueType == INTEGER_TYPE) {
				try {
					integerValue = inputUnit0.getIntegerValue() / inputUnit1.getIntegerValue();
					return integerValue;
				} catch (ArithmeticException e) {
					if (ScriptProcessor.locale.isJapanese()) {
						errorMessage = "\u9664\u7b97\u306e\u5b9f\u884c\u306b\u3088\u308a\u4f55\u3089\u304b\u306e\u6f14\u7b97\u30a8\u30e9\u30fc\uff08\u30bc\u30ed\u9664\u7b97\u306a\u3069\uff09\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" + System.getProperty("line.separator");
					} else {
						errorMessage = "Unexpected error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
					}
					errorMessage += System.getProperty("line.separator");
					error(errorMessage);
					return 0;
				}
			} else if (valueType == DECIMAL_TYPE) {
				decimalValue = inputUnit0.getDecimalValue() / inputUnit1.getDecimalValue();
				// The cast truncates toward zero: 7.0 / 2.0 = 3.5 becomes 3, NaN becomes 0, and
				// positive infinity becomes Long.MAX_VALUE.
				return (long)decimalValue; 
			} else if (valueType == BIGINTEGER_TYPE) {
				bigIntegerProcess();
				// BigInteger.longValue keeps only the low 64 bits, so a quotient outside the long
				// range wraps.
				return bigIntegerValue.longValue();
			} else if (valueType == BIGDECIMAL_TYPE) {
				bigDecimalProcess();
				// BigDecimal.longValue discards the fraction, so a quotient of 3.7 returns 3.
				return bigDecimalValue.longValue();
			} else if (valueType == STRING_TYPE) {
				// stringProcess always sets stringValue to its marker, which Long.parseLong cannot
				// parse. The catch therefore appends a second message, calls error again and
				// returns 0.
				stringProcess();
				long resultInt=0;
				try {
					resultInt = Long.parseLong(stringValue);
				} catch (NumberFormatException e) {
					errorMessage += "\t\u6574\u6570\u3078\u5909\u63db\u3067\u304d\u307e\u305b\u3093\u3002 ( \"" + stringValue + "\" )" + System.getProperty("line.separator");
					errorMessage += System.getProperty("line.separator");
					error(errorMessage);
				}
				return resultInt;
			} else {
				// Types with no long conversion here, such as the complex types, reach this
				// branch. The message is appended to any existing errorMessage and quotes
				// getStringValue().
				if (ScriptProcessor.locale.isJapanese()) {
					errorMessage += "\u6574\u6570\u3078\u5909\u63db\u3067\u304d\u307e\u305b\u3093\u3002 ( \"" + getStringValue() + "\" )";
				} else {
					errorMessage += "Cannot convert to an int type value. ( \"" + getStringValue() + "\" )";
				}
				error(errorMessage);
				return 0;
			}
		} catch (NullPointerException e) {
			if (ScriptProcessor.locale.isJapanese()) {
				errorMessage += "\u5909\u6570\u300c" + name + "\u300d\u306f\u6b63\u5e38\u306a\u5024\u3092\u4fdd\u6301\u3057\u3066\u3044\u307e\u305b\u3093\u3002" + System.getProperty("line.separator");
				errorMessage += "\u521d\u671f\u5316\u3055\u308c\u3066\u3044\u306a\u3044\u304b\u3001\u51e6\u7406\u4e0d\u80fd\u306a\u6f14\u7b97\u304c\u884c\u308f\u308c\u305f\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002" + System.getProperty("line.separator");
			} else {
				errorMessage += "The variable \"" + name + "\" does not store the valid value." + System.getProperty("line.separator");
				errorMessage += "Probably it is uninitialized, or performed invalid operations." + System.getProperty("line.separator");
			}
			errorMessage += System.getProperty("line.separator");
			error(errorMessage);
			return 0;
		}
	}
	/**
	 * Recomputes the quotient on each call for the same reason getIntegerValue does, and returns
	 * 0.0 on a failed integer division.
	 */
	@Override
	public final double getDecimalValue() {
		if (valueType == DECIMAL_TYPE) {
			decimalValue = inputUnit0.getDecimalValue() / inputUnit1.getDecimalValue();
			return decimalValue; 
		} else if (valueType == INTEGER_TYPE) {
			try {
				integerValue = inputUnit0.getIntegerValue() / inputUnit1.getIntegerValue();
				// The long quotient is widened only after the integer division, so 7 / 2 returns
				// 3.0, not 3.5.
				return integerValue;
			} catch (ArithmeticException e) {
				if (ScriptProcessor.locale.isJapanese()) {
					errorMessage = "\u9664\u7b97\u306e\u5b9f\u884c\u306b\u3088\u308a\u4f55\u3089\u304b\u306e\u6f14\u7b97\u30a8\u30e9\u30fc\uff08\u30bc\u30ed\u9664\u7b97\u306a\u3069\uff09\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" + System.getProperty("line.separator");
				} else {
					errorMessage = "Unexpected error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
				}
				errorMessage += System.getProperty("line.separator");
				error(errorMessage);
				return 0.0;
			}
		} else if (valueType == BIGINTEGER_TYPE) {
			bigIntegerProcess();
			// BigInteger.doubleValue gives infinity when the magnitude exceeds the double range.
			return bigIntegerValue.doubleValue();
		} else if (valueType == BIGDECIMAL_TYPE) {
			bigDecimalProcess();
			return bigDecimalValue.doubleValue();
		} else if (valueType == STRING_TYPE) {
			// As in getIntegerValue, the marker set by stringProcess cannot be parsed, so the
			// parse error is added and 0.0 is returned.
			stringProcess();
			double resultDecimal = 0.0;
			try {
				resultDecimal = Double.parseDouble(stringValue);
			} catch (NumberFormatException e) {
				if (ScriptProcessor.locale.isJapanese()) {
					errorMessage += "\u6d6e\u52d5\u5c0f\u6570\u70b9\u3078\u5909\u63db\u3067\u304d\u307e\u305b\u3093\u3002 ( \"" + stringValue + "\" )";
				} else {
					errorMessage += "Cannot convert to a float type value. ( \"" + stringValue + "\" )";
				}
				errorMessage += System.getProperty("line.separator");
				error(errorMessage);
			}
			return resultDecimal;
		} else {
			// Complex and other unconvertible types append a conversion message and return 0.0.
			if (ScriptProcessor.locale.isJapanese()) {
				errorMessage += "\u6d6e\u52d5\u5c0f\u6570\u70b9\u3078\u5909\u63db\u3067\u304d\u307e\u305b\u3093\u3002 ( \"" + getStringValue() + "\" )";
			} else {
				errorMessage += "Cannot convert to a float type value. ( \"" + getStringValue() + "\" )";
			}
			error(errorMessage);
			return 0.0;
		}
	}
	
	// 'bigIntegerProcess' method calculates a division for the big integer.
	private void bigIntegerProcess() {
		// A zero dividend returns 0 before dividing, so 0 / 0 gives 0 with no error.
		// BigInteger.divide truncates toward zero and throws ArithmeticException only for a zero
		// divisor.
		BigInteger zero = new BigInteger("0");
		try {
			if (inputUnit0.getBigIntegerValue().compareTo(zero) == 0) {
				bigIntegerValue = new BigInteger("0");
				return;
			}
			bigIntegerValue = inputUnit0.getBigIntegerValue().divide(inputUnit1.getBigIntegerValue());
		} catch (ArithmeticException e) {
			// Each path in this catch sets bigIntegerValue to 0 before calling error, so the
			// getters that read it afterward never see a stale quotient.
			if (inputUnit0.getBigIntegerValue().compareTo(zero) == 0) {
				if (ScriptProcessor.locale.isJapanese()) {
					errorMessage = "\u9664\u7b97\u306e\u5b9f\u884c\u306b\u3088\u308a\u4f55\u3089\u304b\u306e\u6f14\u7b97\u30a8\u30e9\u30fc\uff08\u30bc\u30ed\u9664\u7b97\u306a\u3069\uff09\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" + System.getProperty("line.separator");
				} else {
					errorMessage = "Unexpected error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
				}
				errorMessage += System.getProperty("line.separator");
				bigIntegerValue = new BigInteger("0");
				error(errorMessage);
				return;
			}
			if (inputUnit1.getBigIntegerValue().compareTo(zero) == 0) {
				if (ScriptProcessor.locale.isJapanese()) {
					errorMessage = "\u9664\u7b97\u306e\u5b9f\u884c\u306b\u3088\u308a\u4f55\u3089\u304b\u306e\u6f14\u7b97\u30a8\u30e9\u30fc\uff08\u30bc\u30ed\u9664\u7b97\u306a\u3069\uff09\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" + System.getProperty("line.separator");
				} else {
					errorMessage = "Unexpected error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
				}
				errorMessage += System.getProperty("line.separator");
				bigIntegerValue = new BigInteger("0");
				error(errorMessage);
				return;
			}
			if (ScriptProcessor.locale.isJapanese()) {
				errorMessage = "\u9664\u7b97\u306e\u5b9f\u884c\u306b\u3088\u308a\u4f55\u3089\u304b\u306e\u6f14\u7b97\u30a8\u30e9\u30fc\uff08\u30bc\u30ed\u9664\u7b97\u306a\u3069\uff09\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" + System.getProperty("line.separator");
			} else {
				errorMessage = "Unexpected error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
			}
			errorMessage += System.getProperty("line.separator");
			bigIntegerValue = new BigInteger("0");
			error(errorMessage);
		}
	}

	int lastDigit = -1;
	/**
	 * Same pattern as bigIntegerProcess, but the divide uses the engine's MathContext, so 1/3 is
	 * rounded to its precision rather than throwing for a non-terminating expansion. A MathContext
	 * with precision 0 would still throw for 1/3; that case reaches the final generic message.
	 */
	private void bigDecimalProcess() {
		try {
			if (inputUnit0.getBigDecimalValue().compareTo(bd_zero) == 0) {
				// A zero dividend returns bd_zero, but every error path stores new
				// BigDecimal("0.0"), which has scale 1. The two compare equal with compareTo but
				// not with equals.
				bigDecimalValue = bd_zero;
				return;
			}
			bigDecimalValue = getFixedDigitBigDecimal(
					inputUnit0.getBigDecimalValue().divide(inputUnit1.getBigDecimalValue(), (MathContext)processEngine.getMathContext())
			);
		} catch (ArithmeticException e) {
			if (inputUnit0.getBigDecimalValue().compareTo(bd_zero) == 0) {
				if (ScriptProcessor.locale.isJapanese()) {
					errorMessage = "\u9664\u7b97\u306e\u5b9f\u884c\u306b\u3088\u308a\u4f55\u3089\u304b\u306e\u6f14\u7b97\u30a8\u30e9\u30fc\uff08\u30bc\u30ed\u9664\u7b97\u306a\u3069\uff09\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" + System.getProperty("line.separator");
				} else {
					errorMessage = "Unexpected error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
				}
				errorMessage += System.getProperty("line.separator");
				bigDecimalValue = new BigDecimal("0.0");
				error(errorMessage);
				return;
			}
			if (inputUnit1.getBigDecimalValue().compareTo(bd_zero) == 0) {
				if (ScriptProcessor.locale.isJapanese()) {
					errorMessage = "\u9664\u7b97\u306e\u5b9f\u884c\u306b\u3088\u308a\u4f55\u3089\u304b\u306e\u6f14\u7b97\u30a8\u30e9\u30fc\uff08\u30bc\u30ed\u9664\u7b97\u306a\u3069\uff09\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" + System.getProperty("line.separator");
				} else {
					errorMessage = "Unexpected error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
				}
				errorMessage += System.getProperty("line.separator");
				bigDecimalValue = new BigDecimal("0.0");
				error(errorMessage);
				return;
			}
			if (ScriptProcessor.locale.isJapanese()) {
				errorMessage = "\u9664\u7b97\u306e\u5b9f\u884c\u306b\u3088\u308a\u4f55\u3089\u304b\u306e\u6f14\u7b97\u30a8\u30e9\u30fc\uff08\u30bc\u30ed\u9664\u7b97\u306a\u3069\uff09\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" + System.getProperty("line.separator");
			} else {
				errorMessage = "Unexpected error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
			}
			errorMessage += System.getProperty("line.separator");
			bigDecimalValue = new BigDecimal("0.0");
			error(errorMessage);
		}
	}
	
	/**
	 * Divides the two parts of the big complex computation. Both operands are first normalized by
	 * the inputs' getFixedDigitBigDecimal, and the result is normalized again by this unit's own.
	 */
	private BigDecimal div(BigDecimal dividendValue, BigDecimal divisorValue) {
		try {
			if (dividendValue.compareTo(bd_zero) == 0) {
				return bd_zero;
			}
			BigDecimal quotient = getFixedDigitBigDecimal(
					inputUnit0.getFixedDigitBigDecimal(dividendValue).divide(inputUnit1.getFixedDigitBigDecimal(divisorValue), (MathContext)processEngine.getMathContext())
			);
			return quotient;
		} catch (ArithmeticException e) {
			// The catch chooses its message by testing the input units' BigDecimal values rather
			// than the arguments, and the three messages are identical. Each path stores 0.0 in
			// bigDecimalValue, not in the complex result, and returns null.
			if (inputUnit0.getBigDecimalValue().compareTo(bd_zero) == 0) {
				if (ScriptProcessor.locale.isJapanese()) {
					errorMessage = "\u9664\u7b97\u306e\u5b9f\u884c\u306b\u3088\u308a\u4f55\u3089\u304b\u306e\u6f14\u7b97\u30a8\u30e9\u30fc\uff08\u30bc\u30ed\u9664\u7b97\u306a\u3069\uff09\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" + System.getProperty("line.separator");
				} else {
					errorMessage = "Unexpected error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
				}
				errorMessage += System.getProperty("line.separator");
				bigDecimalValue = new BigDecimal("0.0");
				error(errorMessage);
				return null;
			}
			if (inputUnit1.getBigDecimalValue().compareTo(bd_zero) == 0) {
				if (ScriptProcessor.locale.isJapanese()) {
					errorMessage = "\u9664\u7b97\u306e\u5b9f\u884c\u306b\u3088\u308a\u4f55\u3089\u304b\u306e\u6f14\u7b97\u30a8\u30e9\u30fc\uff08\u30bc\u30ed\u9664\u7b97\u306a\u3069\uff09\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" + System.getProperty("line.separator");
				} else {
					errorMessage = "Unexpected error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
				}
				errorMessage += System.getProperty("line.separator");
				bigDecimalValue = new BigDecimal("0.0");
				error(errorMessage);
				return null;
			}
			if (ScriptProcessor.locale.isJapanese()) {
				errorMessage = "\u9664\u7b97\u306e\u5b9f\u884c\u306b\u3088\u308a\u4f55\u3089\u304b\u306e\u6f14\u7b97\u30a8\u30e9\u30fc\uff08\u30bc\u30ed\u9664\u7b97\u306a\u3069\uff09\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" + System.getProperty("line.separator");
			} else {
				errorMessage = "Unexpected error (e.g. divided by zero) has occurred on the division." + System.getProperty("line.separator");
			}
			errorMessage += System.getProperty("line.separator");
			bigDecimalValue = new BigDecimal("0.0");
			error(errorMessage);
		}
		return null;
	}
	
	// 'stringProcess' method reports an error, since string operands
	// cannot be divided.
	private void stringProcess() {
		if (ScriptProcessor.locale.isJapanese()) {
			errorMessage += "\u9664\u7b97\u3067\u304d\u307e\u305b\u3093\u3002 ( \"";
		} else {
			errorMessage += "Cannot perform the division. ( \"";
		}
		for (int i=0; i < inputUnit.length-1; i++) {
			  errorMessage += "\"" + inputUnit[i].getStringValue() + "\"";
			  errorMessage += "/";
		}
		errorMessage += "\"" + inputUnit[inputUnit.length-1].getStringValue() + "\" )" + System.getProperty("line.separator");
		errorMessage += System.getProperty("line.separator");
		error(errorMessage);
		stringValue = "SYSTEM_ERROR_VALUE";
	}
	
	@Override
	public String getFormula() {
		// Integer.MAX_VALUE as the depth means the cut-off below fires only for a node whose rank
		// reaches that value.
		return getFormula(Integer.MAX_VALUE);
	}
	
	/**
	 * This method returns the formula from a given AST to the specified depth as a 'String' object.
	 * @param depth					depth to create formula string.
	 */
	@Override
	public String getFormula(int depth) {
		// A node whose rank equals depth is shown only as its value. One rank above that, the
		// operands are wrapped with the result: children "6" and "3" with value "2" give "[ 6/3 =
		// 2 ]".
		if (getRank() == depth) {
			return getStringValue();
		}
		String formula = "";
		String body = "";
		if (depth == getRank()+1) {
			body += "[ ";
		}
		for (int j = 0; j < inputUnit.length; j++) {
			body += inputUnit[j].getFormula(depth);
			if (j < inputUnit.length-1) {
				body += "/";
			}
		}
		if (depth == getRank()+1) {
			formula = body + " = " + getStringValue() + " ]";
		} else {
			formula = body + "";
		}
		// With a single input the built text is discarded and only the value is shown.
		if (inputUnit.length == 1) {
			formula = getStringValue();
		}
		return formula;
	}
}
