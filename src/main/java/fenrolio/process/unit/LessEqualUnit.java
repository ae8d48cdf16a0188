/*
 * Evaluates a chained less-than-or-equal test over any number of operand units and stores the
 * boolean result in booleanValue. The constructor fixes the comparison type from the operands with
 * setBestInputType. If any operand is an array, it also copies the shape of the first array
 * operand. process() dispatches on that type and on array mode to one private routine, which walks
 * adjacent operand pairs and stops at the first pair whose left side is greater. operateArray()
 * refreshes the shape and recurses into the operands, and getFormula renders the chain for
 * display.
 */
package fenrolio.process.unit;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

public class LessEqualUnit extends ProcessUnit {

	//********************************************************
	// Constructor
	//********************************************************

	public LessEqualUnit(ProcessUnit[] inputUnit,
			ProcessEngine processEngine) {

		this.processEngine = processEngine;

		// The operand array is stored by reference, not copied, and its order is the order of the
		// chain: inputUnit {a, b, c} means a <= b <= c.
		this.inputUnit = inputUnit;

		// set node type (comparison node)
		nodeType = FUNCTION_TYPE;

		// set up input type from the operands' value types
		setBestInputType();

		// set up value type (boolean)
		setValueType(BOOLEAN_TYPE);

		// check arrayType of inputUnit

		// set up arrayType
		this.arrayType = false;
		// Only the first array operand found supplies dimension, length and capacity, because the
		// break ends the scan there. With no array operand, arrayType stays false and the shape
		// fields are left as they were.
		for(int i=0;i<this.inputUnit.length;i++) {
			if(this.inputUnit[i].isArrayType()) {
				arrayType = true;
				dimension = this.inputUnit[i].getDimension();
				length = this.inputUnit[i].getLength();
				capacity = this.inputUnit[i].getCapacity();
				break;
			}
		}

	}

	//********************************************************
	// Public Method
	//********************************************************

	/**
	 * Get array of lengths at each dimension of the inputUnit.
	 * @return array of lengths at each dimension of the inputUnit; If the inputUnit is not a array node, the return value is null.
	 */
	@Override
	public int[] getLength() {
		// Length is re-read from the first array operand on every call and cached in the length
		// field. When no operand is an array this returns null, so reloadLength needs at least one
		// array operand, since it dereferences the result.
		for(int i=0;i<inputUnit.length;i++) {
			if(inputUnit[i].isArrayType()) {
				this.length = inputUnit[i].getLength();
				return length;
			}
		}
		return null;
	}

	/**
	 * Reload Length from inputUnit
	 */
	public void reloadLength() {
		this.length = this.getLength();
		// Dimension and capacity are derived from the fresh lengths. For lengths {2, 3, 4},
		// dimension becomes 3 and capacity 1*2*3*4 = 24. Capacity starts at 1, so an empty lengths
		// array gives capacity 1.
		this.dimension = this.length.length;
		this.capacity = 1;
		for(int i=0;i<dimension;i++)
			this.capacity *= this.length[i];
	}

	/**
	 * Operate array value of content units.
	 */
	@Override
	public void operateArray() {

		// if this unit is array node, reload length infomation.
		if(arrayType)
			this.reloadLength();

		// operate each content unit
		for(int i=0;i<inputUnit.length;i++) {
			// Every operand, array or not, is told to update its own array state, and this happens
			// after this unit's own shape has been reloaded from them.
			inputUnit[i].operateArray();
		}
	}

	/**
	 * Process Method
	 */
	@Override
	public void process() {

		// if array mode
		if(arrayType) {

			// if boolean operation
			if(getInputType() == BOOLEAN_TYPE) {
				booleanArrayProcess();
			}
			// numerical operation
			else if(getInputType() == INTEGER_TYPE) {
				integerArrayProcess();
			}
			else if(getInputType() == DECIMAL_TYPE) {
				decimalArrayProcess();
			}
			else if(getInputType() == BIGINTEGER_TYPE) {
				bigIntegerArrayProcess();
			}
			else if(getInputType() == BIGDECIMAL_TYPE) {
				bigDecimalArrayProcess();
			}
			// string operation
			else if(getInputType() == STRING_TYPE) {
				stringArrayProcess();
			}
			// unknown type
			else if(getInputType() == Integer.MAX_VALUE) {
				// An input type of Integer.MAX_VALUE marks operand types that were never set and
				// gets its own message. Any other unmatched value falls to the final else.
				unknownArrayProcess();
			}
			// otherwise
			else {
				// The message is appended to any text already in errorMessage, in the current
				// locale's language, and followed by an extra blank line before being passed to
				// error(). booleanValue is not assigned on this path.
				if(ScriptProcessor.locale.isJapanese()) {
					errorMessage = errorMessage
							+ "（内部エラー）比較演算のオペランドの変数型が不明です。"
							+ System.getProperty("line.separator");
				}
				else {
					errorMessage = errorMessage
							+ "(Internal Error) Cannot detect data types of the operands of the comparison operation."
							+ System.getProperty("line.separator");
				}

				errorMessage = errorMessage + System.getProperty("line.separator");
				error(errorMessage);
			}

		}
		// normal mode( not array mode)
		else {

			// if boolean operation
			if(getInputType() == BOOLEAN_TYPE) {
				// Scalar mode runs the same chain tests but reads each operand's current value
				// directly, without pushing an index into it.
				booleanProcess();
			}
			// numerical operation
			else if(getInputType() == INTEGER_TYPE) {
				integerProcess();
			}
			else if(getInputType() == DECIMAL_TYPE) {
				decimalProcess();
			}
			else if(getInputType() == BIGINTEGER_TYPE) {
				bigIntegerProcess();
			}
			else if(getInputType() == BIGDECIMAL_TYPE) {
				bigDecimalProcess();
			}
			// string operation
			else if(getInputType() == STRING_TYPE) {
				stringProcess();
			}
			// unknown type
			else if(getInputType() == Integer.MAX_VALUE) {
				unknownProcess();
			}
			// otherwise
			else {
				if(ScriptProcessor.locale.isJapanese()) {
					errorMessage = errorMessage
							+ "（内部エラー）比較演算のオペランドの変数型が不明です。"
							+ System.getProperty("line.separator");
				}
				else {
					errorMessage = errorMessage
							+ "(Internal Error) Cannot detect data types of the operands of the comparison operation."
							+ System.getProperty("line.separator");
				}

				errorMessage = errorMessage + System.getProperty("line.separator");
				error(errorMessage);
			}
		}
	}

	//********************************************************
	// Private Method
	//********************************************************

	// Unknown Type Mode
	private void unknownProcess() {
		if(ScriptProcessor.locale.isJapanese()) {
			errorMessage = errorMessage
					+ "（内部エラー）比較演算のオペランドの変数型が未設定です。"
					+ System.getProperty("line.separator");
		}
		else {
			errorMessage = errorMessage
					+ "(Internal Error) Data types of the operands of the comparison operation are not set."
					+ System.getProperty("line.separator");
		}

		errorMessage = errorMessage + System.getProperty("line.separator");
		error(errorMessage);
	}

	// Unknown Type Mode
	private void unknownArrayProcess() {
		if(ScriptProcessor.locale.isJapanese()) {
			errorMessage = errorMessage
					+ "（内部エラー）比較演算のオペランドの変数型が未設定です。"
					+ System.getProperty("line.separator");
		}
		else {
			errorMessage = errorMessage
					+ "(Internal Error) Data types of the operands of the comparison operation are not set."
					+ System.getProperty("line.separator");
		}

		errorMessage = errorMessage + System.getProperty("line.separator");
		error(errorMessage);
	}

	// Boolean Type Mode (not comparable)
	private void booleanArrayProcess() {
		// Boolean operands have no ordering here, so this only reports an error, quoting this
		// unit's integerValue field in the message.
		if(ScriptProcessor.locale.isJapanese()) {
			errorMessage = errorMessage
					+ "bool型に対して、比較演算を実行する事はできません。"
					+ " ( \""
					+ integerValue
					+ "\" )"
					+ System.getProperty("line.separator");
		}
		else {
			errorMessage = errorMessage
					+ "Cannot perform comparison operations on bool type values."
					+ " ( \""
					+ integerValue
					+ "\" )"
					+ System.getProperty("line.separator");
		}

		errorMessage = errorMessage + System.getProperty("line.separator");
		error(errorMessage);
	}

	// Comparison Mode
	private void integerArrayProcess() {

		// The result starts true and turns false at the first adjacent pair where left > right, so
		// the chain holds only if every step holds. With fewer than two operands the loop never
		// runs and the result is true. Example at one index with elements 1, 3, 2: 1 <= 3 passes,
		// 3 > 2 fails, result false.
		booleanValue = true;
		for(int i=0;i<inputUnit.length-1;i++) {
			// Both operands of the pair receive this unit's index and call setIndexedValue before
			// their values are read. A middle operand is loaded twice, once as the right side and
			// once as the left.
			inputUnit[i].index = index;
			inputUnit[i].setIndexedValue();
			inputUnit[i+1].index = index;
			inputUnit[i+1].setIndexedValue();
			if(inputUnit[i].getIntegerValue() > inputUnit[i+1].getIntegerValue()) {
				booleanValue = false;
				break;
			}
		}
	}

	// Comparison Mode
	private void decimalArrayProcess() {

		booleanValue = true;
		for(int i=0;i<inputUnit.length-1;i++) {
			inputUnit[i].index = index;
			inputUnit[i].setIndexedValue();
			inputUnit[i+1].index = index;
			inputUnit[i+1].setIndexedValue();
			// Same chain rule on decimal values using the primitive > operator. Equal values pass,
			// so 1.5, 1.5 gives true.
			if(inputUnit[i].getDecimalValue() > inputUnit[i+1].getDecimalValue()) {
				booleanValue = false;
				break;
			}
		}
	}

	// Comparison Mode
	private void bigIntegerArrayProcess() {

		booleanValue = true;
		for(int i=0;i<inputUnit.length-1;i++) {
			inputUnit[i].index = index;
			inputUnit[i].setIndexedValue();
			inputUnit[i+1].index = index;
			inputUnit[i+1].setIndexedValue();
			// compareTo > 0 means the left value is strictly greater, so equal values such as 5
			// and 5 still pass.
			if(inputUnit[i].getBigIntegerValue().compareTo(inputUnit[i+1].getBigIntegerValue()) > 0) {
				booleanValue = false;
				break;
			}
		}
	}

	// Comparison Mode
	private void bigDecimalArrayProcess() {

		booleanValue = true;
		for(int i=0;i<inputUnit.length-1;i++) {
			inputUnit[i].index = index;
			inputUnit[i].setIndexedValue();
			inputUnit[i+1].index = index;
			inputUnit[i+1].setIndexedValue();
			if(inputUnit[i].getBigDecimalValue().compareTo(inputUnit[i+1].getBigDecimalValue()) > 0) {
				booleanValue = false;
				break;
			}
		}
	}

	// Comparison Mode (by string length)
	private void stringArrayProcess() {

		booleanValue = true;
		for(int i=0;i<inputUnit.length-1;i++) {
			inputUnit[i].index = index;
			inputUnit[i].setIndexedValue();
			inputUnit[i+1].index = index;
			inputUnit[i+1].setIndexedValue();
			// Strings are ordered by length only, not by their characters. "abc" <= "xy" is false
			// (3 > 2), while "zz" <= "aa" is true (2 <= 2).
			if(inputUnit[i].getStringValue().length() > inputUnit[i+1].getStringValue().length()) {
				booleanValue = false;
				break;
			}
		}

	}

	// Boolean Type Mode (not comparable)
	private void booleanProcess() {
		if(ScriptProcessor.locale.isJapanese()) {
			errorMessage = errorMessage
					+ "bool型に対して、比較演算を実行する事はできません。"
					+ " ( \""
					+ integerValue
					+ "\" )"
					+ System.getProperty("line.separator");
		}
		else {
			errorMessage = errorMessage
					+ "Cannot perform comparison operations on bool type values."
					+ " ( \""
					+ integerValue
					+ "\" )"
					+ System.getProperty("line.separator");
		}

		errorMessage = errorMessage + System.getProperty("line.separator");
		error(errorMessage);
	}

	// Comparison Mode
	private void integerProcess() {

		// Scalar form of the chain test. Example 2, 2, 5: both steps pass, so the result is true.
		booleanValue = true;
		for(int i=0;i<inputUnit.length-1;i++) {
			if(inputUnit[i].getIntegerValue() > inputUnit[i+1].getIntegerValue()) {
				booleanValue = false;
				break;
			}
		}

	}

	// Comparison Mode
	private void decimalProcess() {

		booleanValue = true;
		for(int i=0;i<inputUnit.length-1;i++) {
			if(inputUnit[i].getDecimalValue() > inputUnit[i+1].getDecimalValue()) {
				booleanValue = false;
				break;
			}
		}
	}

	// Comparison Mode
	private void bigIntegerProcess() {

		booleanValue = true;
		for(int i=0;i<inputUnit.length-1;i++) {
			if(inputUnit[i].getBigIntegerValue().compareTo(inputUnit[i+1].getBigIntegerValue()) > 0) {
				booleanValue = false;
				break;
			}
		}
	}

	// Comparison Mode
	private void bigDecimalProcess() {

		booleanValue = true;
		for(int i=0;i<inputUnit.length-1;i++) {
			// BigDecimal.compareTo ignores scale, so 2.00 and 2.0 compare equal and 2.00 <= 2.0 is
			// true.
			if(inputUnit[i].getBigDecimalValue().compareTo(inputUnit[i+1].getBigDecimalValue()) > 0) {
				booleanValue = false;
				break;
			}
		}
	}

	// Comparison Mode (by string length)
	private void stringProcess() {

		booleanValue = true;
		for(int i=0;i<inputUnit.length-1;i++) {
			if(inputUnit[i].getStringValue().length() > inputUnit[i+1].getStringValue().length()) {
				booleanValue = false;
				break;
			}
		}
	}

	//********************************************************
	// Display Methods
	//********************************************************

	/**
	 * Get Formula
	 * @return formula char
	 */
	@Override
	public String getFormula() {
		// Integer.MAX_VALUE is passed down as the level to this unit and, in turn, to every
		// operand's getFormula.
		return getFormula(Integer.MAX_VALUE);
	}

	/**
	 * Get Formula
	 * @param level : level of the node.
	 * @return formula char
	 */
	@Override
	public String getFormula(int level) {

		// 自分自身のレベルの場合、値のみを返す
		if(getRank() == level) {
			return getStringValue();
		}

		String formula = "";

		// At one level below this node's rank, the chain is wrapped in brackets with the result
		// appended. For two operands it reads "[ A<=B = V ]", where A and B are the operands'
		// formulas at that level and V is this unit's string value.
		if(level == (getRank() + 1)) {
			formula = formula + "[ ";
		}

		for(int i=0;i<inputUnit.length;i++) {

			formula = formula + inputUnit[i].getFormula(level);

			if(i < (inputUnit.length-1))
				formula = formula + "<=";

		}

		if(level == (getRank() + 1))
			formula = formula + " = " + getStringValue() + " ]";

		// A single operand has no comparison to show, so any text built above is replaced by this
		// unit's value alone.
		if(inputUnit.length == 1)
			formula = getStringValue();

		return formula;
	}

}
