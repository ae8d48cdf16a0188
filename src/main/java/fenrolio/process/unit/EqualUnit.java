/*
 * Evaluates an equality test over two or more input units of an expression tree and produces a
 * boolean result. The constructor fixes a common input type with setBestInputType and copies the
 * shape of the first array-typed input. operateArray refreshes that shape and then recurses into
 * the inputs. process dispatches on the array flag and the input type to a per-type routine; most
 * routines compare each neighbouring pair of inputs and stop at the first mismatch. Array routines
 * first push this unit's current index into each compared input so that the comparison happens
 * element by element, and getFormula renders the chain joined by ==.
 */
package fenrolio.process.unit;

import java.math.BigDecimal;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

public class EqualUnit extends ProcessUnit {
	
	/**
	 * When true, process skips type dispatch entirely and runs nullArrayProcess; it starts false.
	 */
	private boolean arrayNullProcess = false;
	
	public EqualUnit(ProcessUnit[] inputUnit , ProcessEngine processEngine){
		this.processEngine = processEngine;
		this.inputUnit = inputUnit;
		nodeType = FUNCTION_TYPE;
		// 入力ノードの値型から入力型を決める
		setBestInputType();
		// The result is boolean whatever the inputs are; the input type chosen above is what
		// selects the comparison routine in process.
		setValueType(BOOLEAN_TYPE);
		
		// 配列型の入力があれば、その次元・長さ・容量を引き継ぐ
		arrayType = false;
		boolean includingNull = false; // メンバーにnullを含むか否か
		for(int cnt = 0 ; cnt < inputUnit.length ; cnt++){
			if(inputUnit[cnt].getValueType() == NULL_INTEGER_TYPE){
				includingNull = true;
			}
		}
		
		// Because of the break, only the first array-typed input supplies dimension, length and
		// capacity. If no input is array-typed, arrayType stays false and those fields are left as
		// they were.
		for(int cnt = 0 ; cnt < inputUnit.length; cnt++){
			if(inputUnit[cnt].isArrayType()){
				arrayType = true;
				dimension = inputUnit[cnt].getDimension();
				length = inputUnit[cnt].getLength();
				capacity = inputUnit[cnt].getCapacity();
				break;
			}
		}
	}
	
	/**
	 * inputUnitのうち最初の配列型ユニットの長さを返す
	 * 
	 */
	public int[] getLength(){
		// Besides returning the lengths, this stores them in the length field; with no array-typed
		// input it returns null and leaves length unchanged.
		for(int cnt = 0 ; cnt < inputUnit.length ; cnt++){
			if(inputUnit[cnt].isArrayType()){
				length = inputUnit[cnt].getLength();
				return length;
			}
		}
		return null;
	}

	/**
	 * Capacity is the product of the per-dimension lengths, e.g. length {3, 4} gives dimension 2
	 * and capacity 12.
	 */
	public void reloadLength(){
	    // This must only run when some input is array-typed, since getLength would otherwise
	    // return null and length.length would throw.
	    length = getLength();
	    dimension = length.length;
	    // Starting at 1 makes an empty length array give capacity 1, while any zero-length
	    // dimension gives capacity 0.
	    capacity = 1;
	    for(int cnt = 0 ; cnt < dimension ; cnt++){
	    	capacity *= length[cnt];
	    }
	}
	
	public void operateArray(){
		// reloadLength runs before the inputs' own operateArray calls, so it reads their lengths
		// before they refresh themselves.
		if(arrayType){
			reloadLength();
		}
		for(int cnt = 0 ; cnt < inputUnit.length ; cnt++){
			inputUnit[cnt].operateArray();
		}
	}
	
	public void process(){
		// This flag is checked before arrayType, so it takes priority over every typed routine,
		// array or scalar.
		if(this.arrayNullProcess){
			nullArrayProcess();
			return;
		}else if(arrayType){
			if(getInputType() == BOOLEAN_TYPE){
				booleanArrayProcess();
				return;
			}else if(getInputType() == INTEGER_TYPE){
				integerArrayProcess();
				return;
			}else if(getInputType() == DECIMAL_TYPE){
				decimalArrayProcess();
				return;
			}else if(getInputType() == COMPLEX_TYPE){
				complexArrayProcess();
				return;
			}else if(getInputType() == BIGINTEGER_TYPE){
				bigIntegerArrayProcess();
				return;
			}else if(getInputType() == BIGDECIMAL_TYPE){
				bigDecimalArrayProcess();
				return;
			}else if(getInputType() == BIGCOMPLEX_TYPE){
				bigComplexArrayProcess();
				return;
			}else if(getInputType() == STRING_TYPE){
				stringArrayProcess();
				return;
			}else if(getInputType() == STRUCT_TYPE){
				structArrayProcess();
				return;
			}else if(getInputType() == Integer.MAX_VALUE){
				unknownArrayProcess();
				return;
			}else{
				// Any other type appends a localized message and a blank line to errorMessage,
				// then reports the accumulated text through error without setting booleanValue.
				if(ScriptProcessor.locale.isJapanese()){
					errorMessage += "比較演算を行えない型で、比較演算を行おうとしています。" + System.getProperty("line.separator");
				}else{
					errorMessage += "Cannot perform comparison operation on unsupported data types." + System.getProperty("line.separator");
				}
				errorMessage += System.getProperty("line.separator");
				error(errorMessage);
				return;
			}
		}else{
			// Scalar routines read each input's current value directly; no index is pushed into
			// the inputs.
			if(getInputType() == BOOLEAN_TYPE){
				booleanProcess();
				return;
			}else if(getInputType() == INTEGER_TYPE){
				integerProcess();
				return;
			}else if(getInputType() == DECIMAL_TYPE){
				decimalProcess();
				return;
			}else if(getInputType() == COMPLEX_TYPE){
				complexProcess();
				return;
			}else if(getInputType() == BIGINTEGER_TYPE){
				bigIntegerProcess();
				return;
			}else if(getInputType() == BIGDECIMAL_TYPE){
				bigDecimalProcess();
				return;
			}else if(getInputType() == BIGCOMPLEX_TYPE){
				bigComplexProcess();
				return;
			}else if(getInputType() == STRING_TYPE){
				stringProcess();
				return;
			}else if(getInputType() == STRUCT_TYPE){
				structProcess();
				return;
			}else if(getInputType() == Integer.MAX_VALUE){
				unknownProcess();
				return;
			}else{
				if(ScriptProcessor.locale.isJapanese()){
					errorMessage += "比較演算を行えない型で、比較演算を行おうとしています。" + System.getProperty("line.separator");
				}else{
					errorMessage += "Cannot perform comparison operation on unsupported data types." + System.getProperty("line.separator");
				}
				errorMessage += System.getProperty("line.separator");
				error(errorMessage);
				return;
			}
		}
	}

	private void unknownProcess(){
		if(ScriptProcessor.locale.isJapanese()){
			errorMessage += "（内部エラー）何らかの原因により、比較演算ユニット入力値の変数型が未設定の状態です。" + System.getProperty("line.separator");
		}else{
			errorMessage +=  "(Internal Error) The comparison operation unit is uninitialized." + System.getProperty("line.separator");
		}
		errorMessage += System.getProperty("line.separator");
		error(errorMessage);
		return;
	}
	private void unknownArrayProcess(){
		if(ScriptProcessor.locale.isJapanese()){
			errorMessage += "（内部エラー）何らかの原因により、比較演算ユニット入力値の変数型が未設定の状態です。" + System.getProperty("line.separator");
		}else{
			errorMessage +=  "(Internal Error) The comparison operation unit is uninitialized." + System.getProperty("line.separator");
		}
		errorMessage += System.getProperty("line.separator");
		error(errorMessage);
		return;
	}
	
	/**
	 * 配列の対比をするときに、一方の値が配列で、そのサイズがnullのときに実行する。配列がnullですべて成立とする。
	 */
	public void nullArrayProcess(){
		// The result starts true and becomes false as soon as a visited array-typed input reports
		// that its array is not null; non-array inputs do not affect it.
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			if(inputUnit[cnt].isArrayType()){
				if(!inputUnit[cnt].isArrayNull()){
					booleanValue = false;
				}
			}
		}
	}
	
	private void booleanArrayProcess(){
		booleanValue = true;
		// Pairs are compared at this unit's index. For inputs a, b, c it checks a against b and
		// then b against c, so b receives setIndexedValue twice with the same index. With a single
		// input the loop does not run and the result stays true.
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			inputUnit[cnt].index = this.index;
			inputUnit[cnt].setIndexedValue();
			inputUnit[cnt+1].index = this.index;
			inputUnit[cnt+1].setIndexedValue();
			if(inputUnit[cnt].getBooleanValue() != inputUnit[cnt+1].getBooleanValue()){
				booleanValue = false;
				break;
			}
		}
	}

	private void integerArrayProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			inputUnit[cnt].index = this.index;
			inputUnit[cnt].setIndexedValue();
			inputUnit[cnt+1].index = this.index;
			inputUnit[cnt+1].setIndexedValue();
			if(inputUnit[cnt].getIntegerValue() != inputUnit[cnt+1].getIntegerValue()){
				booleanValue = false;
				break;
			}
		}
	}

	private void decimalArrayProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			inputUnit[cnt].index = this.index;
			inputUnit[cnt].setIndexedValue();
			inputUnit[cnt+1].index = this.index;
			inputUnit[cnt+1].setIndexedValue();
			// This uses primitive double inequality, so 0.0 and -0.0 compare equal, and a NaN
			// element never equals anything, which makes the result false.
			if(inputUnit[cnt].getDecimalValue() != inputUnit[cnt+1].getDecimalValue()){
				booleanValue = false;
				break;
			}
		}
	}

	private void complexArrayProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			inputUnit[cnt].index = this.index;
			inputUnit[cnt].setIndexedValue();
			inputUnit[cnt+1].index = this.index;
			inputUnit[cnt+1].setIndexedValue();
			double[] c1 = inputUnit[cnt].getComplexValue();
			double[] c2 = inputUnit[cnt+1].getComplexValue();
			// Element 0 and element 1 of each array are compared separately, and both must match
			// for the pair to count as equal.
			if(c1[0] != c2[0] || c1[1] != c2[1]){
				booleanValue = false;
				break;
			}
		}
	}

	private void bigIntegerArrayProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			inputUnit[cnt].index = this.index;
			inputUnit[cnt].setIndexedValue();
			inputUnit[cnt+1].index = this.index;
			inputUnit[cnt+1].setIndexedValue();
			// compareTo compares numeric value, so the test depends only on the values and not on
			// object identity.
			if(inputUnit[cnt].getBigIntegerValue().compareTo(inputUnit[cnt+1].getBigIntegerValue()) != 0){
				booleanValue = false;
				break;
			}
		}
	}

	private void bigDecimalArrayProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			inputUnit[cnt].index = this.index;
			inputUnit[cnt].setIndexedValue();
			inputUnit[cnt+1].index = this.index;
			inputUnit[cnt+1].setIndexedValue();
			// compareTo ignores scale, so 1.0 and 1.00 count as equal here, whereas
			// BigDecimal.equals would treat them as different.
			if(inputUnit[cnt].getBigDecimalValue().compareTo(inputUnit[cnt+1].getBigDecimalValue()) != 0){
				booleanValue = false;
				break;
			}
		}
	}

	private void bigComplexArrayProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			inputUnit[cnt].index = this.index;
			inputUnit[cnt].setIndexedValue();
			inputUnit[cnt+1].index = this.index;
			inputUnit[cnt+1].setIndexedValue();
			BigDecimal[] c1 = inputUnit[cnt].getBigComplexValue();
			BigDecimal[] c2 = inputUnit[cnt+1].getBigComplexValue();
			// Each part is compared with compareTo, so parts that differ only in scale still
			// match.
			if(c1[0].compareTo(c2[0]) != 0 || c1[1].compareTo(c2[1]) != 0){
				booleanValue = false;
				break;
			}
		}
	}

	private void stringArrayProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			inputUnit[cnt].index = this.index;
			inputUnit[cnt].setIndexedValue();
			inputUnit[cnt+1].index = this.index;
			inputUnit[cnt+1].setIndexedValue();
			// nullのケアもしておく。双方がnullなら成立する。
			String s1 = inputUnit[cnt].getStringValue();
			String s2 = inputUnit[cnt+1].getStringValue();
			// Two nulls match and the empty branch moves on to the next pair; exactly one null is
			// a mismatch; otherwise String.equals decides, which is case-sensitive.
			if(s1 == null && s2 == null){
				
			}
			else if(!((s1 == null) || (s2 == null))){
				if(!s1.equals(s2)){
					booleanValue = false;
					break;
				}
			}else{
				booleanValue = false;
				break;
			}
		}
	}
	
	private void structArrayProcess(){
		booleanValue = true;
		// Only inputs 0 and 1 are examined, however many inputs there are.
		int type0 = inputUnit[0].getValueType();
		int type1 = inputUnit[1].getValueType();
		// When either side has the null type, only one side gets the index: input 0 if it is
		// array-typed, otherwise input 1. The result is false when either side holds a struct
		// value whose member list is non-null, and true otherwise.
		if(type0 == NULL_INTEGER_TYPE || type1 == NULL_INTEGER_TYPE){
			if(inputUnit[0].isArrayType()){
				inputUnit[0].index = index;
				inputUnit[0].setIndexedValue();
			}else{
				inputUnit[1].index = index;
				inputUnit[1].setIndexedValue();
			}
			// nullとの比較: メンバーを持つ構造体があればFALSEにする
			if(inputUnit[0].getStructValue() != null && inputUnit[0].getStructValue().getMemberVariable() != null
				|| inputUnit[1].getStructValue() != null && inputUnit[1].getStructValue().getMemberVariable() != null){
				setBooleanValue(false);
			}
			else{
				setBooleanValue(true);
			}
		}
		else if(type0 == STRUCT_TYPE && type1 == STRUCT_TYPE
			 && inputUnit[0].getStruct() == inputUnit[1].getStruct()){

			// インデックスの値を設定してから比較する
			inputUnit[0].index = index;
			// This branch needs both getStruct results to be the same object under ==; differing
			// objects fall through to the error branch.
			inputUnit[0].setIndexedValue();
			inputUnit[1].index = index;
			inputUnit[1].setIndexedValue();
			
			// The null checks are taken after indexing, so they describe the current element
			// rather than the whole array.
			boolean nullCheck0 = StructUnit.isNullInputtedStructUnit(inputUnit[0]);
			boolean nullCheck1 = StructUnit.isNullInputtedStructUnit(inputUnit[1]);
			// nullなら ALL_TRUE
			if(nullCheck0 && nullCheck1){
				setBooleanValue(true);
			}
			else if(nullCheck0 != true && nullCheck1 != true){
				// 通常の判定
				setBooleanValue(inputUnit[0].equalsMember(inputUnit[1]));
			}
			else{
				// どちらかがnullなら ALL_FALSE
				setBooleanValue(false);
			}
		}
		else{
			// This reports the error without touching booleanValue, which therefore keeps the true
			// set at the start of the method.
			if(ScriptProcessor.locale.isJapanese()){
				error("比較演算を行えない型で、比較演算を行おうとしています。");
			}else{
				error("Cannot perform comparison operation on unsupported data types.");
			}
		}
	}
	
	private void booleanProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			// This is the same adjacent-pair chain as the array form, reading current values with
			// no index.
			if(inputUnit[cnt].getBooleanValue() != inputUnit[cnt+1].getBooleanValue()){
				booleanValue = false;
				break;
			}
		}
	}
	
	private void integerProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			if(inputUnit[cnt].getIntegerValue() != inputUnit[cnt+1].getIntegerValue()){
				booleanValue = false;
				break;
			}
		}
	}

	private void decimalProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			// As in the array form, this is primitive double inequality, so NaN never matches and
			// signed zeros do match.
			if(inputUnit[cnt].getDecimalValue() != inputUnit[cnt+1].getDecimalValue()){
				booleanValue = false;
				break;
			}
		}
	}

	private void complexProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			double[] c1 = inputUnit[cnt].getComplexValue();
			double[] c2 = inputUnit[cnt+1].getComplexValue();
			if(c1[0] != c2[0] || c1[1] != c2[1]){
				booleanValue = false;
				break;
			}
		}
	}

	private void bigIntegerProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			if(inputUnit[cnt].getBigIntegerValue().compareTo(inputUnit[cnt+1].getBigIntegerValue()) != 0){
				booleanValue = false;
				break;
			}
		}
	}

	private void bigDecimalProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			if(inputUnit[cnt].getBigDecimalValue().compareTo(inputUnit[cnt+1].getBigDecimalValue()) != 0){
				booleanValue = false;
				break;
			}
		}
	}

	private void bigComplexProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			BigDecimal[] c1 = inputUnit[cnt].getBigComplexValue();
			BigDecimal[] c2 = inputUnit[cnt+1].getBigComplexValue();
			if(c1[0].compareTo(c2[0]) != 0 || c1[1].compareTo(c2[1]) != 0){
				booleanValue = false;
				break;
			}
		}
	}
	private void stringProcess(){
		booleanValue = true;
		for(int cnt = 0 ; cnt < this.inputUnit.length - 1 ; cnt++){
			// nullのケアもしておく。双方がnullなら成立する。
			String s1 = inputUnit[cnt].getStringValue();
			String s2 = inputUnit[cnt+1].getStringValue();
			// Null handling matches stringArrayProcess: both null continues, exactly one null
			// fails, otherwise String.equals decides.
			if(s1 == null && s2 == null){
				
			}
			else if(!((s1 == null) || (s2 == null))){
				if(!s1.equals(s2)){
					booleanValue = false;
					break;
				}
			}else{
				booleanValue = false;
				break;
			}
		}
	}
	
	private void structProcess(){
		booleanValue = true;
		int type0 = inputUnit[0].getValueType();
		int type1 = inputUnit[1].getValueType();
		// Unlike the array form, each side's struct value is checked only when the opposite side
		// is the null type. For example, input 1 null-typed and input 0 with a null member list
		// gives true; input 0 with members present gives false.
		if(type0 == NULL_INTEGER_TYPE || type1 == NULL_INTEGER_TYPE){
			// nullとの比較: 相手の構造体にメンバーがなければ成立
			if(type1 == NULL_INTEGER_TYPE
				&& (inputUnit[0].getStructValue() == null || inputUnit[0].getStructValue().getMemberVariable() == null)){
				setBooleanValue(true);
			}else if(type0 == NULL_INTEGER_TYPE
				&& (inputUnit[1].getStructValue() == null || inputUnit[1].getStructValue().getMemberVariable() == null)){
				setBooleanValue(true);
			}else{
				setBooleanValue(false);
			}
		}
		else if(type0 == STRUCT_TYPE && type1 == STRUCT_TYPE
			 && inputUnit[0].getStruct() == inputUnit[1].getStruct()){

			// 構造体変数の比較を行う
			boolean nullCheck0 = StructUnit.isNullInputtedStructUnit(inputUnit[0]);
			// Here the null checks see the inputs' current values, since no index is pushed first.
			boolean nullCheck1 = StructUnit.isNullInputtedStructUnit(inputUnit[1]);
			// nullなら ALL_TRUE
			if(nullCheck0 && nullCheck1){
				setBooleanValue(true);
			}
			else if(nullCheck0 != true && nullCheck1 != true){
				// 通常の判定
				setBooleanValue(inputUnit[0].equalsMember(inputUnit[1]));
			}
			else{
				// どちらかがnullなら ALL_FALSE
				setBooleanValue(false);
			}
		}
		else{
			// As in the array form, this error leaves booleanValue at true.
			if(ScriptProcessor.locale.isJapanese()){
				error("比較演算を行えない型で、比較演算を行おうとしています。");
			}else{
				error("Cannot perform comparison operation on unsupported data types.");
			}
		}
	}

	public String getFormula(){
		// This passes Integer.MAX_VALUE as the rank, so the expanded formula is built unless this
		// unit's own rank equals that value.
		return getFormula(Integer.MAX_VALUE);
	}
	public String getFormula(int rank){
		// At a matching rank the unit collapses to its value string. One rank deeper, the operands
		// are bracketed together with the result; for example, operands a and b with value true
		// render as [ a==b = true ].
		if(getRank() == rank){
			return getStringValue();
		}else{
			String ret = "";
			if(rank == getRank() + 1){
				ret += "[ ";
			}
			for(int cnt = 0 ; cnt < inputUnit.length ; cnt++){
				ret += inputUnit[cnt].getFormula(rank);
				if(cnt < inputUnit.length - 1){
					ret += "==";
				}
			}
			if(rank == getRank() + 1){
				ret += " = " + getStringValue() + " ]";
			}
			// With a single input, the text built above is discarded and only this unit's value
			// string is returned.
			if(inputUnit.length == 1){
				ret = getStringValue();
			}
			return ret;
		}
	}
	
}
