/*
 * Holds a script array of structs as a flat row-major array of StructUnit elements. index picks
 * the element that each struct operation is delegated to. setLength calls formatArray, which
 * builds the elements from struct, so the struct type must be set before allocation.
 */
package fenrolio.process.unit;

import fenrolio.process.ProcessEngine;
import fenrolio.process.object.ProcessStruct;

/**
 * Script変数の構成要素となる構造体配列単項.
 * 要素は行優先(最後の次元が最も速く変わる)の1次元配列arrayに、StructUnitとして格納する。
 * 構造体の操作は、indexで選ばれた要素に対して行う。
 */
public class StructArrayUnit extends ProcessUnit {

	/** 要素の格納領域(要素数はcapacity). */
	public StructUnit[] array = new StructUnit[0];

	/**
	 * The element type shared by all elements. It is null until the constructor or setStruct sets
	 * it.
	 */
	ProcessStruct struct;

	/**
	 * Stays true until formatArray runs, and becomes true again after free.
	 */
	boolean arrayNull = true;

	/** コンストラクタ(型と長さ未設定). */
	public StructArrayUnit() {
		valueType = STRUCT_TYPE;
		nodeType = VALUE_TYPE;
		arrayType = true;
	}

	/** コンストラクタ(型と長さ未設定). */
	public StructArrayUnit(ProcessEngine processEngine) {
		this();
		this.processEngine = processEngine;
	}

	/** コンストラクタ(長さ未設定). */
	public StructArrayUnit(ProcessStruct struct, ProcessEngine processEngine) {
		this(processEngine);
		this.struct = struct;
	}

	/** setLengthから呼ばれ、capacity個の要素(初期値のメンバー変数を持つ構造体)を確保する。 */
	@Override
	public void formatArray(int capacity) {
		array = new StructUnit[capacity];
		// Each slot gets its own StructUnit and its own members, so elements never share members.
		// readyMember leaves the members null when struct is null.
		for (int i = 0; i < capacity; i++) {
			array[i] = new StructUnit(struct, processEngine);
			array[i].readyMember();
		}
		arrayNull = false;
	}

	/**
	 * Selects element index; an index out of range throws ArrayIndexOutOfBoundsException, which
	 * ArrayAccessUnit reports.
	 */
	@Override
	public void setIndexedValue() {
		// The check is explicit because this method reads no element, so nothing else would throw
		// here.
		if (index < 0 || array.length <= index) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
	}

	@Override
	public ProcessStruct getStruct() {
		return struct;
	}

	@Override
	public void setStruct(ProcessStruct struct) {
		this.struct = struct;
	}

	@Override
	public ProcessUnit getStructValue() {
		// Returns the element itself, so changes made through it change the array.
		return array[index];
	}

	@Override
	public void setStructValue(ProcessUnit value) {
		// Copies the values into the selected element and does not replace the element object.
		array[index].setStructValue(value);
	}

	@Override
	public ProcessUnit[] getMemberVariable() {
		return array[index].getMemberVariable();
	}

	@Override
	public boolean isMemberInitialized() {
		return array[index].isMemberInitialized();
	}

	@Override
	public boolean equalsMember(ProcessUnit unit) {
		return array[index].equalsMember(unit);
	}

	/** 選ばれた要素に、新しいメンバー変数を確保する。 */
	@Override
	public void indexedAlloc(int[] length) {
		// The length argument is ignored; only the selected element gets fresh members.
		array[index].readyMember();
	}

	/** 選ばれた要素を、null構造体にする。 */
	@Override
	public void indexedFree() {
		// The element becomes null, but the array keeps its shape and arrayNull is unchanged.
		array[index].free();
	}

	/** 全要素を、初期値のメンバー変数を持つ構造体に戻す。 */
	@Override
	public void initialize() {
		// Resets each existing element and keeps the shape; an unallocated array does nothing.
		for (int i = 0; i < array.length; i++) {
			array[i].readyMember();
		}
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
		array = new StructUnit[0];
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
