/*
 * Implements the postfix decrement operator as an expression-tree node over one operand. It reads
 * the operand's current value into the field for this node's value type and only then decrements
 * the operand, so the expression yields the value from before the change. process(),
 * getIntegerValue() and getDecimalValue() each do their own read-then-decrement, so every call
 * lowers the operand once more. getFormula renders the operand's formula followed by "--", wrapped
 * with the value at the rank just above this node.
 */
package fenrolio.process.unit;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

public  class SISDPostDecrementUnit extends ProcessUnit {

	/**
	 * The operand is stored both in the one-element inputUnit array used by getFormula and in
	 * inputUnit0 used by the arithmetic. The value type is fixed after these fields are set, and
	 * every branch below dispatches on it.
	 */
	public SISDPostDecrementUnit( ProcessUnit inputUnit0, ProcessEngine processEngine  ) {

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
	public  long countOperator() {
	    return 1;
	}





	//実行
	public void process() {

		// Worked case: an integer operand holding 5 gives this unit 5 and leaves the operand at 4.
		if( this.valueType == INTEGER_TYPE ) {
			this.integerValue = inputUnit0.getIntegerValue(); //先に値を確定したのちデクリメント
			inputUnit0.decrement();
		}
		else
		if( this.valueType == DECIMAL_TYPE ) {
			this.decimalValue = inputUnit0.getDecimalValue();
			inputUnit0.decrement();
		}
		else
		if( this.valueType == BIGINTEGER_TYPE ) {
			this.bigIntegerValue = inputUnit0.getBigIntegerValue();
			inputUnit0.decrement();
		}
		else
		if( this.valueType == BIGDECIMAL_TYPE ) {
			// inputUnit[0] and inputUnit0 hold the same object, set together in the constructor.
			// The captured value passes through getFixedDigitBigDecimal before the decrement.
			this.bigDecimalValue = inputUnit0.getFixedDigitBigDecimal( inputUnit[0].getBigDecimalValue() );
			inputUnit0.decrement();
		}
		else {
			// Other value types still decrement the operand but store no value in this unit.
			inputUnit0.decrement();
		}
	}





	//格納した値を取得
	public long getIntegerValue() {

		try {
			// This getter repeats the read-then-decrement instead of returning what process()
			// stored, so process() followed by this call lowers the operand by two in total.
			if( this.valueType == INTEGER_TYPE ) {

				this.integerValue = inputUnit0.getIntegerValue(); //先に値を確定したのちデクリメント
				inputUnit0.decrement();

				return this.integerValue;
			}
			else
			if( this.valueType == DECIMAL_TYPE ) {

				this.decimalValue = inputUnit0.getDecimalValue();
				inputUnit0.decrement();

				// The cast truncates toward zero, so 4.9 returns 4.
				return (long)this.decimalValue;
			}
			else
			if( this.valueType == BIGINTEGER_TYPE ) {

				this.bigIntegerValue = inputUnit0.getBigIntegerValue();
				inputUnit0.decrement();

				// longValue keeps only the low 64 bits of a BigInteger too large for a long.
				return this.bigIntegerValue.longValue();
			}
			else
			if( this.valueType == BIGDECIMAL_TYPE ) {

				this.bigDecimalValue = inputUnit0.getFixedDigitBigDecimal( inputUnit0.getBigDecimalValue() );
				inputUnit0.decrement();

				return this.bigDecimalValue.longValue();
			}
			else {
				// Value types without their own branch read the operand as a long before
				// decrementing it.
				this.integerValue = inputUnit0.getIntegerValue();
				inputUnit0.decrement();

				return this.integerValue;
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

				this.integerValue = inputUnit0.getIntegerValue();
				inputUnit0.decrement();

				// The captured long is widened to double, so magnitudes beyond 2^53 can lose their
				// lowest digits.
				return this.integerValue;
			}
			else
			if( this.valueType == DECIMAL_TYPE ) {

				this.decimalValue = inputUnit0.getDecimalValue();
				inputUnit0.decrement();

				return this.decimalValue;
			}
			else
			if( this.valueType == BIGINTEGER_TYPE ) {

				this.bigIntegerValue = inputUnit0.getBigIntegerValue();
				inputUnit0.decrement();

				return this.bigIntegerValue.doubleValue();
			}
			else
			if( this.valueType == BIGDECIMAL_TYPE ) {

				this.bigDecimalValue = inputUnit0.getFixedDigitBigDecimal( inputUnit0.getBigDecimalValue() );
				inputUnit0.decrement();

				return this.bigDecimalValue.doubleValue();
			}
			else {
				// Value types without their own branch read the operand as a double, then
				// decrement it.
				this.decimalValue = inputUnit0.getDecimalValue();
				inputUnit0.decrement();
				return this.decimalValue;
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
		return getFormula(Integer.MAX_VALUE);
	}





	public String getFormula(int rank) {

		// At this node's own rank only the value is shown. One rank above, operand formula x gives
		// "[ x-- = " plus this unit's string value plus " ]". Otherwise the result is "x--".
		if( this.getRank() == rank ) {
			return this.getStringValue();
		}

		String f = "";

		String openBracket = ""; //[のための文字列
		if( rank == this.getRank()+1 ) {
			openBracket = "[ ";
		}

		String inputFormula = inputUnit[0].getFormula(rank); //入力層から式を取得

		f = ( openBracket + inputFormula + "--"); // "--"はデクリメント演算子

		String closingPart = ""; //] = 値 のための文字列
		if( rank == this.getRank()+1 ) {
			closingPart = " = " + this.getStringValue() + " ]";
			f = f + closingPart;
		}

		return f;
	}







}
