package fenrolio.process.unit;

import fenrolio.process.ProcessEngine;

/**
 * Post-increment node, the twin of SISDPostDecrementUnit. The operand's value is captured first
 * and the operand is incremented afterwards, so the result is the old value. The inherited
 * getters run process() first, so each read increments the operand once.
 */
public class SISDPostIncrementUnit extends ProcessUnit {

	public SISDPostIncrementUnit( ProcessUnit inputUnit0, ProcessEngine processEngine  ) {

		this.processEngine = processEngine;

		ProcessUnit[] inputUnit = { inputUnit0 };
		this.inputUnit = inputUnit;

		this.inputUnit0 = inputUnit0;

		this.nodeType = FUNCTION_TYPE;

		// process() branches on the value type that is fixed here.
		this.setValueType();

		this.arrayType = false;
	}

	/**
	 * 演算子のカウント
	 *
	 * @return この演算子の数 (常に1)
	 */
	public long countOperator() {
		// Always 1: the operand's own operators are not added to it.
		return 1;
	}

	//実行
	public void process() {
		if( this.valueType == INTEGER_TYPE ) {
			this.integerValue = inputUnit0.getIntegerValue(); //先に値を確定したのちインクリメント
			inputUnit0.increment();
		}
		else
		if( this.valueType == DECIMAL_TYPE ) {
			this.decimalValue = inputUnit0.getDecimalValue();
			inputUnit0.increment();
		}
		else
		if( this.valueType == BIGINTEGER_TYPE ) {
			this.bigIntegerValue = inputUnit0.getBigIntegerValue();
			inputUnit0.increment();
		}
		else
		if( this.valueType == BIGDECIMAL_TYPE ) {
			// The captured value goes through the operand's getFixedDigitBigDecimal before the
			// increment.
			this.bigDecimalValue = inputUnit0.getFixedDigitBigDecimal( inputUnit0.getBigDecimalValue() );
			inputUnit0.increment();
		}
		else {
			// Any other value type is still incremented, but no result is captured.
			inputUnit0.increment();
		}
	}

	public String getFormula() {
		// The rank tests below match only when getRank() equals or is one below Integer.MAX_VALUE.
		// Otherwise the result is the operand's formula followed by "++".
		return getFormula(Integer.MAX_VALUE);
	}

	public String getFormula(int rank) {
		if( this.getRank() == rank ) {
			// Like every inherited getter, getStringValue() runs process(), and so it increments
			// the operand.
			return this.getStringValue();
		}
		String f = inputUnit[0].getFormula(rank) + "++";
		if( rank == this.getRank()+1 ) {
			f = "[ " + f + " = " + this.getStringValue() + " ]";
		}
		return f;
	}
}
