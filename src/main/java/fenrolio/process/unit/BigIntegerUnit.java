/*
 * Holds one arbitrary-precision integer value, starting at zero; increment and decrement replace
 * it with a new BigInteger, and getFormula prints a constant as its number and a variable as its
 * name.
 */
package fenrolio.process.unit;

import java.math.BigInteger;

import fenrolio.process.ProcessEngine;

/**
 * Script変数の構成要素となる多倍長整数単項(varint).
 */
public class BigIntegerUnit extends ProcessUnit {

	/** コンストラクタ(エンジンなし、ゼロ値). */
	public BigIntegerUnit() {
		bigIntegerValue = bi_zero;
		valueType = BIGINTEGER_TYPE;
		nodeType = VALUE_TYPE;
	}

	/** コンストラクタ(ゼロ値). */
	public BigIntegerUnit(ProcessEngine processEngine) {
		this();
		this.processEngine = processEngine;
	}

	/** コンストラクタ(初期値指定). */
	public BigIntegerUnit(BigInteger value, ProcessEngine processEngine) {
		this(processEngine);
		bigIntegerValue = value;
	}

	/** 本単項の値に１の加算を行う。 */
	@Override
	public void increment() {
		// BigInteger is immutable, so add returns a new object that replaces the field.
		bigIntegerValue = bigIntegerValue.add(bi_one);
	}

	/** 本単項の値に１の減算を行う。 */
	@Override
	public void decrement() {
		bigIntegerValue = bigIntegerValue.subtract(bi_one);
	}

	/** 初期化式が省略された宣言の値(0)に戻す。 */
	@Override
	public void initialize() {
		bigIntegerValue = bi_zero;
	}

	/**
	 * この変数単項のグラフ式を返す。
	 */
	@Override
	public String getFormula() {
		if (isConst()) {
			if (bigIntegerValue.signum() < 0) {
				// A negative constant is wrapped, so -5 prints as "(-5)" and "x - (-5)" never
				// reads "x - -5".
				return "(" + bigIntegerValue + ")";
			} else {
				return bigIntegerValue.toString();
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
