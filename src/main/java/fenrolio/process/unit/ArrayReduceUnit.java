/*
 * Presents the trailing dimensions of a multidimensional array, with its leading dimensions fixed,
 * as a smaller array. The first n input units hold the index values and the last slot holds the
 * array unit itself. setReducingIndex turns the current index values into a flat start offset
 * (virtualIndexHead), the remaining lengths and their element count; getLength, getDimension,
 * getCapacity and operateArray refresh these fields. Every element read or write adds
 * virtualIndexHead to the requested position and forwards to the array unit, turning
 * ArrayIndexOutOfBoundsException into a script error. setIndexUnit must run before setArrayUnit,
 * because setIndexUnit allocates the input slots.
 */
package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.BigInteger;

import fenrolio.process.ProcessCircuit;
import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.object.ProcessStruct;

/**
 * 配列の一部参照/代入.
 */
public class ArrayReduceUnit extends ProcessUnit {
	//inputUnit
	//		0 - n-1 : 配列Index
	//		n : 配列自身
	//
	//inputUnit.length==n+1

	ProcessCircuit[] indexCircuit;

	/** 次元圧縮で固定される先頭次元のindex値. */
	public int reducingIndexArray[];

	/** 次元圧縮前の配列の次元数分の配列. */
	public int fullIndexArray[];

	/** 参照/代入する要素を指定する先頭のOffsetIndex(fullIndexにおける先頭からの連番)。 */
	public int virtualIndexHead = 0;

	/** 参照/代入操作を行う仮想配列の要素数. */
	public int virtualCapacity = 0;

	/** 次元圧縮後長さの配列. */
	public int virtualLength[];

	/** 各次元のスケール(1次元の要素位置に変換する際の重み). */
	int scale[];

	/** コンストラクタ。 */
	public ArrayReduceUnit(ProcessEngine processEngine) {
		// Marked as an array value node from the start; valueType and inputType stay unset until
		// setArrayUnit copies them from the array unit.
		this.processEngine = processEngine;
		nodeType = VALUE_TYPE;
		arrayType = true;
	}

	/** インデックスを現在値で固定したcloneを生成する。 */
	public ArrayReduceUnit getStaticIndexClone() {
		ArrayReduceUnit unit = new ArrayReduceUnit(processEngine);
		ProcessUnit[] indexUnit = getIndexUnit();
		// Each index unit is replaced by a new IntegerUnit holding its value at this moment, so
		// later changes to the index variables do not move the clone's row.
		IntegerUnit[] indexIntegerUnit = new IntegerUnit[indexUnit.length];
		for (int i = 0; i < indexIntegerUnit.length; i++) {
			indexIntegerUnit[i] = new IntegerUnit();
			indexIntegerUnit[i].setIntegerValue(indexUnit[i].getIntegerValue());			
		}
		unit.setIndexUnit(indexIntegerUnit);
		// The array unit is passed over as it is, not copied, so writes through the clone reach
		// the same array.
		unit.setArrayUnit(getArrayUnit());
		// Computes virtualIndexHead and the lengths at once, so the clone can be read without
		// another refresh.
		unit.setReducingIndex();
		return unit;
	}

	/** 配列単項のinputUnitを再読込する. */
	@Override
	public void reloadInputUnit() {
		// Only the array unit is reloaded; the index units are left as they are. The null checks
		// cover a unit whose slots or array have not been set yet.
		if ((inputUnit != null) && (inputUnit[inputUnit.length - 1] != null)) {
			inputUnit[inputUnit.length - 1].reloadInputUnit();
		}
	}

	/** 配列単項が関数呼び出しの場合、その配列演算を行い、次元圧縮後の長さと先頭位置を更新する. */
	@Override
	public void operateArray() {
		if (inputUnit[inputUnit.length - 1] instanceof FunctionCallUnit) inputUnit[inputUnit.length - 1].operateArray();
		// The view follows the current index values, so a row handed on as a whole (an argument,
		// the source of a copy) reads the elements of its current row.
		setReducingIndex();
	}

	/** 要素数を返す。 */
	@Override
	public int getCapacity() {
		// Like getLength() and getDimension(), this follows the current index values, so a row
		// that is the target of a broadcast has its capacity.
		setReducingIndex();
		return virtualCapacity;
	}

	/** インデックスの変数群を設定する */
	public void setIndexUnit(ProcessUnit[] indexUnit) {
		// The last slot stays null until setArrayUnit fills it; calling this again drops any array
		// unit set before.
		inputUnit = new ProcessUnit[indexUnit.length + 1];
		for (int i = 0; i < indexUnit.length; i++) {
			inputUnit[i] = indexUnit[i];
		}

		// One fixed index per index unit; the values are filled in by setReducingIndex.
		reducingIndexArray = new int[indexUnit.length];
	}
	/** インデックスの変数群を返す */
	public ProcessUnit[] getIndexUnit() {
		// Returns a new array holding the first n slots, so replacing entries in it does not
		// change this unit's inputs.
		ProcessUnit[] indexUnit = new ProcessUnit[inputUnit.length - 1];
		for (int i = 0; i < indexUnit.length; i++) {
			indexUnit[i] = inputUnit[i];
		}
		return indexUnit;
	}

	/** 保持する配列単項をセットする */
	public void setArrayUnit(ProcessUnit arrayUnit) {
		inputUnit[inputUnit.length - 1] = arrayUnit;
		// Value and input types follow the array's, so a row of an integer array reads as
		// integers.
		valueType = arrayUnit.valueType;
		inputType = arrayUnit.inputType;
		nodeType = VALUE_TYPE;

		// In this class only the length of fullIndexArray is used: it fixes the original dimension
		// count at the time the array is set.
		fullIndexArray = new int[arrayUnit.getLength().length];
	}

	/** 保持する配列単項を返す */
	public ProcessUnit getArrayUnit() {
		return inputUnit[inputUnit.length - 1];
	}

	/** 次元圧縮後の各次元の長さを返す。 */
	@Override
	public int[] getLength() {
		// Recomputed on each call because the index values may have changed; the returned array is
		// the field itself, which the next refresh replaces with a new array.
		setReducingIndex();
		return virtualLength;
	}
	/** 次元圧縮後の次元数を返す。 */
	@Override
	public int getDimension() {
		setReducingIndex();
		return virtualLength.length;
	}

	public void setLength() {
	}

	/** index変数群からvirtualIndexHead, virtualCapacity, virtualLengthを設定する。 */
	public void setReducingIndex() {
		for (int i = 0; i < reducingIndexArray.length; i++) {
			// Index values are truncated from long to int.
			reducingIndexArray[i] = (int) inputUnit[i].getIntegerValue(); //これは、参照単項のIndex
		}
		int[] length = inputUnit[inputUnit.length - 1].getLength();
		inputUnit[inputUnit.length - 1].getDimension();
		// Row-major weights: the last dimension has scale 1 and each earlier one the product of
		// the lengths after it, so lengths {3,4,5} give scale {20,5,1}.
		scale = new int[length.length];
		int s = 1;
		for (int i = length.length - 1; 0 <= i; i--) {
			scale[i] = s;
			s *= length[i];
		}

		//●配列単項のreducingIndexArray.length次元目以降の仮要素数を計算
		virtualCapacity = 1;
		// Multiplies the lengths of the dimensions not fixed by an index: with lengths {3,4,5} and
		// one index this is 4*5 = 20, with no index it is all 60 elements, and with three indices
		// the loop does not run and the count stays 1.
		for (int i = length.length - 1; reducingIndexArray.length <= i; i--) {
			virtualCapacity *= length[i];
		}
		//●固定される先頭次元のindexを1次元の要素位置index化。
		virtualIndexHead = 0;
		// Flat position of the first element of the selected block: index value 2 over {3,4,5}
		// gives 2*20 = 40, so element 0 of the view is element 40 of the array.
		for (int i = 0; i < reducingIndexArray.length; i++) {
			virtualIndexHead += reducingIndexArray[i] * scale[i];
		}
		//●配列単項のreducingIndexArray.length次元目以降の長さだけの配列(virtualLength)を生成する。
		virtualLength = new int[fullIndexArray.length - reducingIndexArray.length];
		// Copies the lengths of the free dimensions, {4,5} in the example; the count uses the
		// dimension number recorded by setArrayUnit, while the lengths come from the array as it
		// is now.
		for (int i = 0; i < fullIndexArray.length - reducingIndexArray.length; i++) {
			virtualLength[i] = length[reducingIndexArray.length + i];
		}
	}

	/** 引数の値をセットする。
	 * 		@param elementIndex 要素番号
	 * 		@param integerValue 要素値
	 */
	@Override
	public synchronized void setIntegerValue(int elementIndex, long integerValue) {
		try {
			// Shifts the view position by virtualIndexHead from the last setReducingIndex, which
			// this method does not redo, so the head must be current before writing; an
			// out-of-range position in the array becomes a script error rather than an exception.
			inputUnit[inputUnit.length - 1].setIntegerValue(elementIndex + virtualIndexHead, integerValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** 引数の値をセットする。
	 * 		@param elementIndex 要素番号
	 * 		@param decimalValue 要素値
	 */
	@Override
	public synchronized void setDecimalValue(int elementIndex, double decimalValue) {
		try {
			// Same offset and error handling as setIntegerValue(int, long); the other typed
			// element setters below follow this pattern.
			inputUnit[inputUnit.length - 1].setDecimalValue(elementIndex + virtualIndexHead, decimalValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** 引数の値をセットする。
	 * 		@param elementIndex 要素番号
	 * 		@param complexValue 要素値
	 */
	@Override
	public synchronized void setComplexValue(int elementIndex, double[] complexValue) {
		try {
			inputUnit[inputUnit.length - 1].setComplexValue(elementIndex + virtualIndexHead, complexValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** 引数の値をセットする。
	 * 		@param elementIndex 要素番号
	 * 		@param bigIntegerValue 要素値
	 */
	@Override
	public synchronized void setBigIntegerValue(int elementIndex, BigInteger bigIntegerValue) {
		try {
			inputUnit[inputUnit.length - 1].setBigIntegerValue(elementIndex + virtualIndexHead, bigIntegerValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** 引数の値をセットする。
	 * 		@param elementIndex 要素番号
	 * 		@param bigDecimalValue 要素値
	 */
	@Override
	public synchronized void setBigDecimalValue(int elementIndex, BigDecimal bigDecimalValue) {
		try {
			inputUnit[inputUnit.length - 1].setBigDecimalValue(elementIndex + virtualIndexHead, bigDecimalValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** 引数の値をセットする。
	 * 		@param elementIndex 要素番号
	 * 		@param bigComplexValue 要素値
	 */
	@Override
	public synchronized void setBigComplexValue(int elementIndex, BigDecimal[] bigComplexValue) {
		try {
			inputUnit[inputUnit.length - 1].setBigComplexValue(elementIndex + virtualIndexHead, bigComplexValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** 引数の値をセットする。
	 * 		@param elementIndex 要素番号
	 * 		@param booleanValue 要素値
	 */
	@Override
	public synchronized void setBooleanValue(int elementIndex, boolean booleanValue) {
		try {
			inputUnit[inputUnit.length - 1].setBooleanValue(elementIndex + virtualIndexHead, booleanValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** 引数の値をセットする。
	 * 		@param elementIndex 要素番号
	 * 		@param stringValue 要素値
	 */
	@Override
	public synchronized void setStringValue(int elementIndex, String stringValue) {
		try {
			inputUnit[inputUnit.length - 1].setStringValue(elementIndex + virtualIndexHead, stringValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** 引数の値をセットする。
	 * 		@param elementIndex 要素番号
	 * 		@param unit 要素値
	 */
	@Override
	public synchronized void setStructValue(int elementIndex, ProcessUnit unit) {
		try {
			// Struct elements are stored through the same shifted position, so a struct array row
			// writes into the shared array.
			inputUnit[inputUnit.length - 1].setStructValue(elementIndex + virtualIndexHead, unit);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}

	/** doubleを格納する。 */
	@Override
	public void setDecimalValue(double decimalValue) {
		try {
			// The no-argument setters address the element through the array unit's index field,
			// set to this unit's index plus virtualIndexHead: index 3 with head 40 writes array
			// element 43.
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setDecimalValue(decimalValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** longを格納する。 */
	@Override
	public void setIntegerValue(long integerValue) {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			// Writing the index field and storing are both inside the try, so a bad position from
			// either step is reported by arrayAccessError.
			inputUnit[inputUnit.length - 1].setIntegerValue(integerValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** 複素doubleを格納する。 */
	@Override
	public void setComplexValue(double[] complexValue) {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setComplexValue(complexValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** verfloatを格納する。 */
	@Override
	public void setBigDecimalValue(String decimalValueString) {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			// The string is handed to the array unit unchanged; its conversion to a decimal is
			// done there.
			inputUnit[inputUnit.length - 1].setBigDecimalValue(decimalValueString);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** verfloatを格納する。 */
	@Override
	public void setBigDecimalValue(BigDecimal bigDecimalValue) {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setBigDecimalValue(bigDecimalValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** verintを格納する。 */
	@Override
	public void setBigIntegerValue(String integerValueString) {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setBigIntegerValue(integerValueString);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** verintを格納する。 */
	@Override
	public void setBigIntegerValue(BigInteger bigIntegerValue) {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setBigIntegerValue(bigIntegerValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** verfloat複素数を格納する。 */
	@Override
	public void setBigComplexValue(BigDecimal[] bigComplexValue) {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setBigComplexValue(bigComplexValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** booleanを格納する。 */
	@Override
	public void setBooleanValue(boolean booleanValue) {
		try {
			// Same positioning as the other no-argument setters; the array unit's index field is
			// left at the shifted position afterwards.
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setBooleanValue(booleanValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** 文字列を格納する。 */
	@Override
	public void setStringValue(String stringValue) {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setStringValue(stringValue);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}
	/** 構造体単項を格納する。 */
	@Override
	public void setStructValue(ProcessUnit object) {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setStructValue(object);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
	}

	/** 本単項の値をlongとして返す。
	 * 		@param elementIndex 要素番号
	 */
	@Override
	public synchronized long getIntegerValue(int elementIndex) {
		//整数値を返す。  
		inputUnit[inputUnit.length - 1].operateArray();
		// The array unit's operateArray is called before each element read so a computed array
		// supplies current values; virtualIndexHead is not refreshed here and comes from the last
		// setReducingIndex.
		return inputUnit[inputUnit.length - 1].getIntegerValue(elementIndex + virtualIndexHead);
	}
	/** 本単項の値をdoubleとして返す。
	 * 		@param elementIndex 要素番号
	 */
	@Override
	public synchronized double getDecimalValue(int elementIndex) {
		//実数値を返す。  
		inputUnit[inputUnit.length - 1].operateArray();
		return inputUnit[inputUnit.length - 1].getDecimalValue(elementIndex + virtualIndexHead);
	}
	/** 本単項の値を複素数(double[])として返す。
	 * 		@param elementIndex 要素番号
	 */
	@Override
	public synchronized double[] getComplexValue(int elementIndex) {
		//複素数値を返す。
		inputUnit[inputUnit.length - 1].operateArray();
		return inputUnit[inputUnit.length - 1].getComplexValue(elementIndex + virtualIndexHead);
	}
	/** 本単項の値をBigIntegerとして返す。
	 * 		@param elementIndex 要素番号
	 */
	@Override
	public synchronized BigInteger getBigIntegerValue(int elementIndex) {
		//大整数値を返す。  
		inputUnit[inputUnit.length - 1].operateArray();
		return inputUnit[inputUnit.length - 1].getBigIntegerValue(elementIndex + virtualIndexHead);
	}
	/** 本単項の値をBigDecimalとして返す。
	 * 		@param elementIndex 要素番号
	 */
	@Override
	public synchronized BigDecimal getBigDecimalValue(int elementIndex) {
		//大実数値を返す。  
		inputUnit[inputUnit.length - 1].operateArray();
		return inputUnit[inputUnit.length - 1].getBigDecimalValue(elementIndex + virtualIndexHead);
	}
	/** 本単項の値を複素数(BigDecimal[])として返す。
	 * 		@param elementIndex 要素番号
	 */
	@Override
	public synchronized BigDecimal[] getBigComplexValue(int elementIndex) {
		//大複素数値を返す
		inputUnit[inputUnit.length - 1].operateArray();
		return inputUnit[inputUnit.length - 1].getBigComplexValue(elementIndex + virtualIndexHead);
	}
	/** 本単項の値をbooleanとして返す。
	 * 		@param elementIndex 要素番号
	 */
	@Override
	public synchronized boolean getBooleanValue(int elementIndex) {
		//本単項のboolean値を返す。    
		inputUnit[inputUnit.length - 1].operateArray();
		return inputUnit[inputUnit.length - 1].getBooleanValue(elementIndex + virtualIndexHead);
	}
	/** 本単項の値を文字列として返す。
	 * 		@param elementIndex 要素番号
	 */
	@Override
	public synchronized String getStringValue(int elementIndex) {
		//本単項の文字列値を返す。
		inputUnit[inputUnit.length - 1].operateArray();
		// Strings are read at the same shifted position as every other element type.
		return inputUnit[inputUnit.length - 1].getStringValue(elementIndex + virtualIndexHead);
	}
	/** 本単項の構造体単項値を返す。
	 * 		@param elementIndex 要素番号
	 */
	@Override
	public synchronized ProcessUnit getStructValue(int elementIndex) {
		//本単項の構造体単項値を返す。
		inputUnit[inputUnit.length - 1].operateArray();
		return inputUnit[inputUnit.length - 1].getStructValue(elementIndex + virtualIndexHead);
	}

	/** 本単項の値をlongとして返す。 */
	@Override
	public long getIntegerValue() {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			// The array unit is positioned on index plus virtualIndexHead and setIndexedValue is
			// called before the no-argument getter reads it; only these two steps are inside the
			// try, so after an out-of-range error is reported the read still runs.
			inputUnit[inputUnit.length - 1].setIndexedValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
		return inputUnit[inputUnit.length - 1].getIntegerValue();
	}
	/** 本単項の値をdoubleとして返す。 */
	@Override
	public double getDecimalValue() {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			// Same positioning and error handling as getIntegerValue(); the other no-argument
			// getters below repeat it for their types.
			inputUnit[inputUnit.length - 1].setIndexedValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
		return inputUnit[inputUnit.length - 1].getDecimalValue();
	}
	/** 本単項の値を複素数(double[])として返す。 */
	@Override
	public double[] getComplexValue() {
		//複素数値を返す。
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setIndexedValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
		return inputUnit[inputUnit.length - 1].getComplexValue();
	}
	/** 本単項の値をBigIntegerとして返す。 */
	@Override
	public BigInteger getBigIntegerValue() {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setIndexedValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
		return inputUnit[inputUnit.length - 1].getBigIntegerValue();
	}
	/** 本単項の値をBigDecimalとして返す。 */
	@Override
	public BigDecimal getBigDecimalValue() {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setIndexedValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
		return inputUnit[inputUnit.length - 1].getBigDecimalValue();
	}
	/** 本単項の値を複素数(BigDecimal[])として返す。 */
	@Override
	public BigDecimal[] getBigComplexValue() {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setIndexedValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
		return inputUnit[inputUnit.length - 1].getBigComplexValue();
	}

	/** 本単項の値をString（文字列型用）として返す。 */
	@Override
	public String getStringValue() {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setIndexedValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
		return inputUnit[inputUnit.length - 1].getStringValue();
	}
	/** 本単項の値をboolean（論理型用）として返す。 */
	@Override
	public boolean getBooleanValue() {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setIndexedValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
		return inputUnit[inputUnit.length - 1].getBooleanValue();
	}
	/** 本単項の値を構造体単項として返す。 */
	@Override
	public ProcessUnit getStructValue() {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setIndexedValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
		}
		return inputUnit[inputUnit.length - 1].getStructValue();
	}

	/** 配列単項の構造体を返す。 */
	@Override
	public ProcessStruct getStruct() {
		// Unlike getMemberVariable, the array unit is not positioned on an element before being
		// asked for its struct.
		return inputUnit[inputUnit.length - 1].getStruct();
	}

	/** 本単項の値をメンバ変数プロパティとして返す。 */
	@Override
	public ProcessUnit[] getMemberVariable() {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setIndexedValue();
			return inputUnit[inputUnit.length - 1].getMemberVariable();
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
			// After the error is reported, null is returned, so callers get no member list for an
			// out-of-range element.
			return null;
		}
	}

	/**
	 * 参照先要素のメンバが初期化済みかを返す。
	 */
	@Override
	public boolean isMemberInitialized() {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setIndexedValue();
			return inputUnit[inputUnit.length - 1].isMemberInitialized();
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
			// Reports the error and answers false, the same as an element whose members are not
			// initialized.
			return false;
		}
	}

	/**
	 *	参照先要素と引数のメンバを比較する。
	 */
	@Override
	public boolean equalsMember(ProcessUnit unit) {
		try {
			inputUnit[inputUnit.length - 1].index = index + virtualIndexHead;
			inputUnit[inputUnit.length - 1].setIndexedValue();
			return inputUnit[inputUnit.length - 1].equalsMember(unit);
		} catch (ArrayIndexOutOfBoundsException e) {
			arrayAccessError();
			// An out-of-range element compares as unequal after the error is reported.
			return false;
		}
	}

	/** 配列のIndexバインドエラー. */
	private void arrayAccessError() {
		// The message names the array unit, its language follows ScriptProcessor.locale, and it is
		// kept in errorMessage before error() is called.
		if (ScriptProcessor.locale.isJapanese())
			errorMessage =
				"配列「 " + inputUnit[inputUnit.length - 1].getName() + " 」のインデックスが、確保領域外を参照しました.";
		else
			errorMessage =
				"The indices point to out of range of the array \""
					+ inputUnit[inputUnit.length - 1].getName()
					+ "\".";
		error(errorMessage);
	}

	/**
	 * この変数単項等のグラフ式を返す。
	 */
	@Override
	public String getFormula() {
		// Rebuilds the source form as the array name followed by each index formula in brackets,
		// such as a[i][2]; the loop stops before the last slot, which is the array itself.
		String formula = "" + inputUnit[inputUnit.length - 1].getName();
		for (int i = 0, I = inputUnit.length; i < I - 1; i++) {
			formula += "[" + inputUnit[i].getFormula() + "]";
		}
		return formula;
	}

	/**
	 * この変数単項等のグラフ式を、下位のrankを展開しない形式で返す。
	 */
	@Override
	public String getFormula(int rank) {
		String formula = "" + inputUnit[inputUnit.length - 1].getName();
		for (int i = 0, I = inputUnit.length; i < I - 1; i++) {
			// Each index formula is asked with the larger of the given rank and this unit's rank
			// plus one: rank 0 with this.rank 2 passes 3.
			formula += "[" + inputUnit[i].getFormula(Math.max(rank, this.rank + 1)) + "]";
		}
		return formula;
	}
}
