/*
 * Runs one assignment node of the script engine, with the first input unit as the target and the
 * last as the source. process evaluates an array source first, then branches on whether the target
 * is an array and on the target's value type. Array targets take their shape from the source and
 * are filled element by element, or are broadcast from a scalar. Scalar targets copy one value,
 * taking it from a one-element array if needed, and most scalar paths keep the assigned value in
 * this unit's own fields as well. getFormula rebuilds the assignment text by joining the inputs
 * with "=".
 */
package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.BigInteger;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessRuntimeException;
import fenrolio.process.ScriptProcessor;

/**
 * Inputs are ordered target first and source last. Several paths read index 1 directly, which is
 * the source when there are exactly two inputs.
 */
public class SubstitutionUnit extends ProcessUnit {

/**
 * Value type and input type both come from the target, so the dispatch in process and this unit's
 * value fields follow the target's type, not the source's. inputUnit must hold at least one unit.
 */
public SubstitutionUnit(ProcessUnit[] inputUnit, ProcessEngine processEngine) {
	this.processEngine = processEngine;
	this.inputUnit = inputUnit;
	this.nodeType = FUNCTION_TYPE;
	setValueType(this.inputUnit[0].getValueType());
	setInputType(this.inputUnit[0].getValueType());
}

/**
 * Leaves the inputs and the engine unset; createClone fills them in afterwards.
 */
public SubstitutionUnit() {
	this.nodeType = FUNCTION_TYPE;
}

public SubstitutionUnit createClone() {
	SubstitutionUnit clone = new SubstitutionUnit();
	clone.processEngine = processEngine;
	// The clone gets the same input array, not a copy, so it reads and writes the same target and
	// source units.
	clone.inputUnit = inputUnit;
	clone.nodeType = nodeType;
	clone.inputType = inputType;
	clone.valueType = valueType;
	clone.arrayType = arrayType;
	return clone;
}

/**
 * Appends a message naming both arrays and their dimensions, plus a blank line, to any message
 * already collected, then passes the whole text to error.
 */
public void dimensionError() {
	// A unit starts with a null message, which is taken as empty here.
	if (errorMessage == null) {
		errorMessage = "";
	}
	// The two language branches name the arrays in a different order but carry the same facts.
	if (ScriptProcessor.locale.isJapanese()) {
		errorMessage += "" +
			inputUnit[0].getDimension()						+ "次元の配列「 " +
			inputUnit[0].getName()							+ " 」に、" +
			inputUnit[inputUnit.length-1].getDimension()	+ "次元の配列「 " +
			inputUnit[inputUnit.length-1].getName()			+ " 」を代入する事はできません。" +
			System.getProperty("line.separator");
	} else {
		errorMessage += "Cannot assign (=) " +
			inputUnit[inputUnit.length-1].getDimension()	+ "-dimensional array \"" +
			inputUnit[inputUnit.length-1].getName()			+ "\" to " +
			inputUnit[0].getDimension()						+ "-dimensional array \"" +
			inputUnit[0].getName()							+ "\"." +
			System.getProperty("line.separator");
	}
	errorMessage += System.getProperty("line.separator");
	error(errorMessage);
}

@Override
public void process() {
	// An array source (a call, a host command, an initializer, an operator) is evaluated before its
	// shape and elements are read, since the element reads below turn its processing off.
	if (inputUnit[inputUnit.length-1].isArrayType()) {
		operateSource();
	}
	// The target's kind and value type choose the path, and the source is read through the
	// matching getter; a decimal target, for example, reads the source with getDecimalValue.
	if (inputUnit[0].isArrayType()) {
		// When the second input's value type is NULL_INTEGER_TYPE, the dispose path is taken, and
		// it writes no element of the target.
		if (inputUnit[1].getValueType() == NULL_INTEGER_TYPE ) { disposeArrayProcess        (); } else
		if (inputUnit[0].getValueType() == INTEGER_TYPE      ) { integerArrayProcess        (); } else
		if (inputUnit[0].getValueType() == DECIMAL_TYPE      ) { decimalArrayProcess        (); } else
		if (inputUnit[0].getValueType() == COMPLEX_TYPE      ) { complexArrayProcess        (); } else
		if (inputUnit[0].getValueType() == BIGINTEGER_TYPE   ) { bigIntegerArrayProcess     (); } else
		if (inputUnit[0].getValueType() == BIGDECIMAL_TYPE   ) { bigDecimalArrayProcess     (); } else
		if (inputUnit[0].getValueType() == BIGCOMPLEX_TYPE   ) { bigComplexArrayProcess     (); } else
		if (inputUnit[0].getValueType() == BOOLEAN_TYPE      ) { booleanArrayProcess        (); } else
		if (inputUnit[0].getValueType() == STRING_TYPE       ) { stringArrayProcess         (); } else
		if (inputUnit[0].getValueType() == STRUCT_TYPE       ) { structArrayProcess         (); }
	} else {
		if (inputUnit[inputUnit.length-1].isArrayType()) {
			// A scalar target accepts an array only if it is one-dimensional with exactly one
			// element. Index 0 is staged with setIndexedValue so that the scalar getters below
			// read that element. Example: source lengths {1} pass, while {2} or a two-dimensional
			// {1,1} go to the error.
			if (inputUnit[inputUnit.length-1].getDimension() == 1 && inputUnit[inputUnit.length-1].getLength()[0] == 1) {
				inputUnit[inputUnit.length-1].index = 0;
				inputUnit[inputUnit.length-1].setIndexedValue();
			} else {
				if (ScriptProcessor.locale.isJapanese()) {
					errorMessage += "配列ではない変数に、配列（要素数が1以外）を代入する事はできません。" +
						System.getProperty("line.separator");
				} else {
					errorMessage += "Cannot assign (=) an array to a scalar variable, excluding when the array length is 1." +
						System.getProperty("line.separator");
				}
				errorMessage += System.getProperty("line.separator");
				error(errorMessage);
			}
		}
			 // Scalar copies: after writing the target, most of them read the value back from the
			 // target into this unit's field, so the unit reports what the target stored.
			 if (inputUnit[0].getValueType() == INTEGER_TYPE      ) { integerProcess         (); } else
			 if (inputUnit[0].getValueType() == DECIMAL_TYPE      ) { decimalProcess         (); } else
			 if (inputUnit[0].getValueType() == COMPLEX_TYPE      ) { complexProcess         (); } else
			 if (inputUnit[0].getValueType() == BIGINTEGER_TYPE   ) { bigIntegerProcess      (); } else
			 if (inputUnit[0].getValueType() == BIGDECIMAL_TYPE   ) { bigDecimalProcess      (); } else
			 if (inputUnit[0].getValueType() == BIGCOMPLEX_TYPE   ) { bigComplexProcess      (); } else
			 if (inputUnit[0].getValueType() == BOOLEAN_TYPE      ) { booleanProcess         (); } else
			 if (inputUnit[0].getValueType() == STRING_TYPE       ) { stringProcess          (); } else
			 if (inputUnit[0].getValueType() == STRUCT_TYPE       ) { structProcess          (); }
	}
}

/**
 * Has the source unit compute its whole array before process reads its shape and elements.
 */
void operateSource() {
	inputUnit[inputUnit.length-1].operateArray();
}

private void disposeArrayProcess() {
}

private void integerProcess      () {  inputUnit[0].setIntegerValue  (inputUnit[inputUnit.length-1].getIntegerValue               ());                          integerValue = inputUnit[0].getIntegerValue  (); }
private void decimalProcess      () {  inputUnit[0].setDecimalValue  (inputUnit[inputUnit.length-1].getDecimalValue               ());                          decimalValue = inputUnit[0].getDecimalValue  (); }
/**
 * The complex pair is stored into this unit first, and then the same array reference is handed to
 * the target.
 */
private void complexProcess      () {double[] complexValue = inputUnit[1].getComplexValue(); setComplexValue                        (complexValue); inputUnit[0].setComplexValue  (complexValue); }
private void bigIntegerProcess   () {  inputUnit[0].setBigIntegerValue   (inputUnit[inputUnit.length-1].getBigIntegerValue          ());                          bigIntegerValue = inputUnit[0].getBigIntegerValue(); }
/**
 * The source value is passed through this unit's getFixedDigitBigDecimal before the target stores
 * it; the target's stored value is then read back into this unit.
 */
private void bigDecimalProcess   () {  inputUnit[0].setBigDecimalValue   (getFixedDigitBigDecimal(inputUnit[inputUnit.length-1].getBigDecimalValue()));      bigDecimalValue = inputUnit[0].getBigDecimalValue(); }
private void bigComplexProcess   () {BigDecimal[] complexValue = inputUnit[1].getBigComplexValue(); setBigComplexValue               (complexValue); inputUnit[0].setBigComplexValue   (complexValue); }
private void booleanProcess      () {  inputUnit[0].setBooleanValue  (inputUnit[inputUnit.length-1].getBooleanValue               ());                          booleanValue = inputUnit[0].getBooleanValue  (); }
private void stringProcess       () {  inputUnit[0].setStringValue   (inputUnit[inputUnit.length-1].getStringValue                ());                          stringValue  = inputUnit[0].getStringValue   (); }
/**
 * Struct assignment keeps no copy of the value in this unit's fields.
 */
private void structProcess       () {inputUnit[0].setStructValue(inputUnit[inputUnit.length-1].getStructValue());  }

/**
 * Only the integer path handles a universal-rank source. There the target takes the source's
 * lengths through setUniversalLength and the dimension check is skipped; a self-assignment leaves
 * the lengths alone.
 */
private void integerArrayProcess () {
	if (inputUnit[inputUnit.length-1].isArrayType()) {
		if (inputUnit[inputUnit.length-1].isUniversalRank()) {
			if (inputUnit[inputUnit.length-1] != inputUnit[0]) {
				inputUnit[0].setUniversalLength(inputUnit[inputUnit.length-1].getLength());
			}
		} else {
			// A dimension mismatch is reported through dimensionError before the extents are
			// compared.
			if (inputUnit[0].getDimension() != inputUnit[inputUnit.length-1].getDimension()) {
				dimensionError();
			}
			int dimension = inputUnit[0].getDimension();
			int[] length0 = inputUnit[0].getLength();
			int[] length1 = inputUnit[inputUnit.length-1].getLength();
			// If either side has no lengths, the target simply takes the source's lengths;
			// otherwise any differing extent makes it take them. Example: target {2,3} and source
			// {2,4} differ at index 1, so the target is reshaped to {2,4}.
			if(length0 == null || length1 == null){
				inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
			}
			else {
				for (int i = 0; i < dimension; i++) {
					if (length0[i] != length1[i]) {
						inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
					}
				}
			}
		}
		// The target's capacity, read after any reshape, bounds the loop. For each element, the
		// value is staged on the source and read with processing switched off. Permission is
		// restored before the target is written at the same index.
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[inputUnit.length-1].index = i; inputUnit[inputUnit.length-1].setIndexedValue();
			inputUnit[inputUnit.length-1].setProcessPermission(false);
			// integerValue is this unit's field, so after the loop it holds the last element
			// copied; a source of {4,5,6} leaves 6.
			integerValue = inputUnit[inputUnit.length-1].getIntegerValue();
			inputUnit[inputUnit.length-1].setProcessPermission(true);
			inputUnit[0].index = i; inputUnit[0].setIntegerValue(integerValue);
		}
	} else {
		// A scalar source is read once and broadcast to every target element. The local variable
		// shadows the field, so this unit's own value is not updated. Example: capacity 3 and
		// source 7 give {7,7,7}.
		long integerValue = inputUnit[inputUnit.length-1].getIntegerValue();
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[0].index = i;
			inputUnit[0].setIntegerValue(integerValue);
		}
	}
}

/**
 * Follows the same steps as the integer path, without the universal-rank case.
 */
private void decimalArrayProcess() {
	if (inputUnit[inputUnit.length-1].isArrayType()) {
		if (inputUnit[0].getDimension() != inputUnit[inputUnit.length-1].getDimension()) {
			dimensionError();
		}
		int dimension = inputUnit[0].getDimension();
		int[] length0 = inputUnit[0].getLength();
		int[] length1 = inputUnit[inputUnit.length-1].getLength();
		if(length0 == null || length1 == null){
			inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
		}
		else {
			for (int i = 0; i < dimension; i++) {
				if (length0[i] != length1[i]) {
					inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
				}
			}
		}
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[inputUnit.length-1].index = i; inputUnit[inputUnit.length-1].setIndexedValue();
			inputUnit[inputUnit.length-1].setProcessPermission(false);
			decimalValue = inputUnit[inputUnit.length-1].getDecimalValue();
			inputUnit[inputUnit.length-1].setProcessPermission(true);
			inputUnit[0].index = i; inputUnit[0].setDecimalValue(decimalValue);
		}
	} else {
		double decimalValue = inputUnit[inputUnit.length-1].getDecimalValue();
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[0].index = i;
			inputUnit[0].setDecimalValue(decimalValue);
		}
	}
}

/**
 * For each element, the complex pair is also stored into this unit, so after the loop the unit
 * holds the last element.
 */
private void complexArrayProcess() {
	if (inputUnit[inputUnit.length-1].isArrayType()) {
		if (inputUnit[0].getDimension() != inputUnit[inputUnit.length-1].getDimension()) {
			dimensionError();
		}
		int dimension = inputUnit[0].getDimension();
		int[] length0 = inputUnit[0].getLength();
		int[] length1 = inputUnit[inputUnit.length-1].getLength();
		if(length0 == null || length1 == null){
			inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
		}
		else {
			for (int i = 0; i < dimension; i++) {
				if (length0[i] != length1[i]) {
					inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
				}
			}
		}
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[inputUnit.length-1].index = i; inputUnit[inputUnit.length-1].setIndexedValue();
			inputUnit[inputUnit.length-1].setProcessPermission(false);
			double[] complexValue = inputUnit[inputUnit.length-1].getComplexValue();
			setComplexValue(complexValue);
			inputUnit[inputUnit.length-1].setProcessPermission(true);
			inputUnit[0].index = i; inputUnit[0].setComplexValue(complexValue);
		}
	} else {
		double[] complexValue = inputUnit[inputUnit.length-1].getComplexValue();
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[0].index = i;
			inputUnit[0].setComplexValue(complexValue);
		}
	}
}

/**
 * Follows the same steps as the integer path, with BigInteger values and no universal-rank case.
 */
private void bigIntegerArrayProcess() {
	if (inputUnit[inputUnit.length-1].isArrayType()) {
		if (inputUnit[0].getDimension() != inputUnit[inputUnit.length-1].getDimension()) {
			dimensionError();
		}
		int dimension = inputUnit[0].getDimension();
		int[] length0 = inputUnit[0].getLength();
		int[] length1 = inputUnit[inputUnit.length-1].getLength();
		if(length0 == null || length1 == null){
			inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
		}
		else {
			for (int i = 0; i < dimension; i++) {
				if (length0[i] != length1[i]) {
					inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
				}
			}
		}
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[inputUnit.length-1].index = i; inputUnit[inputUnit.length-1].setIndexedValue();
			inputUnit[inputUnit.length-1].setProcessPermission(false);
			bigIntegerValue = inputUnit[inputUnit.length-1].getBigIntegerValue();
			inputUnit[inputUnit.length-1].setProcessPermission(true);
			inputUnit[0].index = i; inputUnit[0].setBigIntegerValue(bigIntegerValue);
		}
	} else {
		BigInteger bigIntegerValue = inputUnit[inputUnit.length-1].getBigIntegerValue();
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[0].index = i;
			inputUnit[0].setBigIntegerValue(bigIntegerValue);
		}
	}
}

/**
 * Each copied element, and the broadcast value once, passes through the target's
 * getFixedDigitBigDecimal before it is stored.
 */
private void bigDecimalArrayProcess() {
	if (inputUnit[inputUnit.length-1].isArrayType()) {
		if (inputUnit[0].getDimension() != inputUnit[inputUnit.length-1].getDimension()) {
			dimensionError();
		}
		int dimension = inputUnit[0].getDimension();
		int[] length0 = inputUnit[0].getLength();
		int[] length1 = inputUnit[inputUnit.length-1].getLength();
		if(length0 == null || length1 == null){
			inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
		}
		else {
			for (int i = 0; i < dimension; i++) {
				if (length0[i] != length1[i]) {
					inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
				}
			}
		}
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[inputUnit.length-1].index = i; inputUnit[inputUnit.length-1].setIndexedValue();
			inputUnit[inputUnit.length-1].setProcessPermission(false);
			bigDecimalValue = inputUnit[inputUnit.length-1].getBigDecimalValue();
			inputUnit[inputUnit.length-1].setProcessPermission(true);
			inputUnit[0].index = i; bigDecimalValue = inputUnit[0].getFixedDigitBigDecimal(bigDecimalValue); inputUnit[0].setBigDecimalValue(bigDecimalValue);
		}
	} else {
		BigDecimal bigDecimalValue = inputUnit[inputUnit.length-1].getBigDecimalValue();
				   bigDecimalValue = inputUnit[0].getFixedDigitBigDecimal(bigDecimalValue);
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[0].index = i;
			inputUnit[0].setBigDecimalValue(bigDecimalValue);
		}
	}
}

/**
 * Like the complex path, each element is also stored into this unit, leaving the last one there.
 */
private void bigComplexArrayProcess() {
	if (inputUnit[inputUnit.length-1].isArrayType()) {
		if (inputUnit[0].getDimension() != inputUnit[inputUnit.length-1].getDimension()) {
			dimensionError();
		}
		int dimension = inputUnit[0].getDimension();
		int[] length0 = inputUnit[0].getLength();
		int[] length1 = inputUnit[inputUnit.length-1].getLength();
		if(length0 == null || length1 == null){
			inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
		}
		else {
			for (int i = 0; i < dimension; i++) {
				if (length0[i] != length1[i]) {
					inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
				}
			}
		}
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[inputUnit.length-1].index = i; inputUnit[inputUnit.length-1].setIndexedValue();
			inputUnit[inputUnit.length-1].setProcessPermission(false);
			BigDecimal[] bigComplexValue = inputUnit[inputUnit.length-1].getBigComplexValue();
			setBigComplexValue(bigComplexValue);
			inputUnit[inputUnit.length-1].setProcessPermission(true);
			inputUnit[0].index = i; inputUnit[0].setBigComplexValue(bigComplexValue);
		}
	} else {
		BigDecimal[] bigComplexValue = inputUnit[inputUnit.length-1].getBigComplexValue();
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[0].index = i;
			inputUnit[0].setBigComplexValue(bigComplexValue);
		}
	}
}

/**
 * Follows the same shape check, element copy and scalar broadcast as the other array paths.
 */
private void booleanArrayProcess() {
	if (inputUnit[inputUnit.length-1].isArrayType()) {
		if (inputUnit[0].getDimension() != inputUnit[inputUnit.length-1].getDimension()) {
			dimensionError();
		}
		int dimension = inputUnit[0].getDimension();
		int[] length0 = inputUnit[0].getLength();
		int[] length1 = inputUnit[inputUnit.length-1].getLength();
		if(length0 == null || length1 == null){
			inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
		}
		else {
			for (int i = 0; i < dimension; i++) {
				if (length0[i] != length1[i]) {
					inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
				}
			}
		}
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[inputUnit.length-1].index = i; inputUnit[inputUnit.length-1].setIndexedValue();
			inputUnit[inputUnit.length-1].setProcessPermission(false);
			booleanValue = inputUnit[inputUnit.length-1].getBooleanValue();
			inputUnit[inputUnit.length-1].setProcessPermission(true);
			inputUnit[0].index = i; inputUnit[0].setBooleanValue(booleanValue);
		}
	} else {
		boolean booleanValue = inputUnit[inputUnit.length-1].getBooleanValue();
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[0].index = i;
			inputUnit[0].setBooleanValue(booleanValue);
		}
	}
}

/**
 * Follows the same steps as the other array paths, with string values.
 */
private void stringArrayProcess() {
	if (inputUnit[inputUnit.length-1].isArrayType()) {
		if (inputUnit[0].getDimension() != inputUnit[inputUnit.length-1].getDimension()) {
			dimensionError();
		}
		int dimension = inputUnit[0].getDimension();
		int[] length0 = inputUnit[0].getLength();
		int[] length1 = inputUnit[inputUnit.length-1].getLength();
		if(length0 == null || length1 == null){
			inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
		}
		else {
			for (int i = 0; i < dimension; i++) {
				if (length0[i] != length1[i]) {
					inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
				}
			}
		}
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[inputUnit.length-1].index = i; inputUnit[inputUnit.length-1].setIndexedValue();
			inputUnit[inputUnit.length-1].setProcessPermission(false);
			stringValue = inputUnit[inputUnit.length-1].getStringValue();
			inputUnit[inputUnit.length-1].setProcessPermission(true);
			inputUnit[0].index = i; inputUnit[0].setStringValue(stringValue);
		}
	} else {
		String stringValue = inputUnit[inputUnit.length-1].getStringValue();
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[0].index = i;
			inputUnit[0].setStringValue(stringValue);
		}
	}
}

/**
 * Struct elements are read and written while the source's processing is still off, because the
 * getter call sits inside the target write.
 */
private void structArrayProcess() {
	if (inputUnit[inputUnit.length-1].isArrayType()) {
		if (inputUnit[0].getDimension() != inputUnit[inputUnit.length-1].getDimension()) {
			dimensionError();
		}
		int dimension = inputUnit[0].getDimension();
		int[] length0 = inputUnit[0].getLength();
		int[] length1 = inputUnit[inputUnit.length-1].getLength();
		if(length0 == null || length1 == null){
			inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
		}
		else {
			for (int i = 0; i < dimension; i++) {
				if (length0[i] != length1[i]) {
					inputUnit[0].copyLength(inputUnit[inputUnit.length-1].getLength());
				}
			}
		}
		int capacity = inputUnit[0].getCapacity();
		for (int i = 0; i < capacity; i++) {
			inputUnit[inputUnit.length-1].index = i; inputUnit[inputUnit.length-1].setIndexedValue();
			inputUnit[inputUnit.length-1].setProcessPermission(false);
			inputUnit[0].index = i; inputUnit[0].setStructValue(inputUnit[inputUnit.length-1].getStructValue());
			inputUnit[inputUnit.length-1].setProcessPermission(true);
		}
	} else {
		// The scalar-to-struct-array case is rejected rather than broadcast; the struct of the
		// right-hand side (a struct, a call or a reference) names the type in the message.
		error(inputUnit[1].getStruct().getType() + " : " + (new ProcessRuntimeException(processEngine)).getInfoMessage(0));
		// The exception is thrown right after error reports the message, so no element of the
		// target is written in this case.
		throw new ProcessRuntimeException();
	}
}

@Override
public String getFormula() {
	// Passing Integer.MAX_VALUE as the parent rank keeps both bracket branches from applying at
	// ordinary ranks, which gives the plain joined text such as a=3.
	return this.getFormula(Integer.MAX_VALUE);
}

@Override
public String getFormula(int parRank) {
	// At the parent's own rank, the unit collapses to its computed value.
	if (getRank() == parRank) { return getStringValue(); }
	String formula = "";
	// One rank below the parent, the expression is bracketed and followed by its value. With
	// inputs rendering as a and 3 and a value of 3, the result is "[ a=3 = 3 ]".
	if (parRank == getRank()+1) { formula = "[ "; }
	for (int i = 0; i < inputUnit.length; i++) {
		formula += inputUnit[i].getFormula(parRank);
		if (i < inputUnit.length-1) {
			formula += "=";
		}
	}
	if (parRank == getRank()+1) { formula += " = " + getStringValue() + " ]"; }
	// A single input overrides all of the above and yields only the value.
	if (inputUnit.length == 1) { formula = getStringValue(); }
	return formula;
}

}
