package fenrolio.process.unit;

import java.util.Arrays;

import fenrolio.process.ProcessEngine;

/**
 * Script変数の構成要素となる文字列配列単項(string[]).
 * 要素は行優先(最後の次元が最も速く変わる)の1次元配列arrayに格納する。
 */
public class StringArrayUnit extends ProcessUnit {

	/** 要素の格納領域(要素数はcapacity). */
	public String[] array = new String[0];

	/**
	 * Set to false by the constructor's setLength; true again only after free.
	 */
	boolean arrayNull = true;

	/**
	 * Starts with one empty element (length {1}), the shape ProcessConnectionUnit and the
	 * argument units of the write functions expect; needs no engine.
	 */
	public StringArrayUnit() {
		valueType = STRING_TYPE;
		nodeType = VALUE_TYPE;
		arrayType = true;
		// setLength calls formatArray, so from construction there is one element holding "" and
		// arrayNull is false.
		setLength(new int[] {1});
	}

	/** コンストラクタ(要素1個). */
	public StringArrayUnit(ProcessEngine processEngine) {
		this();
		this.processEngine = processEngine;
	}

	/** setLengthから呼ばれ、capacity個の要素(全て"")を確保する。 */
	@Override
	public void formatArray(int capacity) {
		array = new String[capacity];
		// Elements start as "" rather than null, so an element never written reads as an empty
		// string.
		Arrays.fill(array, "");
		arrayNull = false;
	}

	/**
	 * Loads element index into the scalar slot, so the inherited getters read it. An index out of
	 * range throws ArrayIndexOutOfBoundsException, which ArrayAccessUnit reports.
	 */
	@Override
	public void setIndexedValue() {
		stringValue = array[index];
	}

	/**
	 * The inherited getters call process() first, so a reader that only moves index still gets
	 * that element.
	 */
	@Override
	public void process() {
		// The bounds check stops a stale index from throwing here, for example after free.
		// stringValue then keeps its last value.
		if (0 <= index && index < array.length) {
			stringValue = array[index];
		}
	}

	@Override
	public void setStringValue(String value) {
		// Writes both the element and the scalar slot, so a read straight after returns the new
		// value.
		array[index] = value;
		stringValue = value;
	}

	/** 全要素を""に戻す。 */
	@Override
	public void initialize() {
		Arrays.fill(array, "");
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
		// Unlike a newly built unit, which has one element, a freed unit has none.
		array = new String[0];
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
