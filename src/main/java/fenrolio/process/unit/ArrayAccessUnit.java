/*
 * Represents one indexed element of a script array, such as a[i][j], as a value unit. The index
 * expressions sit in inputUnit slots 0 to n-1 and the array unit in the last slot. Every read or
 * write first evaluates the indices into indexArray, passes them to the array unit with setIndex,
 * and then forwards the call to that unit; reads also call operateArray and setIndexedValue first,
 * so the array unit holds the chosen element. An ArrayIndexOutOfBoundsException from these steps
 * becomes a localized script error naming the array and its indices. setIndexUnit must run before
 * setArrayUnit, because it creates the array that setArrayUnit fills.
 */
package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.BigInteger;

import fenrolio.process.ProcessCircuit;
import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.object.ProcessStruct;

/** 配列要素へのアクセス */
public class ArrayAccessUnit extends ProcessUnit {

    ProcessCircuit[] indexCircuit;

    /** インデクス配列 */
    public int[] indexArray;

    /**
     * Marks the unit as a value node of the array-access kind. inputUnit is left untouched here;
     * setIndexUnit and setArrayUnit build it later.
     */
    public ArrayAccessUnit(ProcessEngine processEngine) {
        this.processEngine = processEngine;
        nodeType = VALUE_TYPE;
        specialType = ARRAY_ACCESS_TYPE;
    }

    @Override
    public void reloadInputUnit() {
        // Only the array unit in the last slot is reloaded, not the index units. The null checks
        // let this run before setIndexUnit has created inputUnit and before setArrayUnit has
        // filled the last slot, as happens when setIndexUnit calls it the first time.
        if (inputUnit != null) {
            if (inputUnit[inputUnit.length - 1] != null) {
                inputUnit[inputUnit.length - 1].reloadInputUnit();
            }
        }
    }

    @Override
    public void increment() {
        // Evaluates the indices, positions the array unit on that element and lets it increment
        // the element in place. No out-of-range catch surrounds these calls, so an
        // ArrayIndexOutOfBoundsException is not turned into the script error here.
        setIndexArray();
        inputUnit[inputUnit.length - 1].setIndex(indexArray);
        inputUnit[inputUnit.length - 1].incrementAt();
    }

    @Override
    public void decrement() {
        // Same sequence as increment, but calls decrementAt on the positioned array unit.
        setIndexArray();
        inputUnit[inputUnit.length - 1].setIndex(indexArray);
        inputUnit[inputUnit.length - 1].decrementAt();
    }

    public void setIndexUnit(ProcessUnit[] unit) {
        reloadInputUnit();
        // One slot more than the number of indices is allocated for the array unit, which stays
        // null until setArrayUnit runs. With two index units, inputUnit has length 3, the array
        // goes in position 2 and indexArray gets length 2. Calling this again replaces inputUnit,
        // so any array unit set earlier must be set again.
        inputUnit = new ProcessUnit[unit.length + 1];
        for (int i = 0; i < unit.length; i++) {
            inputUnit[i] = unit[i];
        }
        indexArray = new int[unit.length];
    }

    public ProcessUnit[] getIndexUnit() {
        // Returns a new array holding only the index units, leaving out the array unit in the last
        // slot.
        ProcessUnit[] index = new ProcessUnit[inputUnit.length - 1];
        for (int i = 0; i < index.length; i++) {
            index[i] = inputUnit[i];
        }
        return index;
    }

    public void setArrayUnit(ProcessUnit unit) {
        reloadInputUnit();
        // Needs inputUnit from setIndexUnit, since the last slot is written directly. The value
        // and input types are copied from the array unit, so this access reports the same types as
        // the array it reads from.
        inputUnit[inputUnit.length - 1] = unit;
        valueType = unit.valueType;
        inputType = unit.inputType;
        nodeType = VALUE_TYPE;
    }

    public ProcessUnit getArrayUnit() {
        return inputUnit[inputUnit.length - 1];
    }

    /**
     * Does no work of its own; each getter evaluates the element when it is asked for a value.
     */
    @Override
    public void process() {
    }

    @Override
    public void free() {
        try {
            // The element is freed through the array unit once the indices have been evaluated and
            // set; an index outside the allocated area is reported by arrayAccessError.
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].indexedFree();
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void alloc(int[] size) {
        try {
            // Allocates storage at the indexed position with the given sizes, so an element of an
            // outer array can receive its own sub-array.
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].indexedAlloc(size);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    /**
     * Runs the same steps as the getters, reload, index evaluation, operateArray, setIndex and
     * setIndexedValue, but without the out-of-range handling. Afterwards the array unit holds the
     * addressed element for whoever reads it next.
     */
    public void addressing() {
        reloadInputUnit();
        setIndexArray();
        inputUnit[inputUnit.length - 1].operateArray();
        inputUnit[inputUnit.length - 1].setIndex(indexArray);
        inputUnit[inputUnit.length - 1].setIndexedValue();
    }

    /** インデクス配列を設定する。 */
    public void setIndexArray() {
        reloadInputUnit();
        // Reports an error only when there are more indices than the array has dimensions. Fewer
        // indices pass this check: a 3-dimensional array with 2 indices is accepted, while a
        // 1-dimensional array with 2 indices is rejected.
        if (inputUnit[inputUnit.length - 1].getDimension() < inputUnit.length - 1) {
            // 配列の次元数と、インデクスの数が一致していないという実行時エラー
            if (ScriptProcessor.locale.isJapanese()) {
                errorMessage = "配列の次元数と、インデックスの数が一致していません。";
            } else {
                errorMessage =
                    "The number of the indices does not match with the number of the dimensions of the array.";
            }
            // The platform line separator is appended to the message before it is passed to error.
            errorMessage += System.getProperty("line.separator");
            error(errorMessage);
        }
        for (int i = 0; i < indexArray.length; i++) {
            // Each index expression is read as a long and cast to int, and the cast keeps only the
            // low 32 bits; 4294967297 becomes 1. Negative values pass through unchanged and are
            // left to the array unit's bounds.
            indexArray[i] = (int)inputUnit[i].getIntegerValue();
        }
    }

    /**
     * Builds the index part of the message from the current contents of indexArray, which the
     * latest setIndexArray call filled; indices 3 and 7 give "[3][7]".
     */
    private void arrayAccessError() {
        String index = "";
        for (int i = 0; i < indexArray.length; i++) {
            index += "[" + indexArray[i] + "]";
        }
        if (ScriptProcessor.locale.isJapanese()) {
            // The array name comes from the unit in the last slot, and the message language
            // follows ScriptProcessor.locale, like the dimension check above.
            errorMessage =
                "配列「 " +
                    inputUnit[inputUnit.length - 1].getName() +
                    " 」のインデックスが、確保領域外を参照しました: " +
                    index;
        } else {
            errorMessage =
                "The indices point to out of range of the array \"" +
                    inputUnit[inputUnit.length - 1].getName() +
                    "\": " +
                    index;
        }
        error(errorMessage);
    }

    boolean errorOuted = false;

    @Override
    public void setDecimalValue(double value) {
        // Each setter follows the same order: evaluate the indices, set them on the array unit,
        // then store the value through it. Without the setIndex step the array unit would write at
        // whatever position an earlier access left behind.
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setDecimalValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void setIntegerValue(long value) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIntegerValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void setBigDecimalValue(String value) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            // The String overload goes to the array unit unconverted, so parsing the text is left
            // to the element's own setter.
            inputUnit[inputUnit.length - 1].setBigDecimalValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void setBigDecimalValue(BigDecimal value) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setBigDecimalValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void setBigIntegerValue(String value) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setBigIntegerValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void setBigIntegerValue(BigInteger value) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setBigIntegerValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void setBooleanValue(boolean value) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setBooleanValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void setStringValue(String value) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setStringValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void setStructValue(ProcessUnit structValue) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            // The struct passed in is handed on through the array unit, so the element at the
            // computed indices receives it.
            inputUnit[inputUnit.length - 1].setStructValue(structValue);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void setComplexValue(double[] value) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setComplexValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void setComplexValue(double value) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setComplexValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void setComplexValue(String value) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setComplexValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    public void setComplexValue(long value) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setComplexValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void setBigComplexValue(BigDecimal[] value) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setBigComplexValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void setBigComplexValue(BigDecimal value) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setBigComplexValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public void setBigComplexValue(String value) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setBigComplexValue(value);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public long getIntegerValue() {
        // In the getters, operateArray runs before setIndex and setIndexedValue, so the array unit
        // is prepared and then loads the chosen element before it is read. The setters skip
        // operateArray.
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
        // This read is outside the try, so it also runs after an out-of-range index has been
        // reported. It returns whatever the array unit holds at that moment.
        return inputUnit[inputUnit.length - 1].getIntegerValue();
    }

    @Override
    public double getDecimalValue() {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
        return inputUnit[inputUnit.length - 1].getDecimalValue();
    }

    @Override
    public double[] getComplexValue() {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
        return inputUnit[inputUnit.length - 1].getComplexValue();
    }

    @Override
    public BigInteger getBigIntegerValue() {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
        return inputUnit[inputUnit.length - 1].getBigIntegerValue();
    }

    @Override
    public BigDecimal getBigDecimalValue() {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }

        // As in the other getters, the value is taken from the array unit after the element has
        // been loaded into it.
        return inputUnit[inputUnit.length - 1].getBigDecimalValue();
    }

    @Override
    public BigDecimal[] getBigComplexValue() {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }

        return inputUnit[inputUnit.length - 1].getBigComplexValue();
    }

    @Override
    public String getStringValue() {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
        return inputUnit[inputUnit.length - 1].getStringValue();
    }

    @Override
    public boolean getBooleanValue() {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
        return inputUnit[inputUnit.length - 1].getBooleanValue();
    }

    @Override
    public ProcessUnit getStructValue() {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
        return inputUnit[inputUnit.length - 1].getStructValue();
    }

    @Override
    public ProcessStruct getStruct() {
        // No indices are evaluated here: the struct comes straight from the array unit, so every
        // element of the array reports the same struct.
        return inputUnit[inputUnit.length - 1].getStruct();
    }

    @Override
    public ProcessUnit[] getMemberVariable() {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
            // The member variables are those of the element just loaded. If the index is out of
            // range the method reports the error and returns null, so callers must allow for null.
            return inputUnit[inputUnit.length - 1].getMemberVariable();
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
            return null;
        }
    }

    @Override
    public boolean isMemberInitialized() {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
            // On an out-of-range index this gives false rather than a value from some other
            // element.
            return inputUnit[inputUnit.length - 1].isMemberInitialized();
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
            return false;
        }
    }

    @Override
    public void initialize() {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
            // Initialization is applied to the array unit after it has loaded the chosen element,
            // so only that element is meant to be affected.
            inputUnit[inputUnit.length - 1].initialize();
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public boolean isDefaulted() {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
            // Like isMemberInitialized, an out-of-range index gives false after the error has been
            // reported.
            return inputUnit[inputUnit.length - 1].isDefaulted();
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
            return false;
        }
    }

    @Override
    public void setDefaulted(boolean flag) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
            // The flag is written through the array unit once the element at the current indices
            // is loaded.
            inputUnit[inputUnit.length - 1].setDefaulted(flag);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
        }
    }

    @Override
    public boolean equalsMember(ProcessUnit unit) {
        try {
            setIndexArray();
            inputUnit[inputUnit.length - 1].operateArray();
            inputUnit[inputUnit.length - 1].setIndex(indexArray);
            inputUnit[inputUnit.length - 1].setIndexedValue();
            // The comparison runs against the element loaded at the evaluated indices, and an
            // out-of-range index gives false.
            return inputUnit[inputUnit.length - 1].equalsMember(unit);
        } catch (ArrayIndexOutOfBoundsException e) {
            // インデクスの値が、確保率域外という実行時エラー
            arrayAccessError();
            return false;
        }
    }

    @Override
    public String getFormula() {
        // Rebuilds the source text from the array name and each index unit's own formula. With
        // array a and index formulas i and j+1 it gives "a[i][j+1]". No index is evaluated, so
        // this is safe to call for display.
        String ret = "" + inputUnit[inputUnit.length - 1].getName();
        for (int i = 0, length = inputUnit.length; i < length - 1; i++) {
            ret += "[" + inputUnit[i].getFormula() + "]";
        }
        return ret;
    }

    @Override
    public String getFormula(int rank) {
        String ret = "" + inputUnit[inputUnit.length - 1].getName();
        for (int i = 0, length = inputUnit.length; i < length - 1; i++) {
            ret +=
                "[" + inputUnit[i].getFormula(Math.max(rank, this.rank + 1)) + "]";
        }
        return ret;
    }

}
