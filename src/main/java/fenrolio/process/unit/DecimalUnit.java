/*
 * Holds a script float or double as a leaf unit in the inherited decimalValue slot. The
 * constructors chain so that each sets the decimal and value node types first.
 */
package fenrolio.process.unit;

import fenrolio.process.ProcessEngine;

/**
 * Script変数の構成要素となる実数単項(float, double).
 */
public class DecimalUnit extends ProcessUnit {

	/** コンストラクタ(エンジンなし、ゼロ値). */
	public DecimalUnit() {
		valueType = DECIMAL_TYPE;
		nodeType = VALUE_TYPE;
	}

	/** コンストラクタ(ゼロ値). */
	public DecimalUnit(ProcessEngine processEngine) {
		this();
		this.processEngine = processEngine;
	}

	/** コンストラクタ(初期値指定). */
	public DecimalUnit(double value, ProcessEngine processEngine) {
		this(processEngine);
		decimalValue = value;
	}

	/** 本単項の値に１の加算を行う。 */
	@Override
	public void increment() {
		// This changes only the scalar slot; it is what the post-increment node calls on its
		// operand after it has captured the old value.
		decimalValue += 1.0;
	}

	/** 本単項の値に１の減算を行う。 */
	@Override
	public void decrement() {
		decimalValue -= 1.0;
	}

	/** 初期化式が省略された宣言の値(0.0)に戻す。 */
	@Override
	public void initialize() {
		decimalValue = 0.0;
	}

	/**
	 * この変数単項のグラフ式を返す。
	 */
	@Override
	public String getFormula() {
		if (isConst()) {
			// A negative constant is wrapped, so a formula reads a - (-2.5) and not a - -2.5.
			if (decimalValue < 0) {
				return "(" + decimalValue + ")";
			} else {
				return Double.toString(decimalValue);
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
		return getFormula();
	}
}
