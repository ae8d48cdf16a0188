package fenrolio.process.unit;

import java.util.Arrays;

import fenrolio.process.ProcessEngine;

/**
 * Script変数の構成要素となる論理値配列単項(bool[]).
 * 要素は行優先(最後の次元が最も速く変わる)の1次元配列arrayに格納する。
 */
public class BooleanArrayUnit extends ProcessUnit {

	/** 要素の格納領域(要素数はcapacity). */
	public boolean[] array = new boolean[0];

	/**
	 * True until the first allocation, and again after free.
	 */
	boolean arrayNull = true;

	/** コンストラクタ(長さ未設定). */
	public BooleanArrayUnit() {
		valueType = BOOLEAN_TYPE;
		nodeType = VALUE_TYPE;
		arrayType = true;
	}

	/** コンストラクタ(長さ未設定). */
	public BooleanArrayUnit(ProcessEngine processEngine) {
		this();
		this.processEngine = processEngine;
	}

	/** setLengthから呼ばれ、capacity個の要素(全てfalse)を確保する。 */
	@Override
	public void formatArray(int capacity) {
		// A new Java boolean array is all false, so no fill is needed.
		array = new boolean[capacity];
		arrayNull = false;
	}

	/**
	 * Loads element index into the scalar slot, so the inherited getters read it. An index out of
	 * range throws ArrayIndexOutOfBoundsException, which ArrayAccessUnit reports.
	 */
	@Override
	public void setIndexedValue() {
		booleanValue = array[index];
	}

	/**
	 * The inherited getters call process() first, so a reader that only moves index still gets
	 * that element.
	 */
	@Override
	public void process() {
		// An out-of-range index keeps the last loaded value instead of throwing.
		if (0 <= index && index < array.length) {
			booleanValue = array[index];
		}
	}

	@Override
	public void setBooleanValue(boolean value) {
		array[index] = value;
		booleanValue = value;
	}

	/**
	 * Text other than "true" or "false" leaves the element unchanged, as it leaves a scalar.
	 */
	@Override
	public void setBooleanValue(String value) {
		// The element is loaded into the scalar slot first, so text the parent rejects writes the
		// old value back.
		booleanValue = array[index];
		super.setBooleanValue(value);
		array[index] = booleanValue;
	}

	/** 全要素をfalseに戻す。 */
	@Override
	public void initialize() {
		// Lengths and arrayNull are kept; only the values are reset.
		Arrays.fill(array, false);
	}

	@Override
	public void alloc(int[] length) {
		setLength(length);
	}

	/**
	 * Releases the elements but keeps the dimension, with every length 0, so the next setLength
	 * or assignment allocates again.
	 */
	@Override
	public void free() {
		array = new boolean[0];
		// A fresh array is all zeros, so every length is 0 while the dimension count stays.
		length = new int[dimension];
		capacity = 0;
		index = 0;
		arrayNull = true;
	}

	@Override
	public boolean isArrayNull() {
		return arrayNull;
	}

	@Override
	public String getFormula() {
		return name;
	}

	@Override
	public String getFormula(int rank) {
		return name;
	}
}
