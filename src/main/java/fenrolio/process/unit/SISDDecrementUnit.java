/*
 * Pre-decrements a single input and yields that input's new value, as a scalar node of the
 * expression tree. The decrement is a side effect on the input, and process, getIntegerValue and
 * getDecimalValue each perform it on every call. With an input of 5, process leaves 4 and a
 * following getIntegerValue returns 3.
 */
package fenrolio.process.unit;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

public class SISDDecrementUnit extends ProcessUnit{

	//********** インスタンスを生成するメソッド **********
	public SISDDecrementUnit( ProcessUnit inputUnit0 , ProcessEngine processEngine ) {
		this.processEngine	= processEngine;
		// The one input is kept both as a one-element array, which getFormula reads, and as
		// inputUnit0 for direct access.
		this.inputUnit		= new ProcessUnit[] { inputUnit0 };
		this.inputUnit0		= inputUnit0;
		nodeType			= FUNCTION_TYPE;
		setValueType();
		arrayType			= false;
	}

	//********** 処理を行うメソッド **********
	public long countOperator() {
		return 1;
	}
	public void	process() {
		if ( valueType == INTEGER_TYPE ) {
			// The input is decremented first and read afterwards, so the stored value is the new
			// one, as with a prefix --.
			inputUnit0.decrement();
			integerValue = inputUnit0.getIntegerValue();
		} else if ( valueType == DECIMAL_TYPE ) {
			inputUnit0.decrement();
			decimalValue = inputUnit0.getDecimalValue();
		} else if ( valueType == BIGINTEGER_TYPE ) {
			inputUnit0.decrement();
			bigIntegerValue = inputUnit0.getBigIntegerValue();
		} else if ( valueType == BIGDECIMAL_TYPE ) {
			inputUnit0.decrement();
			// inputUnit[0] is the same object as inputUnit0, so this reads the value that was just
			// decremented and fixes it through the input's getFixedDigitBigDecimal.
			bigDecimalValue = inputUnit0.getFixedDigitBigDecimal( inputUnit[0].getBigDecimalValue() );
		} else {
			// Other types still decrement the input but store no result in this unit.
			inputUnit0.decrement();
		}
	}
	/**
	 * Decrements again instead of returning a value cached by process.
	 */
	public long	getIntegerValue() {

		try {

			if ( valueType == INTEGER_TYPE ) {
				inputUnit0.decrement();
				integerValue = inputUnit0.getIntegerValue();
				return integerValue;
			} else if ( valueType == DECIMAL_TYPE ) {
				inputUnit0.decrement();
				decimalValue = inputUnit0.getDecimalValue();
				// The cast truncates toward zero, so a decremented 3.7 becomes 2.7 and returns 2.
				return (long)decimalValue;
			} else if ( valueType == BIGINTEGER_TYPE ) {
				inputUnit0.decrement();
				bigIntegerValue = inputUnit0.getBigIntegerValue();
				return bigIntegerValue.longValue();
			} else if ( valueType == BIGDECIMAL_TYPE ) {
				inputUnit0.decrement();
				bigDecimalValue = inputUnit0.getFixedDigitBigDecimal( inputUnit[0].getBigDecimalValue() );
				return bigDecimalValue.longValue();
			} else {
				inputUnit0.decrement();
				return inputUnit0.getIntegerValue();
			}

		} catch ( NullPointerException e ) {

			// Reached when a null value inside the input raises NullPointerException; the error
			// names the variable and 0 is returned.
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
	 * Mirrors getIntegerValue with double results, and each call lowers the input once more.
	 */
	public double getDecimalValue() {

		try {
			if ( valueType == INTEGER_TYPE ) {
				inputUnit0.decrement();
				integerValue = inputUnit0.getIntegerValue();
				return integerValue;
			} else if ( valueType == DECIMAL_TYPE ) {
				inputUnit0.decrement();
				decimalValue = inputUnit0.getDecimalValue();
				return decimalValue;
			} else if ( valueType == BIGINTEGER_TYPE ) {
				inputUnit0.decrement();
				bigIntegerValue = inputUnit0.getBigIntegerValue();
				return bigIntegerValue.doubleValue();
			} else if ( valueType == BIGDECIMAL_TYPE ) {
				inputUnit0.decrement();
				bigDecimalValue = inputUnit0.getFixedDigitBigDecimal( inputUnit0.getBigDecimalValue() );
				return bigDecimalValue.doubleValue();
			} else {
				inputUnit0.decrement();
				return inputUnit0.getDecimalValue();
			}

		} catch ( NullPointerException e ) {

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

	//********** 数式リストを返すメソッド **********
	public String getFormula() {
		return getFormula( Integer.MAX_VALUE );
	}
	public String getFormula( int level ) {
		if ( getRank() == level ) {
			return getStringValue();
		} else {
			String body = "";
			if ( level == getRank()+1 ) body += "[ ";
			// With an operand formula 5 and a value of 4, one level above the requested rank, this
			// gives "[ --5 = 4 ]".
			body += "--" + inputUnit[0].getFormula(level);
			if ( level == getRank()+1 ) {
				body += " = " + getStringValue() + " ]";
			}
			return body;
		}
	}
}
