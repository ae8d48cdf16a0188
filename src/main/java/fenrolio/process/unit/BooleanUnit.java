/*
 * Holds a script boolean as a leaf unit, keeping the value in the inherited booleanValue slot. The
 * constructors chain, so each sets the boolean and value node types before adding an engine or an
 * initial value.
 */
package fenrolio.process.unit;

import fenrolio.process.ProcessEngine;

/**
 * Script変数の構成要素となる論理値単項(bool).
 */
public class BooleanUnit extends ProcessUnit {

	/** コンストラクタ(エンジンなし、false). */
	public BooleanUnit() {
		valueType = BOOLEAN_TYPE;
		nodeType = VALUE_TYPE;
	}

	/** コンストラクタ(false). */
	public BooleanUnit(ProcessEngine processEngine) {
		this();
		this.processEngine = processEngine;
	}

	/** コンストラクタ(初期値指定). */
	public BooleanUnit(boolean value, ProcessEngine processEngine) {
		this(processEngine);
		booleanValue = value;
	}

	/** 初期化式が省略された宣言の値(false)に戻す。 */
	@Override
	public void initialize() {
		booleanValue = false;
	}

	/**
	 * この変数単項のグラフ式を返す。
	 */
	@Override
	public String getFormula() {
		// A constant prints as its literal, for example true, and a variable prints its name.
		if (isConst()) {
			return Boolean.toString(booleanValue);
		} else {
			return name;
		}
	}

	/**
	 * この変数単項のグラフ式を、下位のrankを展開しない形式で返す。
	 */
	@Override
	public String getFormula(int rank) {
		// A leaf has no lower rank to fold, so every rank gives the same text.
		return getFormula();
	}
}
