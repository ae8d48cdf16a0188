package fenrolio.process.unit;

import java.math.BigDecimal;
import java.util.Arrays;

import fenrolio.process.ProcessEngine;

/**
 * Script変数の構成要素となる高精度実数配列単項(varfloat[]).
 * 要素は行優先(最後の次元が最も速く変わる)の1次元配列arrayに格納する。
 */
public class BigDecimalArrayUnit extends ProcessUnit {

	/** 要素の格納領域(要素数はcapacity). */
	public BigDecimal[] array = new BigDecimal[0];

	/**
	 * True until the first allocation, and again after free.
	 */
	boolean arrayNull = true;

	/** コンストラクタ(長さ未設定). */
	public BigDecimalArrayUnit() {
		// The scalar slot starts at 0.0, so a read before allocation gets 0.0.
		bigDecimalValue = bd_zero;
		valueType = BIGDECIMAL_TYPE;
		nodeType = VALUE_TYPE;
		arrayType = true;
	}

	/** コンストラクタ(長さ未設定). */
	public BigDecimalArrayUnit(ProcessEngine processEngine) {
		this();
		this.processEngine = processEngine;
	}

	/**
	 * Called by setLength: allocates capacity elements, all 0.0. No element is ever null, since
	 * the getters report a null value as invalid data.
	 */
	@Override
	public void formatArray(int capacity) {
		array = new BigDecimal[capacity];
		Arrays.fill(array, bd_zero);
		arrayNull = false;
	}

	/**
	 * Loads element index into the scalar slot, so the inherited getters read it. An index out of
	 * range throws ArrayIndexOutOfBoundsException, which ArrayAccessUnit reports.
	 */
	@Override
	public void setIndexedValue() {
		bigDecimalValue = array[index];
	}

	/**
	 * The inherited getters call process() first, so a reader that only moves index still gets
	 * that element.
	 */
	@Override
	public void process() {
		// An out-of-range index keeps the last loaded value instead of throwing.
		if (0 <= index && index < array.length) {
			bigDecimalValue = array[index];
		}
	}

	/** 要素を、エンジンの有効桁数に丸めて格納する。 */
	@Override
	public void setBigDecimalValue(BigDecimal value) {
		// The scalar slot receives the rounded value, matching what was stored.
		array[index] = getFixedDigitBigDecimal(value);
		bigDecimalValue = array[index];
	}

	@Override
	public void setBigDecimalValue(String value) {
		// Malformed text throws NumberFormatException before the element changes.
		setBigDecimalValue(new BigDecimal(value));
	}

	@Override
	public void incrementAt() {
		// Only the element changes; the scalar slot catches up at the next process().
		array[index] = array[index].add(bd_one);
	}

	@Override
	public void decrementAt() {
		array[index] = array[index].subtract(bd_one);
	}

	/** 全要素を0.0に戻す。 */
	@Override
	public void initialize() {
		// Lengths and arrayNull are kept; only the values are reset.
		Arrays.fill(array, bd_zero);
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
		array = new BigDecimal[0];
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
