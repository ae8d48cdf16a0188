/*
 * Holds one arbitrary-precision decimal value for a script variable or constant; increment and
 * decrement replace the value, and formulas print constants with a vf suffix.
 */
package fenrolio.process.unit;

import java.math.BigDecimal;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

/**
 * Script変数の構成要素となる高精度実数単項.
 */
public class BigDecimalUnit extends ProcessUnit {

	/** コンストラクタ(ゼロ値). */
	public BigDecimalUnit(ProcessEngine processEngine) {
		this.processEngine = processEngine;
		// new BigDecimal("0.0") has scale 1, so a zero constant prints as 0.0vf.
		bigDecimalValue = new BigDecimal("0.0"); //初期値

		valueType = BIGDECIMAL_TYPE;
		nodeType = VALUE_TYPE;
	}

	/** コンストラクタ(初期値指定). */
	public BigDecimalUnit(String value, ProcessEngine processEngine) {
		this.processEngine = processEngine;
		valueType = BIGDECIMAL_TYPE;
		nodeType = VALUE_TYPE;
		BigDecimal decimal;
		try {
			decimal = new BigDecimal(value);
		} catch (NumberFormatException e) {
			decimal = null;
			if (ScriptProcessor.locale.isJapanese())
				processEngine.error(
					"varfloat 型変数の初期化に用いられている文字列が、verfloat 型に変換できません。 @ " + this);
			else
				processEngine.error(
					"Failed to initialize the verfloat type variable by a string value. It isn't convertible to a verfloat value.  @ "
						+ this);
		}
		// When the string could not be parsed, the engine error has already been reported and the
		// value stays null.
		bigDecimalValue = decimal;
	}

	/** 本単項の値をBigDecimalとして返す。 */
	@Override
	public BigDecimal getBigDecimalValue() {
		//実数値を返す。  
		return bigDecimalValue;
	}

	/** 
	 * 本単項の値に１の加算を行う。
	 */
	@Override
	public void increment() {
		// BigDecimal is immutable, so the sum is a new object stored back into the field.
		bigDecimalValue = bigDecimalValue.add(bd_one);
	}

	/** 
	 * 本単項の値に１の減算を行う。
	 */
	@Override
	public void decrement() {
		bigDecimalValue = bigDecimalValue.subtract(bd_one);
	}

	/**
	 * この変数単項のグラフ式を返す。
	 */
	@Override
	public String getFormula() {
		if (isConst()) {
			// Negative constants are put in parentheses; every constant keeps the vf suffix.
			if (bigDecimalValue.compareTo(new BigDecimal("0")) < 0) {
				return "(" + bigDecimalValue.toString() + "vf)";
			} else {
				return bigDecimalValue.toString() + "vf";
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
		if (isConst()) {
			// Constants ignore rank and variables print only their name, so the result always
			// equals getFormula().
			return getFormula();
		} else {
			return name;
		}
	}
}
