/*
 * Adds two scalar inputs, or concatenates all of its inputs when the value type is string, as a
 * non-array node of the expression tree. The first two inputs are cached in inputUnit0 and
 * inputUnit1 so that the numeric paths can read them without indexing. process stores the result
 * in the field for the current value type. getIntegerValue and getDecimalValue instead recompute
 * the sum from the inputs on each call and then convert it.
 */
package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.MathContext;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

public class SISDAdditionUnit extends ProcessUnit{

	//********** インスタンスを生成するメソッド **********
	public SISDAdditionUnit( ProcessUnit[] processUnit , ProcessEngine processEngine ) {
		this.processEngine	= processEngine;
		this.inputUnit		= processUnit;
		// At least two inputs are required; with fewer, these lines throw
		// ArrayIndexOutOfBoundsException.
		inputUnit0			= inputUnit[0];
		inputUnit1			= inputUnit[1];
		nodeType			= FUNCTION_TYPE;
		setValueType();
		arrayType			= false;
	}

	//********** 処理を行うメソッド **********
	public void process() {
		// Numeric types add only the first two inputs, while the string path and getFormula use
		// all of them.
		if ( valueType == DECIMAL_TYPE ) {
			decimalValue = inputUnit0.getDecimalValue()+inputUnit1.getDecimalValue();
		} else if ( valueType == INTEGER_TYPE ) {
			integerValue = inputUnit0.getIntegerValue()+inputUnit1.getIntegerValue();
		} else if ( valueType == COMPLEX_TYPE ) {
			// Complex values are pairs with the real part at index 0 and the imaginary part at
			// index 1, so (1,2)+(3,4) gives (4,6).
			double[] addendComplex = inputUnit1.getComplexValue();
			double[] augendComplex = inputUnit0.getComplexValue();
			augendComplex[0] += addendComplex[0];
			augendComplex[1] += addendComplex[1];
			setComplexValue( augendComplex );
		} else if ( valueType == BIGINTEGER_TYPE ) {
			bigIntegerValue = inputUnit0.getBigIntegerValue().add( inputUnit1.getBigIntegerValue() );
		} else if ( valueType == BIGDECIMAL_TYPE ) {
			MathContext decimal = (MathContext)processEngine.getMathContext();
			bigDecimalValue = inputUnit0.getBigDecimalValue().add( inputUnit1.getBigDecimalValue() , decimal );
		} else if ( valueType == BIGCOMPLEX_TYPE ) {
			BigDecimal[] addendComplex = inputUnit1.getBigComplexValue();
			BigDecimal[] augendComplex = inputUnit0.getBigComplexValue();
			MathContext decimal = (MathContext)processEngine.getMathContext();
			augendComplex[0] = augendComplex[0].add( addendComplex[0] , decimal );
			augendComplex[1] = augendComplex[1].add( addendComplex[1] , decimal );
			setBigComplexValue( augendComplex );
		} else if ( valueType == STRING_TYPE ) {
			// Concatenates the inputs in order, and a single null input makes the whole result
			// null: "a", "b" and null give null, not "ab".
			String concatenated = "";
			for ( int i=0 ; i<inputUnit.length ; i++ ) {
				String string = inputUnit[i].getStringValue();
				if ( string == null ) {
					stringValue = null;
					return;
				}
				concatenated += string;
			}
			stringValue = concatenated;
		}
	}
	/**
	 * Recomputes the sum on every call and caches it in the matching field before converting it.
	 */
	public final long getIntegerValue() {
		try {
			if ( valueType == INTEGER_TYPE ) {
				integerValue = inputUnit0.getIntegerValue()+inputUnit1.getIntegerValue();
				return integerValue;
			} else if ( valueType == DECIMAL_TYPE ) {
				decimalValue = inputUnit0.getDecimalValue()+inputUnit1.getDecimalValue();
				// The cast truncates toward zero, so 2.5+1.2 = 3.7 returns 3.
				return (long)decimalValue;
			} else if ( valueType == BIGINTEGER_TYPE ) {
				bigIntegerValue = inputUnit0.getBigIntegerValue().add( inputUnit1.getBigIntegerValue() );
				// longValue keeps only the low 64 bits when the sum lies outside the long range.
				return bigIntegerValue.longValue();
			} else if ( valueType == BIGDECIMAL_TYPE ) {
				MathContext decimal = (MathContext)processEngine.getMathContext();
				bigDecimalValue = inputUnit0.getBigDecimalValue().add( inputUnit1.getBigDecimalValue() , decimal );
				return bigDecimalValue.longValue();
			} else if ( valueType == STRING_TYPE ) {
				// Here a null string is concatenated as text instead of ending the loop; the base
				// class then converts the joined stringValue.
				stringValue = inputUnit[0].getStringValue();
				for ( int i=1 ; i<inputUnit.length ; i++ ) {
					stringValue += inputUnit[i].getStringValue();
				}
				return super.getIntegerValue();
			} else {

				// Complex types reach this branch, which reports an error and returns 0.
				if ( ScriptProcessor.locale.isJapanese() ) {
					errorMessage += "整数へ変換できません。 ( \"" + getStringValue() + "\" )";
				} else {
					errorMessage += "Cannot convert to an int type value. ( \"" + getStringValue() + "\" )";
				}
				error( errorMessage );
				return 0;
			}
		} catch ( NullPointerException e ) {

			// A null value inside the inputs surfaces as NullPointerException and is reported as
			// an invalid variable value, with 0 returned.
			if ( ScriptProcessor.locale.isJapanese() ) {
				errorMessage += "変数「" + name + "」は正常な値を保持していません。";
				errorMessage += System.getProperty("line.separator");
				errorMessage += "初期化されていないか、処理不能な演算が行われた可能性があります。";
				errorMessage += System.getProperty("line.separator");
			} else {
				errorMessage += "The variable \"" + name + "\" does not store the valid value.";
				errorMessage += System.getProperty("line.separator");
				errorMessage += "Probably it is uninitialized, or performed invalid operations.";
				errorMessage += System.getProperty("line.separator");
			}
			errorMessage += System.getProperty("line.separator");
			error( errorMessage );
			return 0;

		} 
	}
	/**
	 * Recomputes the sum just as getIntegerValue does, but without a NullPointerException handler,
	 * so such a failure reaches the caller.
	 */
	public final double getDecimalValue() {
		if ( valueType == DECIMAL_TYPE ) {
			decimalValue = inputUnit0.getDecimalValue()+inputUnit1.getDecimalValue();
			return decimalValue;
		} else if ( valueType == INTEGER_TYPE ) {
			integerValue = inputUnit0.getIntegerValue()+inputUnit1.getIntegerValue();
			return integerValue;
		} else if ( valueType == BIGINTEGER_TYPE ) {
			bigIntegerValue = inputUnit0.getBigIntegerValue().add( inputUnit1.getBigIntegerValue() );
			return bigIntegerValue.doubleValue();
		} else if ( valueType == BIGDECIMAL_TYPE ) {
			MathContext decimal = (MathContext)processEngine.getMathContext();
			bigDecimalValue = inputUnit0.getBigDecimalValue().add( inputUnit1.getBigDecimalValue() , decimal );
			return bigDecimalValue.doubleValue();
		} else if ( valueType == STRING_TYPE ) {
			stringValue = inputUnit[0].getStringValue();
			for ( int i=1 ; i<inputUnit.length ; i++ ) {
				stringValue += inputUnit[i].getStringValue();
			}
			return super.getDecimalValue();
		} else {

			if ( ScriptProcessor.locale.isJapanese() ) {
				errorMessage += "浮動小数点へ変換できません。 ( \"" + getStringValue() + "\" )";
			} else {
				errorMessage += "Cannot convert to a float type value. ( \"" + getStringValue() + "\" )";
			}
			error( errorMessage );
			return 0;
		}
	}

	//********** 数式リストを返すメソッド **********
	public String getFormula() {
		return getFormula( Integer.MAX_VALUE );
	}
	/**
	 * Formats like the subtraction unit, but joins operands with "+" and never prints an array
	 * line.
	 */
	public String getFormula( int level ) {
		if ( getRank() == level ) {
			return getStringValue();
		} else {
			String body = "";
			if ( level == getRank()+1 ) body += "[ ";
			for ( int i=0 ; i<inputUnit.length ; i++ ) {
				body += inputUnit[i].getFormula(level);
				if ( i < inputUnit.length-1 ) body += "+";
			}
			if ( level == getRank()+1 ) {
				body += " = " + getStringValue() + " ]";
			}
			if ( inputUnit.length == 1 ) body = getStringValue();
			return body;
		}
	}
}
