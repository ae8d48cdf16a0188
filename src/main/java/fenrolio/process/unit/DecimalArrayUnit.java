package fenrolio.process.unit;

import java.util.Arrays;

import fenrolio.process.ProcessEngine;

/**
 * Script変数の構成要素となる実数配列単項(float[], double[]).
 * 要素は行優先(最後の次元が最も速く変わる)の1次元配列arrayに格納する。
 */
public class DecimalArrayUnit extends ProcessUnit {

	/** 要素の格納領域(要素数はcapacity). */
	public double[] array = new double[0];

	/**
	 * True until formatArray allocates, and true again after free; isArrayNull reports this flag.
	 */
	boolean arrayNull = true;

	/** コンストラクタ(長さ未設定). */
	public DecimalArrayUnit() {
		valueType = DECIMAL_TYPE;
		nodeType = VALUE_TYPE;
		arrayType = true;
	}

	/** コンストラクタ(長さ未設定). */
	public DecimalArrayUnit(ProcessEngine processEngine) {
		this();
		this.processEngine = processEngine;
	}

	/** setLengthから呼ばれ、capacity個の要素(全て0.0)を確保する。 */
	@Override
	public void formatArray(int capacity) {
		array = new double[capacity];
		arrayNull = false;
	}

	/**
	 * Loads element index into the scalar slot, so the inherited getters read it. An index out of
	 * range throws ArrayIndexOutOfBoundsException, which ArrayAccessUnit reports.
	 */
	@Override
	public void setIndexedValue() {
		decimalValue = array[index];
	}

	/**
	 * The inherited getters call process() first, so a reader that only moves index (as
	 * FunctionCallUnit does with its return unit) still gets that element.
	 */
	@Override
	public void process() {
		// The bounds check stops a stale index from throwing here, for example after free leaves
		// an empty array. decimalValue then keeps its last value.
		if (0 <= index && index < array.length) {
			decimalValue = array[index];
		}
	}

	@Override
	public void setDecimalValue(double value) {
		// Writes both the element and the scalar slot, so a read straight after returns the new
		// value.
		array[index] = value;
		decimalValue = value;
	}

	@Override
	public void setDecimalValue(String value) {
		super.setDecimalValue(value);
		// The superclass call sets decimalValue from the text, and the element takes that same
		// value.
		array[index] = decimalValue;
	}

	@Override
	public void incrementAt() {
		// Changes only the element; decimalValue follows on the next process().
		array[index]++;
	}

	@Override
	public void decrementAt() {
		array[index]--;
	}

	/** 全要素を0.0に戻す。 */
	@Override
	public void initialize() {
		Arrays.fill(array, 0.0);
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
		array = new double[0];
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
