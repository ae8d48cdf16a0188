/*
 * Implements the prefix increment operator as an expression-tree node over one operand: it
 * increments the operand, then reports the operand's new value in the form its value type selects.
 * process(), getIntegerValue() and getDecimalValue() each do their own increment, so every call to
 * any of them advances the operand once more. getFormula renders "++" before the operand's
 * formula, wrapped with the computed value at the rank just above this node.
 */
package fenrolio.process.unit;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

public  class SISDIncrementUnit extends ProcessUnit {

	/**
	 * The single operand is kept both in the one-element inputUnit array, which getFormula reads,
	 * and in inputUnit0, which the arithmetic branches use. The value type is fixed here, after
	 * the operand fields are set, and every branch below dispatches on it.
	 */
	public SISDIncrementUnit( ProcessUnit inputUnit0, ProcessEngine processEngine  ) {

		this.processEngine = processEngine;

		ProcessUnit[] inputUnit = { inputUnit0 };
		this.inputUnit = inputUnit;

		this.inputUnit0 = inputUnit0;

		this.nodeType = FUNCTION_TYPE;

		this.setValueType();

		this.arrayType = false;
	}




	/**
	 * 演算子のカウント
	 *
	 *
	 * @return この演算子の数 (常に1)
	 */
	public long countOperator() {
	    return 1;
	}





	//実行
	public void process() {


		// The increment happens before the read, which gives prefix semantics: an integer operand
		// holding 5 becomes 6, and this unit stores 6.
		if( this.valueType == INTEGER_TYPE ) {

			inputUnit0.increment();
			this.integerValue = inputUnit0.getIntegerValue();
		}
		else
		if( this.valueType == DECIMAL_TYPE ) {

			inputUnit0.increment();
			this.decimalValue = inputUnit0.getDecimalValue();
		}
		else
		if( this.valueType == BIGINTEGER_TYPE ) {
			inputUnit0.increment();
			this.bigIntegerValue = inputUnit0.getBigIntegerValue();
		}
		else
		if( this.valueType == BIGDECIMAL_TYPE ) {
			inputUnit0.increment();
			// The big-decimal reading goes through getFixedDigitBigDecimal before it is stored,
			// rather than being taken from the operand as is.
			this.bigDecimalValue = inputUnit0.getFixedDigitBigDecimal( inputUnit0.getBigDecimalValue() );
		}
		else {
			// For any other value type the operand is still incremented, but none of this unit's
			// value fields is updated.
			inputUnit0.increment();
		}



	}





	//格納した値を取得
	public long getIntegerValue() {

		// This getter repeats the increment instead of returning what process() stored, so
		// process() followed by this call advances the operand twice. A NullPointerException on
		// any branch is turned into an error report, and 0 is returned.
		try {
			if( this.valueType == INTEGER_TYPE ) {

				inputUnit0.increment();
				this.integerValue = inputUnit0.getIntegerValue();

				return this.integerValue;
			}
			else
			if( this.valueType == DECIMAL_TYPE ) {

				inputUnit0.increment();
				this.decimalValue = inputUnit0.getDecimalValue();

				// The cast truncates toward zero, so 6.9 becomes 6.
				return (long)this.decimalValue;
			}
			else
			if( this.valueType == BIGINTEGER_TYPE ) {

				inputUnit0.increment();
				this.bigIntegerValue = inputUnit0.getBigIntegerValue();

				// longValue keeps only the low 64 bits of a BigInteger too large for a long.
				return this.bigIntegerValue.longValue();
			}
			else
			if( this.valueType == BIGDECIMAL_TYPE ) {

				inputUnit0.increment();
				this.bigDecimalValue = inputUnit0.getFixedDigitBigDecimal( inputUnit0.getBigDecimalValue() );

				return this.bigDecimalValue.longValue();
			}
			else {

				inputUnit0.increment();

				// Value types without their own branch return the operand's integer reading, taken
				// after the increment.
				return inputUnit0.getIntegerValue();
			}

		} catch (NullPointerException e) {
			// The localized text is appended to errorMessage rather than replacing it, then passed
			// to error(), and 0 stands in for the value.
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
			return 0;
		}
	}





	//格納した値を取得
	public double getDecimalValue() {

		try {

			if( this.valueType == INTEGER_TYPE ) {

				inputUnit0.increment();
				this.integerValue = inputUnit0.getIntegerValue();

				// The long is widened to double, so magnitudes beyond 2^53 can lose their lowest
				// digits.
				return this.integerValue;
			}
			else
			if( this.valueType == DECIMAL_TYPE ) {

				inputUnit0.increment();
				this.decimalValue = inputUnit0.getDecimalValue();

				return this.decimalValue;
			}
			else
			if( this.valueType == BIGINTEGER_TYPE ) {

				inputUnit0.increment();
				this.bigIntegerValue = inputUnit0.getBigIntegerValue();

				return this.bigIntegerValue.doubleValue();
			}
			else
			if( this.valueType == BIGDECIMAL_TYPE ) {

				inputUnit0.increment();
				this.bigDecimalValue = inputUnit0.getFixedDigitBigDecimal( inputUnit0.getBigDecimalValue() );

				return this.bigDecimalValue.doubleValue();
			}
			else {

				inputUnit0.increment();
				return inputUnit0.getDecimalValue();
			}
		} catch (NullPointerException e) {

			if(ScriptProcessor.locale.isJapanese()) {
				errorMessage = errorMessage + "変数「" + this.name + "」は正常な値を保持していません。" + System.getProperty("line.separator");
				errorMessage += "初期化されていないか、処理不能な演算が行われた可能性があります。" + System.getProperty("line.separator");
			}
			else {
				errorMessage = errorMessage + "The variable \"" + this.name + "\" does not store the valid value." +
						System.getProperty("line.separator");

				errorMessage += "Probably it is uninitialized, or performed invalid operations." +
						System.getProperty("line.separator");
			}
			errorMessage += System.getProperty("line.separator");
			error( errorMessage );
			return 0.0;
		}
	}





	public String getFormula() {
		// For any node whose rank is below Integer.MAX_VALUE - 1, neither the value shortcut nor
		// the brackets apply, so this gives the plain formula.
		return getFormula(Integer.MAX_VALUE);
	}





	public String getFormula(int rank) {

		// At this node's own rank the node collapses to its value. One rank above, the text is
		// wrapped: operand formula x gives "[ ++x = " plus this unit's string value plus " ]". At
		// other ranks the result is just "++x".
		if( this.getRank() == rank ) {
			return this.getStringValue();
		}

		String f = "";

		String openBracket = ""; //[のための文字列
		if( rank == this.getRank()+1 ) {
			openBracket = "[ ";
		}

		String inputFormula = inputUnit[0].getFormula(rank); //入力層から式を取得

		f = openBracket + "++" + inputFormula; // "++" はインクリメント演算子

		String closingPart = ""; //] = 値 のための文字列
		if( rank == this.getRank()+1 ) {
			closingPart = " = " + this.getStringValue() + " ]";
			f = f + closingPart;
		}

		return f;
	}





}
