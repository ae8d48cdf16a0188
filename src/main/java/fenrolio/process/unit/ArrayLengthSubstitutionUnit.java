package fenrolio.process.unit;

import fenrolio.process.ProcessEngine;

/**
 * 配列の長さを引き継ぐ代入単項. inputUnit[0]が代入先、inputUnit[1]が代入元。
 * 関数が宣言と異なる長さ(次元)の配列を返した時に、代入先を代入元の長さに合わせてから代入する。
 */
public class ArrayLengthSubstitutionUnit extends SubstitutionUnit {

	/** コンストラクタ. */
	public ArrayLengthSubstitutionUnit(ProcessUnit[] inputUnit, ProcessEngine processEngine) {
		super(inputUnit, processEngine);
	}

	/**
	 * After the array source is evaluated, the target takes its shape, so the copy meets no
	 * dimension mismatch and takes every element of the source.
	 */
	@Override
	void operateSource() {
		super.operateSource();
		// The source is the last input. When the target is the source there is nothing to resize,
		// and a scalar target has no length to copy.
		if (inputUnit[0] != inputUnit[inputUnit.length - 1] && inputUnit[0].isArrayType()) {
			inputUnit[0].copyLength(inputUnit[inputUnit.length - 1].getLength());
		}
	}
}
