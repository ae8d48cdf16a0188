/*
 * Holds a script int or long as a leaf unit in the inherited integerValue slot, stored as a long.
 * The constructors chain so that each sets the integer and value node types first.
 */
package fenrolio.process.unit;

import fenrolio.process.ProcessEngine;

/**
 * Script変数の構成要素となる整数単項(int, long).
 */
public class IntegerUnit extends ProcessUnit {

	/** コンストラクタ(エンジンなし、ゼロ値). */
	public IntegerUnit() {
		valueType = INTEGER_TYPE;
		nodeType = VALUE_TYPE;
	}

	/** コンストラクタ(ゼロ値). */
	public IntegerUnit(ProcessEngine processEngine) {
		this();
		this.processEngine = processEngine;
	}

	/** コンストラクタ(初期値指定). */
	public IntegerUnit(long value, ProcessEngine processEngine) {
		this(processEngine);
		integerValue = value;
	}

	/** 本単項の値に１の加算を行う。 */
	@Override
	public void increment() {
		// Java long arithmetic applies, so incrementing Long.MAX_VALUE wraps to Long.MIN_VALUE
		// without an error.
		integerValue++;
	}

	/** 本単項の値に１の減算を行う。 */
	@Override
	public void decrement() {
		integerValue--;
	}

	/** 初期化式が省略された宣言の値(0)に戻す。 */
	@Override
	public void initialize() {
		integerValue = 0;
	}

	/**
	 * この変数単項のグラフ式を返す。
	 */
	@Override
	public String getFormula() {
		// A constant prints its value, for example 5 or (-5), and a variable prints its name.
		if (isConst()) {
			// Negative constants are put in parentheses, as BigDecimalUnit does.
			if (integerValue < 0) {
				return "(" + integerValue + ")";
			} else {
				return Long.toString(integerValue);
			}
		} else {
			return name;
		}
	}

	/**
	 * この変数単項のグラフ式を、下位のrankを展開しない形式で返す。
	 */
	@Override
	public String getFormula(int rank) {
		// A leaf has no lower rank, so every rank gives the same text.
		return getFormula();
	}
}
