package fenrolio.process.unit;

import fenrolio.process.ProcessEngine;

/**
 * 何も行わない単項. 空文(;)の実行単項と、null値の単項を兼ねる。
 */
public class NullProcessUnit extends ProcessUnit {

	/**
	 * The value type is NULL_INTEGER_TYPE, which EqualUnit and SubstitutionUnit test to recognise
	 * a null operand.
	 */
	public NullProcessUnit() {
		// Constructed without an engine; use the other constructor to attach one.
		valueType = NULL_INTEGER_TYPE;
		nodeType = VALUE_TYPE;
	}

	/** コンストラクタ. */
	public NullProcessUnit(ProcessEngine processEngine) {
		this();
		this.processEngine = processEngine;
	}

	@Override
	public String getFormula() {
		// Prints as the literal null in every formula, whatever its fields hold.
		return "null";
	}

	@Override
	public String getFormula(int rank) {
		// There is no lower rank to expand.
		return getFormula();
	}
}
