/*
 * Holds a script string as a leaf unit in the inherited stringValue slot. The constructors chain
 * so that each sets the string and value node types first.
 */
package fenrolio.process.unit;

import fenrolio.process.ProcessEngine;

/**
 * Script変数の構成要素となる文字列単項(string).
 */
public class StringUnit extends ProcessUnit {

	/** コンストラクタ(エンジンなし、空文字列). */
	public StringUnit() {
		valueType = STRING_TYPE;
		nodeType = VALUE_TYPE;
	}

	/** コンストラクタ(空文字列). */
	public StringUnit(ProcessEngine processEngine) {
		this();
		this.processEngine = processEngine;
	}

	/** コンストラクタ(初期値指定). */
	public StringUnit(String value, ProcessEngine processEngine) {
		this(processEngine);
		stringValue = value;
	}

	/** 初期化式が省略された宣言の値("")に戻す。 */
	@Override
	public void initialize() {
		stringValue = "";
	}

	/**
	 * この変数単項のグラフ式を返す。
	 */
	@Override
	public String getFormula() {
		if (isConst()) {
			// A constant is quoted, so hello prints as "hello". The text goes in unchanged, so any
			// quote inside it appears as it is.
			return "\"" + stringValue + "\"";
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
