/*
 * Stores one value of a script engine and acts as a node in a tree of such units linked through
 * inputUnit. Each representation has its own field: long, double, BigInteger, BigDecimal, String,
 * boolean, a double pair and a BigDecimal pair. valueType alone picks which field the typed
 * getters read and how they convert it, after process() runs when automaticProcess is set.
 * setBestInputType and setValueType derive types from the children's value types, and several
 * methods recurse down the same tree. Errors are appended to errorMessage and routed through
 * error(), which throws ProcessRuntimeException whenever a kernel is found.
 */
package fenrolio.process.unit;

import java.math.BigDecimal;
import java.math.BigInteger;

import fenrolio.process.ProcessCompatibilityException;
import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessRuntimeException;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.kernel.ProcessKernel;
import fenrolio.process.object.ProcessStruct;

public class ProcessUnit
{
	
	/**
	 * Kernel that error() reports through; when null, error() falls back to the engine's
	 * runningKernel, and throwRuntimeError reads the source file and line from it.
	 */
	public ProcessKernel kernel;
	/**
	 * Child units of this node. countOperator, setRank, getMaxRank and setProcessMode skip null
	 * entries, and disposeResource nulls each slot after disposing it.
	 */
	public ProcessUnit[] inputUnit;
	public ProcessEngine processEngine;
	
	public ProcessUnit inputUnit0;
	public ProcessUnit inputUnit1;
	public ProcessUnit inputUnit2;

	/**
	 * Accumulated error text; hasError treats null and empty alike as no error. Paths that append
	 * first turn null into an empty string, so messages from successive failures pile up, while
	 * throwError replaces the text outright.
	 */
	public String errorMessage=null;
	/**
	 * Never returns normally: error() throws by itself when a kernel is reachable, and otherwise a
	 * fresh ProcessRuntimeException is thrown here, so code after a throwError call does not run.
	 */
	public void throwError(String error){
		errorMessage=error;
		error(error);
		throw new ProcessRuntimeException();
	}

	/**
	 * Base defaults: a plain unit is never defaulted, never a null array and needs no
	 * initialization; setDefaulted ignores its argument.
	 */
	public boolean isDefaulted(){
		return false;
	}
	public void setDefaulted(boolean defaulted){
		
	}
	public boolean isArrayNull(){
		return false;
	}
	public void initialize(){
		
	}

	/**
	 * Both return dimension, which only setLength assigns in this class; it stays 0 on a unit
	 * whose length was never set.
	 */
	public int getArrayDimension(){
		return dimension;
	}
	public int getDimension(){
		return dimension;
	}
	/**
	 * target is a 1-based dimension number. For lengths {3,4}, target 1 gives 3 and target 2 gives
	 * 4; target 0 or 3 appends a localized message and reports it, and 0 comes back only when
	 * error() returns instead of throwing.
	 */
	public int getArrayLength(int target){
		if (1<=target && target<=dimension){
			return this.length[target-1];
		}else{
			if (errorMessage==null){
				errorMessage="";
			}
			if (ScriptProcessor.locale.isJapanese()){
				errorMessage+="";
				errorMessage+=dimension+"次元配列「"+name+"」に対して、"+target+"次元アクセスを行う事はできません。";
				errorMessage+=System.getProperty("line.separator");
			}else{
				errorMessage+="Cannot access to "+dimension+"-dimensional array "+"\""+name+"\""+" with "+target+"-dimensional indices.";
				errorMessage+=System.getProperty("line.separator");
			}
			// A second line separator leaves a blank line between this message and any that follow
			// in errorMessage.
			errorMessage+=System.getProperty("line.separator");
			error(errorMessage);
		}
		return 0;
	}

	public boolean isMemberInitialized(){
		return false;
	}

	public boolean isUniversalRank(){
		return false;
	}
	/**
	 * Product of the lengths, computed by setLength or setUniversalLength; it stays 0 until one of
	 * them runs.
	 */
	public int getCapacity(){
		return capacity;
	}

	/**
	 * A plain flag; within this class only isArrayType reads it.
	 */
	public void setArrayType(boolean arrayType){
		this.arrayType=arrayType;
	}
	public boolean isArrayType(){
		return arrayType;
	}
	public boolean arrayType=false;

	/**
	 * Storage hooks that do nothing at this level; copyLength(null) relies on free() to release an
	 * array.
	 */
	public void alloc(int[] length){
		
	}
	public void free(){
		
	}

	public void indexedFree(){
		
	}
	public void indexedAlloc(int[] length){
		
	}
	
	/**
	 * Counts binary-operator steps below this node and caches the count in operator. A node with n
	 * inputs adds n-1, then each non-null child adds its own count; value nodes count 0. Example:
	 * three value inputs give 2; two inputs where one has two value inputs give 1+1=2.
	 */
	public long countOperator(){
		if (nodeType==VALUE_TYPE){
			return operator=0;
		}
		if (this.inputUnit==null){
			return operator=0;
		}
		
		long countOperator=0;
		// An empty input array would give -1 here, so the count is clamped to 0 before the
		// children are added.
		countOperator+=this.inputUnit.length-1;
		if (countOperator<0){
			countOperator=0;
		}
		
		for(int i=0;i!=inputUnit.length;i++){
			if (this.inputUnit[i]!=null){
				countOperator+=this.inputUnit[i].countOperator();
			}
		}
		return operator=countOperator;
	}

	public int getAccessPermission(){
		return accessPermission;
	}

	public void setAccessPermission(int accessPermission){
		this.accessPermission=accessPermission;
	}
	/**
	 * Access levels as plain ints; new units start PUBLIC.
	 */
	public static final int PUBLIC=100;
	public static final int PRIVATE=200;
	public static final int PROTECTED=300;
	public int accessPermission=PUBLIC;


	/**
	 * Always refuses: the reference of a plain unit cannot be rebound, so this only appends a
	 * localized message naming the variable and reports it through error().
	 */
	public void setReference(ProcessUnit setTarget){
		if (errorMessage==null){
			errorMessage="";
		}
		if (ScriptProcessor.locale.isJapanese()){
			errorMessage+="変数「 "+name+" 」の参照は変更できません。";
			errorMessage+=System.getProperty("line.separator");
		}else{
			errorMessage+="Cannot change the reference to the variable "+"\""+name+"\"";
			errorMessage+=System.getProperty("line.separator");
		}
		errorMessage+=System.getProperty("line.separator");
		error(errorMessage);
	}

	/**
	 * A plain unit is its own reference.
	 */
	public ProcessUnit getReference(){
		return this;
	}

	/**
	 * Maps a script type name to a type constant. Aliases collapse: "double" gives DECIMAL_TYPE
	 * and "long" gives INTEGER_TYPE. null gives Integer.MAX_VALUE, the same number as
	 * UNKNOWN_TYPE.
	 */
	public int stringToValueType(String typeName, boolean noCheck){
		if (typeName==null) return Integer.MAX_VALUE;
		if (typeName.equals("float") || typeName.equals("double")){
			return ProcessUnit.DECIMAL_TYPE;
		}
		if (typeName.equals("int") || typeName.equals("long")){
			return ProcessUnit.INTEGER_TYPE;
		}
		if (typeName.equals("string")){
			return ProcessUnit.STRING_TYPE;
		}
		if (typeName.equals("varfloat")){
			return ProcessUnit.BIGDECIMAL_TYPE;
		}
		if (typeName.equals("varint")){
			return ProcessUnit.BIGINTEGER_TYPE;
		}
		if (typeName.equals("bool") || typeName.equals("boolean")){
			return ProcessUnit.BOOLEAN_TYPE;
		}
		if (typeName.equals("complex")){
			return ProcessUnit.COMPLEX_TYPE;
		}
		if (typeName.equals("varcomplex")){
			return ProcessUnit.BIGCOMPLEX_TYPE;
		}
		// With noCheck false, a name that is not built in must name a known struct, or
		// UNKNOWN_TYPE is returned. Any name that gets past this check returns STRUCT_TYPE.
		if (!noCheck){
			// This lookup needs processEngine to be set; it is reached only for names outside the
			// built-in list and with noCheck false.
			if (processEngine.getStructByType(typeName)==null){
				return Integer.MAX_VALUE;
			}
		}
		return ProcessUnit.STRUCT_TYPE;
	}

	/**
	 * Reverse of stringToValueType, giving one canonical name per constant, so aliases do not
	 * round-trip: "double" maps to DECIMAL_TYPE, which maps back to "float". STRUCT_TYPE gives the
	 * word "struct", not the struct's own name, and any other value, such as UNKNOWN_TYPE or
	 * VAR_TYPE, gives null.
	 */
	public String valueTypeToString(int valueType){
		if (valueType==DECIMAL_TYPE){
			return "float";
		}
		if (valueType==INTEGER_TYPE){
			return "int";
		}
		if (valueType==BIGDECIMAL_TYPE){
			return "varfloat";
		}
		if (valueType==BIGINTEGER_TYPE){
			return "varint";
		}
		if (valueType==BOOLEAN_TYPE){
			return "bool";
		}
		if (valueType==STRING_TYPE){
			return "string";
		}
		if (valueType==COMPLEX_TYPE){
			return "complex";
		}
		if (valueType==BIGCOMPLEX_TYPE){
			return "varcomplex";
		}
		if (valueType==STRUCT_TYPE){
			return "struct";
		}
		return null;
	}

	/**
	 * Static form needing no engine: the built-in names map exactly as in the instance overload,
	 * and any other name, struct names included, gives Integer.MAX_VALUE (UNKNOWN_TYPE).
	 */
	public static int stringToValueType(String typeName){
		if (typeName==null) return Integer.MAX_VALUE;
		if (typeName.equals("float") || typeName.equals("double")){
			return ProcessUnit.DECIMAL_TYPE;
		}
		if (typeName.equals("int") || typeName.equals("long")){
			return ProcessUnit.INTEGER_TYPE;
		}
		if (typeName.equals("string")){
			return ProcessUnit.STRING_TYPE;
		}
		if (typeName.equals("varfloat")){
			return ProcessUnit.BIGDECIMAL_TYPE;
		}
		if (typeName.equals("varint")){
			return ProcessUnit.BIGINTEGER_TYPE;
		}
		if (typeName.equals("bool") || typeName.equals("boolean")){
			return ProcessUnit.BOOLEAN_TYPE;
		}
		if (typeName.equals("complex")){
			return ProcessUnit.COMPLEX_TYPE;
		}
		if (typeName.equals("varcomplex")){
			return ProcessUnit.BIGCOMPLEX_TYPE;
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Refresh hook with no behaviour at this level, like downRefreshInformation and
	 * reloadInputUnit below.
	 */
	public void upRefreshInformation(){
		
	}

	public void downRefreshInformation(){
		
	}


	public void reloadInputUnit(){
		
	}
	
	public void setProcessKernel(ProcessKernel kernel){
		this.kernel=kernel;
	}
	
	/**
	 * Routes a message to the first available sink: this unit's kernel, else the engine's running
	 * kernel, else the engine, else standard error. Only the kernel path throws; the other two
	 * return, so callers follow error() with a default return value.
	 */
	public void error(String message){
		// a unit without a kernel (a variable) reports through the statement that is running
		ProcessKernel kernel=(this.kernel!=null || processEngine==null) ? this.kernel : processEngine.runningKernel;
		// With a kernel, the engine's errorWaitFor flag is raised before the kernel receives the
		// message, and the exception built beforehand is thrown afterwards.
		if (kernel!=null){
			processEngine.errorWaitFor=true;
			ProcessRuntimeException PRE=
				new ProcessRuntimeException();
			kernel.error(message);
			throw PRE;
		}else{
			// No engine at all: the message goes to standard error with a localized prefix and the
			// method returns normally.
			if (this.processEngine==null){
				if (ScriptProcessor.locale.isJapanese()){
					System.err.println("何らかの原因により、エンジンにエラー情報を渡せなかったため、標準エラー出力にエラーを出力します："+message);
				}else{
					System.err.println("Failed to pass the error information to the engine, so printing it to the standard-error ourput:"+message);
				}
			}else{
				// Engine present but no kernel reachable: the engine receives the message, and
				// this method itself throws nothing.
				processEngine.error(message);
			}
		}
	}
	
	/**
	 * Like throwError, but the thrown exception carries the source file and line taken from this
	 * unit's kernel, so kernel must be non-null; the flag is raised before error() so it is set
	 * even when error() throws first.
	 */
	void throwRuntimeError(String error){
		processEngine.errorWaitFor=true;
		error(error);
		ProcessRuntimeException PRE=
			new ProcessRuntimeException();
		PRE.sourceFile=kernel.getFileNameFromLineAddressCode();
		PRE.sourceLine=kernel.getLineCodeFromLineAddressCode();
		throw PRE;
	}
	
	/**
	 * Read and written only through the two accessors below within this class.
	 */
	public boolean processPermission=true;

	public boolean getProcessPermission(){
		return processPermission;
	}

	public void setProcessPermission(boolean permission){
		this.processPermission=permission;
	}

	public void setProcessEngine(ProcessEngine processEngine){
		this.processEngine=processEngine;
	}

	public ProcessEngine getProcessEngine(){
		return this.processEngine;
	}

	/**
	 * Passes the mode down to each non-null child; a plain unit stores nothing itself, so the call
	 * only matters where a descendant keeps the mode.
	 */
	public void setProcessMode(int mode){
		
		if (inputUnit!=null){
			for (int i=0;i!=inputUnit.length;i++){
				if (inputUnit[i]==null){
					continue;
				}
				inputUnit[i].setProcessMode(mode);
			}
		}
		
	}

	//multidimensional array
	public int[] length;

	public int[] getLength(){
		return length;
	}

	/**
	 * Takes a private copy of the lengths so later changes to the caller's array do not reshape
	 * this unit, then sets dimension, and capacity as the product, before formatArray. Example:
	 * {3,4} gives dimension 2 and capacity 12; {} gives dimension 0 and capacity 1; any zero
	 * length gives capacity 0. The product uses int arithmetic and wraps past Integer.MAX_VALUE. A
	 * null argument throws NullPointerException.
	 */
	public void setLength(int[] length){
		int[] nonSharedLength=new int[length.length];
		for (int i=0;i<length.length;i++){
			nonSharedLength[i]=length[i];
		}

		this.length=nonSharedLength;
		dimension=length.length;
		
		capacity=1;
		for (int i=0;i<this.length.length;i++){
			int targetLength=length[i];
			capacity*=targetLength;
		}
		formatArray(capacity);
	}

	/**
	 * Same as setLength except that a null length frees the array instead of throwing; the copy
	 * made here is copied again by setLength.
	 */
	public void copyLength(int[] length){
		if (length==null){
			free();
			return;
		}
		int[] nonSharedLength=new int[length.length];
		for (int i=0;i<length.length;i++){
			nonSharedLength[i]=length[i];
		}
		setLength(nonSharedLength);
	}

	/**
	 * Reshapes a unit whose length is already set. A one-dimensional unit takes the product of the
	 * new lengths as its single length, so {2,3} turns {5} into {6} with capacity 6. When
	 * dimension counts match, the new lengths replace the old through setLength; a one-dimensional
	 * unit given one length runs both branches to the same result. Other mismatches change
	 * nothing.
	 */
	public void setUniversalLength(int[] newLengths){
		if (length.length==1){
			int capacity=1;
			for (int i=0;i<newLengths.length;i++){
				capacity*=newLengths[i];
			}
			// This branch writes into the existing length array in place rather than copying it.
			length[0]=capacity;
			this.capacity=capacity;
			formatArray(capacity);
		}
		if (length.length==newLengths.length){
			int[] nonSharedLength=new int[newLengths.length];
			for (int i=0;i<newLengths.length;i++){
				nonSharedLength[i]=newLengths[i];
			}
			setLength(nonSharedLength);
		}
		
	}


	public void setIndex(int[] index){
		this.index=0;
		// Flattens a multi-dimensional index into one row-major offset, with the last index
		// varying fastest. For length {3,4} and index {1,2}: step i=1 adds 1*2, giving 2, and the
		// multiplier becomes 4; step i=0 adds 4*1, giving 6. The index array needs at least
		// dimension entries. An index outside its own dimension throws, so {0,4} cannot reach the
		// next row.
		for (int i=dimension-1,lengthIndex=1;0<=i;i--){
			if (index[i]<0 || length[i]<=index[i]){
				// The exception carries the offending index value, not its dimension number.
				throw new ArrayIndexOutOfBoundsException(index[i]);
			}
			this.index+=lengthIndex*index[i];
			lengthIndex*=length[i];
		}
	}

	/**
	 * Array hooks that do nothing here; the indexed accessors below call setIndexedValue after
	 * setting index.
	 */
	public void formatArray(int capacity){
	}
	
	public void loadArray(){
	};

	public void operateArray(){
	};

	public void setIndexedValue(){
		
	};

	/**
	 * Tears down the subtree depth-first, clearing each child slot, then drops this unit's string,
	 * id, name and error text. A null child throws NullPointerException inside the try and is
	 * skipped, and a NullPointerException raised inside a child's own disposal is swallowed the
	 * same way.
	 */
	public void disposeResource(){
		if (this.inputUnit!=null){
			for (int i=0;i!=inputUnit.length;i++){
				try{
					this.inputUnit[i].disposeResource();
					this.inputUnit[i]=null;
				}catch(NullPointerException npe){
				}
			}
		}
		stringValue=null;
		id=null;
		name=null;
		errorMessage=null;
	}
	
	/**
	 * Depth of this node as last set by setRank; 0 for a root.
	 */
	public int getRank(){
		return rank;
	}
	
	/**
	 * Largest rank in this subtree. After setRoot on a root with a child that has its own child,
	 * the ranks are 0, 1 and 2, and this returns 2 from the root.
	 */
	public int getMaxRank(){		
		int maxRank=getRank();
		if (inputUnit!=null){
			for (int i=0;i!=inputUnit.length;i++){
				if (this.inputUnit[i]!=null){
					int newRank=this.inputUnit[i].getMaxRank();
					if (maxRank<newRank){
						maxRank=newRank;
					}
				}
			}
		}
		return maxRank;
	}
	
	
	
	/**
	 * A null or empty message counts as no error, so a unit whose errorMessage was never set
	 * reports false.
	 */
	public boolean hasError(){
		try{
			if (errorMessage.length()!=0){
				return true;
			}else{
				return false;
			}
		}catch(NullPointerException exception){
		}
		return false;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
	
	/**
	 * Plain labels; name also appears in error messages, directly or through getErrorVariableName.
	 */
	public String id=null;
	public String name=null;
	
	public String getID(){
		return id;
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * isConst and the lockValue methods share the single valueLock flag, so setConst(true) and
	 * lockValue() have the same effect.
	 */
	public boolean isConst(){
		return this.valueLock;
	}
	
	public void setConst(boolean valueLock){
		this.valueLock=valueLock;
	}
	
	/**
	 * None of the value setters in this class check this flag.
	 */
	public boolean valueLock=false;
	public void lockValue(boolean status){
		this.valueLock=status;
	}
	public void lockValue(){
		this.valueLock=true;
	}
	public void unLockValue(){
		this.valueLock=false;
	}
	
	public boolean isLockValue(){
		return this.valueLock;
	}

	
	/**
	 * When set, the no-argument setValueType() refuses to derive a type and reports an error;
	 * setValueType(int) ignores it.
	 */
	public boolean typeLock=false;
	
	public void lockType(boolean status){
		this.typeLock=status;
	}
	public void lockType(){
		this.typeLock=true;
	}
	
	public boolean equalsMember(ProcessUnit unit){
		return false;
	}
	
	/**
	 * Makes this node rank 0, and setRank numbers each descendant by depth.
	 */
	public void setRoot(){
		setRank(0);
	}
	
	public int rank=0;
	/**
	 * Each non-null child gets the parent's rank plus one, recursively, so a chain root, child,
	 * grandchild ends with ranks 0, 1 and 2.
	 */
	public void setRank(int rank){
		this.rank=rank;
		if (inputUnit!=null){
			for (int i=0;i!=inputUnit.length;i++){
				if (this.inputUnit[i]!=null){
					this.inputUnit[i].setRank(this.rank+1);
				}
			}
		}
	}
	
	public void setID(String id){
		this.id=id;
	}
	
	public void setName(String name){
		this.name=name;
	}
	
	public void readyMember(){
	}
	public void setType(){
	}
	
	/**
	 * Value-type codes stored in valueType and inputType. UNKNOWN_TYPE is Integer.MAX_VALUE, the
	 * same number the string mappers return for unrecognised names. STRUCT_TYPE and VALUE_TYPE
	 * below are both 200, so nodeType and valueType values must not be compared across fields.
	 */
	public static final int NULL_INTEGER_TYPE=-100;
	public static final int UNKNOWN_TYPE=Integer.MAX_VALUE;
	public static final int DECIMAL_TYPE=100;
	public static final int INTEGER_TYPE=101;
	public static final int STRING_TYPE=102;
	public static final int BIGDECIMAL_TYPE=103;
	public static final int BIGINTEGER_TYPE=104;
	public static final int BOOLEAN_TYPE=105;
	/**
	 * VAR_TYPE has no name in stringToValueType or valueTypeToString.
	 */
	public static final int VAR_TYPE=106;
	public static final int COMPLEX_TYPE=140;
	public static final int BIGCOMPLEX_TYPE=141;

	public static final int STRUCT_TYPE=200;


	
	/**
	 * Sets the type directly with no typeLock check, unlike the derived setValueType().
	 */
	public void setValueType(int type){
		this.valueType=type;
	}
	public void setInputType(int type){
		this.inputType=type;
	}
	
	public int getValueType(){
		return this.valueType;
	}

	public int getInputType(){
		return this.inputType;
	}
	/**
	 * <BR>
	 * 入力ノードの値型から、入力型(this.inputType)を決定します。
	 */
	public void setBestInputType(){
		// Scans the non-null children for four flags: any unknown type, all boolean, any string,
		// any struct. With no non-null children the all-boolean flag stays true, so the input type
		// becomes BOOLEAN_TYPE. The checks below give boolean, then string, then struct precedence
		// over the numeric ladder.
		boolean unknowData=false;
		for (int i=0;i!=inputUnit.length;i++){
			if (this.inputUnit[i]!=null){
				if (this.inputUnit[i].getValueType()==UNKNOWN_TYPE){
					unknowData=true;
				}
			}
		}
		boolean boolData=true;
		for (int i=0;i!=inputUnit.length;i++){
			if (this.inputUnit[i]!=null){
				if (this.inputUnit[i].getValueType()!=BOOLEAN_TYPE){
					boolData=false;
				}
			}
		}
		boolean stringData=false;
		for (int i=0;i!=inputUnit.length;i++){
			if (this.inputUnit[i]!=null){
				if (this.inputUnit[i].getValueType()==STRING_TYPE){
					stringData=true;
				}
			}
		}
		
		boolean structData=false;
		for (int i=0;i!=inputUnit.length;i++){
			if (this.inputUnit[i]!=null){
				if (this.inputUnit[i].getValueType()==STRUCT_TYPE){
					structData=true;
				}
			}
		}
		
		// An unknown child type stops derivation: a localized message quoting stringValue and the
		// variable name is appended and reported, and inputType is left as it was.
		if (unknowData){
			if (errorMessage==null){
				errorMessage="";
			}
			if (ScriptProcessor.locale.isJapanese()){
				errorMessage+="データに不明な変数型のものが存在します: "+"\""+stringValue+"\""+this.getErrorVariableName();
			}else{
				errorMessage+="Unknows data type: "+"\""+stringValue+"\""+this.getErrorVariableName();
			}
			errorMessage+=System.getProperty("line.separator");
			error(errorMessage);
		}else{
			if (boolData){
				setInputType(BOOLEAN_TYPE);
			}else if (stringData){
				setInputType(STRING_TYPE);
			}else if (structData){
				setInputType(STRUCT_TYPE);
			}else{
				// Numeric ladder, each loop reading the result of the one before: INTEGER_TYPE by
				// default, DECIMAL_TYPE if any child is float; varint children then give
				// BIGINTEGER_TYPE, or BIGDECIMAL_TYPE after a float; any varfloat child forces
				// BIGDECIMAL_TYPE; complex gives COMPLEX_TYPE, or BIGCOMPLEX_TYPE when a varfloat
				// child exists; any varcomplex child gives BIGCOMPLEX_TYPE. Examples: int+float
				// gives DECIMAL_TYPE, float+varint gives BIGDECIMAL_TYPE, varfloat+complex gives
				// BIGCOMPLEX_TYPE.
				setInputType(INTEGER_TYPE);
				for (int i=0;i!=inputUnit.length;i++){
					if (this.inputUnit[i]!=null){
						if (this.inputUnit[i].getValueType()==DECIMAL_TYPE){
							setInputType(DECIMAL_TYPE);
						}
					}
				}
				
				for (int i=0;i!=inputUnit.length;i++){
					if (this.inputUnit[i]!=null){
						if (this.inputUnit[i].getValueType()==BIGINTEGER_TYPE){
							// The input type chosen above decides between varint and varfloat.
							if (this.getInputType()!=DECIMAL_TYPE && this.getInputType()!=BIGDECIMAL_TYPE){
								setInputType(BIGINTEGER_TYPE);
							}else{
								setInputType(BIGDECIMAL_TYPE);
							}
						}
					}
				}
				
				// Only a child that is itself varfloat sets this flag; a float+varint pair
				// promotes inputType to BIGDECIMAL_TYPE without it, so an added complex child
				// still gives COMPLEX_TYPE.
				boolean containVARFLOAT=false;
				for (int i=0;i!=inputUnit.length;i++){
					if (this.inputUnit[i]!=null){
						if (this.inputUnit[i].getValueType()==BIGDECIMAL_TYPE){
							setInputType(BIGDECIMAL_TYPE);
							containVARFLOAT=true;
						}
					}
				}
				
				for (int i=0;i!=inputUnit.length;i++){
					if (this.inputUnit[i]!=null){
						if (this.inputUnit[i].getValueType()==COMPLEX_TYPE){
							if (containVARFLOAT){
								setInputType(BIGCOMPLEX_TYPE);
							}else{
								setInputType(COMPLEX_TYPE);
							}
						}
					}
				}
				
				for (int i=0;i!=inputUnit.length;i++){
					if (this.inputUnit[i]!=null){
						if (this.inputUnit[i].getValueType()==BIGCOMPLEX_TYPE){
							setInputType(BIGCOMPLEX_TYPE);
						}
					}
				}
				
				
				
				for (int i=0;i!=inputUnit.length;i++){
					if (this.inputUnit[i]!=null){
						if (this.inputUnit[i].getValueType()==STRING_TYPE){
							setInputType(STRING_TYPE);
						}
					}
				}
			}
		}
		
		
	}
	
	/**
	 * <BR>
	 * this.inputUnit[].valueTypeから、設定可能な型の中で最も近い型を求めて、値型(this.valueType)に設定します。
	 */
	public void setValueType(){
		// Runs the same numeric ladder as setBestInputType but sets valueType. There is no boolean
		// or struct step, so children of only those types yield INTEGER_TYPE, and a string child,
		// checked last, overrides everything. Several loops read each child without a null check,
		// so every inputUnit entry must be non-null.
		if (typeLock==false){
			
			
			setValueType(INTEGER_TYPE);
			for (int i=0;i!=inputUnit.length;i++){
				if (this.inputUnit[i].getValueType()==DECIMAL_TYPE){
					setValueType(DECIMAL_TYPE);
				}
			}
			
			for (int i=0;i!=inputUnit.length;i++){
				if (this.inputUnit[i].getValueType()==BIGINTEGER_TYPE){
					if (this.getValueType()!=DECIMAL_TYPE && this.getValueType()!=BIGDECIMAL_TYPE){
						setValueType(BIGINTEGER_TYPE);
					}else{
						setValueType(BIGDECIMAL_TYPE);
					}
				}
			}
			
			boolean containVARFLOAT=false;
			for (int i=0;i!=inputUnit.length;i++){
				if (this.inputUnit[i].getValueType()==BIGDECIMAL_TYPE){
					setValueType(BIGDECIMAL_TYPE);
					containVARFLOAT=true;
				}
			}
			
			for (int i=0;i!=inputUnit.length;i++){
				if (this.inputUnit[i]!=null){
					if (this.inputUnit[i].getValueType()==COMPLEX_TYPE){
						if (containVARFLOAT){
							setValueType(BIGCOMPLEX_TYPE);
						}else{
							setValueType(COMPLEX_TYPE);
						}
					}
				}
			}
			
			for (int i=0;i!=inputUnit.length;i++){
				if (this.inputUnit[i]!=null){
					if (this.inputUnit[i].getValueType()==BIGCOMPLEX_TYPE){
						setValueType(BIGCOMPLEX_TYPE);
					}
				}
			}
			
			for (int i=0;i!=inputUnit.length;i++){
				if (this.inputUnit[i].getValueType()==STRING_TYPE){
					setValueType(STRING_TYPE);
				}
			}
			
			// inputType follows the derived value type, so getInputType afterwards returns the
			// same result.
			inputType=valueType;
		}else{
			if (errorMessage==null){
				errorMessage="";
			}
			if (ScriptProcessor.locale.isJapanese()){
				errorMessage+="型変換に失敗しました。型がロックされています: "+"\""+stringValue+"\""+this.getErrorVariableName();
			}else{
				errorMessage+="Failed to convert a data type. The type is internally locked: "+"\""+stringValue+"\""+this.getErrorVariableName();
			}
			errorMessage+=System.getProperty("line.separator");
			error(errorMessage);
		}
	}
	
	/**
	 * A plain unit has no formula text; both overloads return an empty string.
	 */
	public String getFormula(){
		return "";
	}
	public String getFormula(int index){
		return "";
	}
	
	/**
	 * Base units support neither increment nor decrement; each of these four methods reports a
	 * localized message with this object's toString() through error(), which throws only when a
	 * kernel is reachable.
	 */
	public void incrementAt(){
		if (ScriptProcessor.locale.isJapanese()){
			error("インクリメント演算が不可能な型に対して、インクリメント演算が実行されました。"
					+" ( 内部オブジェクト："+this+" )");
		}else{
			error("Performing an increment operation on an unsupported data type."
					+" ( Internal object: "+this+" )");
		}
	}
	
	public void decrementAt(){
		if (ScriptProcessor.locale.isJapanese()){
			error("デクリメント演算が不可能な型に対して、デクリメント演算が実行されました。"
					+" ( 内部オブジェクト："+this+" )");
		}else{
			error("Performing an decrement operation on an unsupported data type."
					+" ( Internal object: "+this+" )");
		}
	}
	public void increment(){
		if (ScriptProcessor.locale.isJapanese()){
			error("インクリメント演算が不可能な型に対して、インクリメント演算が実行されました。"
					+" ( 内部オブジェクト："+this+" )");
		}else{
			error("Performing an increment operation on an unsupported data type."
					+" ( Internal object: "+this+" )");
		}
	}
	
	public void decrement(){
		if (ScriptProcessor.locale.isJapanese()){
			error("デクリメント演算が不可能な型に対して、デクリメント演算が実行されました。"
					+" ( 内部オブジェクト："+this+" )");
		}else{
			error("Performing an decrement operation on an unsupported data type."
					+" ( Internal object: "+this+" )");
		}
	}
	
	
	/**
	 * Indexed setters share one pattern: store the flat offset in index, let setIndexedValue
	 * select the element, then call the plain setter. The argument is a flat offset such as
	 * setIndex produces, not per-dimension indices. synchronized keeps the index write and the
	 * access together against other synchronized calls on this unit.
	 */
	public synchronized void setIntegerValue(int index, long value){
		this.index=index;
		setIndexedValue();
		this.setIntegerValue(value);
	}
	public synchronized void setDecimalValue(int index, double value){
		this.index=index;
		setIndexedValue();
		this.setDecimalValue(value);
	}

	public synchronized void setComplexValue(int index, double[] value){
		this.index=index;
		setIndexedValue();
		this.setComplexValue(value);
	}
	
	public synchronized void setBigIntegerValue(int index, BigInteger value){
		this.index=index;
		setIndexedValue();
		this.setBigIntegerValue(value);
	}
	
	
	public synchronized void setBigDecimalValue(int index, BigDecimal value){
		this.index=index;
		setIndexedValue();
		this.setBigDecimalValue(value);
	}
	
	public synchronized void setBigComplexValue(int index, BigDecimal[] value){
		this.index=index;
		setIndexedValue();
		this.setBigComplexValue(value);
	}
	
	public synchronized void setBooleanValue(int index,boolean value){
		this.index=index;
		setIndexedValue();
		this.setBooleanValue(value);
	}
	
	public synchronized void setStringValue(int index, String value){
		this.index=index;
		setIndexedValue();
		this.setStringValue(value);
	}
	
	public synchronized void setStructValue(int index, ProcessUnit value){
		this.index=index;
		setIndexedValue();
		this.setStructValue(value);
	}

	/**
	 * Indexed getters follow the same index, setIndexedValue, plain-getter order under the same
	 * lock.
	 */
	public synchronized long getIntegerValue(int index){
		this.index=index;
		setIndexedValue();
		return this.getIntegerValue();
	}

	public synchronized double getDecimalValue(int index){
		this.index=index;
		setIndexedValue();
		return this.getDecimalValue();
	}

	public synchronized double[] getComplexValue(int index){
		this.index=index;
		setIndexedValue();
		return this.getComplexValue();
	}
	
	public synchronized BigInteger getBigIntegerValue(int index){
		this.index=index;
		setIndexedValue();
		return this.getBigIntegerValue();
	}

	public synchronized BigDecimal getBigDecimalValue(int index){
		this.index=index;
		setIndexedValue();
		return this.getBigDecimalValue();
	}

	public synchronized BigDecimal[] getBigComplexValue(int index){
		this.index=index;
		setIndexedValue();
		return this.getBigComplexValue();
	}

	public synchronized boolean getBooleanValue(int index){
		this.index=index;
		setIndexedValue();
		return this.getBooleanValue();
	}

	public synchronized String getStringValue(int index){
		this.index=index;
		setIndexedValue();
		return this.getStringValue();
	}
	
	public synchronized ProcessUnit getStructValue(int index){
		this.index=index;
		setIndexedValue();
		return this.getStructValue();
	}
	
	/**
	 * Struct accessors with empty defaults: getters return null and setters ignore their argument.
	 */
	public void setStructValue(ProcessUnit struct){
		
	}
	public ProcessUnit getStructValue(){
		return null;
	}
	public ProcessStruct getStruct(){
		return null;
	}
	public void setStruct(ProcessStruct holeMemberVariable){
		
	}
	
	public ProcessUnit[] getMemberVariable(){
		return null;
	}
	

	/**
	 * valueType chooses which stored field the getters read; inputType holds the type derived for
	 * the inputs. Both start as UNKNOWN_TYPE.
	 */
	public int valueType=UNKNOWN_TYPE;
	public int inputType=UNKNOWN_TYPE;
	
	public static final int VALUE_TYPE=200;
	public static final int FUNCTION_TYPE=201;
	/**
	 * countOperator stops at VALUE_TYPE nodes and recurses further only for other node types.
	 */
	public int nodeType=VALUE_TYPE;
	
	/**
	 * STANDARD_PROCESS and STANDARD_TYPE share the number 10001; specialType starts there.
	 */
	public static final int STANDARD_PROCESS=10001;
	public static final int STANDARD_TYPE=10001;
	public static final int ARRAY_ACCESS_TYPE=10002;
	public int specialType=STANDARD_TYPE;
	
	//オペレータの数
	public long operator=0;
	
	/**
	 * capacity is the element count, index the flat element offset used by the indexed accessors,
	 * and dimension the number of lengths.
	 */
	public int capacity;
	public int index=0;
	public int dimension;
	
	/**
	 * Value setters write only their own field and leave valueType alone, so a getter still reads
	 * whichever field valueType names.
	 */
	public void setDecimalValue(double value){
		this.decimalValue=value;
	}
	/**
	 * An unparsable string becomes NaN with no error. Double.parseDouble also accepts forms such
	 * as "1e3", "NaN" and surrounding whitespace.
	 */
	public void setDecimalValue(String value){
		try{
			this.decimalValue=Double.parseDouble(value);
		}catch(NumberFormatException nfe){
			this.decimalValue=Double.NaN;
		}
	}	
	
	public void setIntegerValue(long value){
		this.integerValue=value;
	}
	/**
	 * Parses by prefix: "0b101" gives 5, "0o17" gives 15, "0x1F" gives 31. A string of two or more
	 * characters with a leading 0 and no point passes the compatibility check and then
	 * Long.decode, which reads it as octal, so "017" gives 15. Other text goes to Long.parseLong.
	 * A null string throws NullPointerException, which the catch below does not take.
	 */
	public void setIntegerValue(String value){
		try{
			if (value.startsWith("0b") || value.startsWith("0B")){
				this.integerValue=Long.parseLong(value.substring(2,value.length()), 2);
			}else if (value.startsWith("0o") || value.startsWith("0O")){
				this.integerValue=Long.parseLong(value.substring(2,value.length()), 8);
			}else if (value.startsWith("0x") || value.startsWith("0X")){
				this.integerValue=Long.decode(value);
			}else if (value.startsWith("0") && value.indexOf(".")<0 && 2<=value.length()){
				// alert() decides whether the leading-zero form is reported: a false result sends
				// info message 2 through error() before decoding continues.
				boolean isCompatible=new ProcessCompatibilityException().alert();
				if (!isCompatible){
					this.error(new ProcessRuntimeException().getInfoMessage(2));
				}
				
				this.integerValue=Long.decode(value);
			}else{
				this.integerValue=Long.parseLong(value);
			}
		}catch(NumberFormatException nfe){
			try{
				this.integerValue=new BigDecimal(value).longValue();
			}catch(NumberFormatException bde){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("int型へ変換できません: "+"\""+value+"\""
						+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to an int type value: "+"\""+value+"\""
						+this.getErrorVariableName());
				}
			}
		}
	}
	
	
	/**
	 * Normalised through getFixedDigitBigDecimal; an unparsable string throws
	 * NumberFormatException to the caller, unlike the int and varint string setters.
	 */
	public void setBigDecimalValue(String value){
		this.bigDecimalValue=getFixedDigitBigDecimal(new BigDecimal(value));
	}
	public void setBigDecimalValue(BigDecimal value){
		this.bigDecimalValue=getFixedDigitBigDecimal(value);
	}

	/**
	 * Parses an integer directly, else through BigDecimal truncated toward zero: "12.7" gives 12,
	 * "-1.5" gives -1, "1e2" gives 100; anything else ends in throwError.
	 */
	public void setBigIntegerValue(String value){
		try{
			this.bigIntegerValue=new BigInteger(value);
		}catch(NumberFormatException nfe){
			try{
				this.bigIntegerValue=new BigDecimal(value).toBigInteger();
			}catch(NumberFormatException bde){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("varint型へ変換できません: "+"\""+value+"\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to an varint type value: "+"\""+value+"\""
							+this.getErrorVariableName());
				}
			}
		}
	}
	/**
	 * Stored as given, without normalisation.
	 */
	public void setBigIntegerValue(BigInteger value){
		this.bigIntegerValue=value;
	}
	
	public void setBooleanValue(boolean value){
		this.booleanValue=value;
	}
	
	/**
	 * Strips every space and tab first, so " tr ue " reads as true; only exact lowercase "true"
	 * and "false" match, and any other text leaves booleanValue unchanged without an error.
	 */
	public void setBooleanValue(String value){		

		String boolString
			=value.replaceAll(" ","").replaceAll("\\t","");
		if (boolString.equals("true")){
			this.booleanValue=true;
		}
		if (boolString.equals("false")){
			this.booleanValue=false;
		}
	}

	/**
	 * Expects "(re,im)": the text between the first '(' and the first ')' must split on commas
	 * into exactly two numbers. "(1.5,-2)" gives {1.5, -2.0}; "( 1 , 2 )" also works because
	 * Double.parseDouble trims whitespace; "(1,2,3)" fails the count check and ends in throwError.
	 */
	public void setComplexValue(String value){						
		int left=value.indexOf('(');
		int right=value.indexOf(')');
		int comma=value.indexOf(',');
		if (left<0 || right<0 || comma<0){
			if (ScriptProcessor.locale.isJapanese()){
				this.throwError("complex型へ変換できません: "+"\""+value+"\""
						+this.getErrorVariableName());
			}else{
				this.throwError("Cannot convert to a complex type value: "+"\""+value+"\""
						+this.getErrorVariableName());
			}
		}
		String commaString=value.substring(left+1,right);
		String[] commaStrings=commaString.split(",");
		if (commaStrings.length!=2){
			if (ScriptProcessor.locale.isJapanese()){
				this.throwError("complex型へ変換できません: "+"\""+commaString+"\""
						+this.getErrorVariableName());
			}else{
				this.throwError("Cannot convert to a complex type value: "+"\""+commaString+"\""
						+this.getErrorVariableName());
			}
		}
		try{
			// The array is created on first use and then reused, so a caller still holding an
			// array that getComplexValue returned for a real type sees the new values.
			if (complexValue==null){
				complexValue=new double[2];
			}
			complexValue[0]=Double.parseDouble(commaStrings[0]);
			complexValue[1]=Double.parseDouble(commaStrings[1]);
		}catch(NumberFormatException nfe){
			if (ScriptProcessor.locale.isJapanese()){
				this.throwError("complex型へ変換できません: "+"\""+commaString+"\""
						+this.getErrorVariableName());
			}else{
				this.throwError("Cannot convert to a complex type value: "+"\""+commaString+"\""
						+this.getErrorVariableName());
			}
		}
	}

	/**
	 * Copies the two entries into this unit's own array, so later changes to the caller's array do
	 * not leak in; value needs at least two elements.
	 */
	public void setComplexValue(double[] value){
		if (complexValue==null){
			complexValue=new double[2];
		}
		this.complexValue[0]=value[0];
		this.complexValue[1]=value[1];
	}

	/**
	 * A real number becomes (value, 0.0).
	 */
	public void setComplexValue(double value){
		if (complexValue==null){
			complexValue=new double[2];
		}
		this.complexValue[0]=value;
		this.complexValue[1]=0.0;
	}

	/**
	 * Same "(re,im)" format as setComplexValue, parsed to BigDecimal. Input starting with the
	 * SYSTEM_PROCESS_LITERAL_VARCOMPLEX_RAW( prefix is stored exactly as parsed; any other input
	 * is normalised by getFixedDigitBigDecimal.
	 */
	public void setBigComplexValue(String value){
		boolean fix=true;
		
		if (value.startsWith("SYSTEM_PROCESS_LITERAL_VARCOMPLEX_RAW(")){
			fix=false;
		}
		int left=value.indexOf('(');
		int right=value.indexOf(')');
		int comma=value.indexOf(',');
		if (left<0 || right<0 || comma<0){
			if (ScriptProcessor.locale.isJapanese()){
				this.throwError("varcomplex型へ変換できません: "+"\""+value+"\""
						+this.getErrorVariableName());
			}else{
				this.throwError("Cannot convert to a varcomplex type value: "+"\""+value+"\""
						+this.getErrorVariableName());
			}
		}
		String commaString=value.substring(left+1,right);
		String[] commaStrings=commaString.split(",");
		if (commaStrings.length!=2){
			if (ScriptProcessor.locale.isJapanese()){
				this.throwError("varcomplex型へ変換できません: "+"\""+commaString+"\""
						+this.getErrorVariableName());
			}else{
				this.throwError("Cannot convert to a varcomplex type value: "+"\""+commaString+"\""
						+this.getErrorVariableName());
			}
		}
		try{
			if (bigComplexValue==null){
				bigComplexValue=new BigDecimal[2];
			}
			if (fix){
				bigComplexValue[0]=getFixedDigitBigDecimal(new BigDecimal(commaStrings[0]));
				bigComplexValue[1]=getFixedDigitBigDecimal(new BigDecimal(commaStrings[1]));
			}else{
				bigComplexValue[0]=new BigDecimal(commaStrings[0]);
				bigComplexValue[1]=new BigDecimal(commaStrings[1]);
			}
		}catch(NumberFormatException nfe){
			if (ScriptProcessor.locale.isJapanese()){
				this.throwError("varcomplex型へ変換できません: "+"\""+commaString+"\""
						+this.getErrorVariableName());
			}else{
				this.throwError("Cannot convert to a varcomplex type value: "+"\""+commaString+"\""
						+this.getErrorVariableName());
			}
		}
	}


	/**
	 * Normalises both parts into this unit's array. Any exception, such as from a null argument,
	 * prints a stack trace and leaves both parts null, which later getters report as invalid data
	 * through their NullPointerException handlers.
	 */
	public void setBigComplexValue(BigDecimal[] bigComplexValue){
		try{
			if (this.bigComplexValue==null){
				this.bigComplexValue=new BigDecimal[2];
			}
			this.bigComplexValue[0]=getFixedDigitBigDecimal(bigComplexValue[0]);
			this.bigComplexValue[1]=getFixedDigitBigDecimal(bigComplexValue[1]);
		}catch(Exception exception){
			exception.printStackTrace();
			this.bigComplexValue[0]=null;
			this.bigComplexValue[1]=null;
		}
	}

	/**
	 * A real BigDecimal becomes (value, 0) with both parts normalised.
	 */
	public void setBigComplexValue(BigDecimal bigComplexValue){
		if (this.bigComplexValue==null){
			this.bigComplexValue=new BigDecimal[2];
		}
		this.bigComplexValue[0]=getFixedDigitBigDecimal(bigComplexValue);
		this.bigComplexValue[1]=getFixedDigitBigDecimal(bd_zero);
	}
	

	
	public void setStringValue(String value){
		this.stringValue=value;
	}
	



	/**
	 * Does nothing here; the numeric, string and boolean getters call it first when
	 * automaticProcess is set.
	 */
	public void process(){		
	}
	
	/**
	 * Converts from the field valueType names. Doubles are cast, which truncates toward zero and
	 * saturates: 2.9 gives 2, NaN gives 0, 1e30 gives Long.MAX_VALUE; BigInteger and BigDecimal
	 * keep the low 64 bits. Strings parse as in setIntegerValue(String), but the result is
	 * returned, not stored. Boolean and complex types end in throwError; struct and unknown types
	 * fall through to 0 with no report.
	 */
	public long getIntegerValue(){
		try{
			if (automaticProcess){
				process();
			}
			if (this.getValueType()==INTEGER_TYPE){
				return this.integerValue;
			}else if (this.getValueType()==DECIMAL_TYPE){
				return (long)this.decimalValue;
			}else if (this.getValueType()==BIGINTEGER_TYPE){
				return this.bigIntegerValue.longValue();
			}else if (this.getValueType()==BIGDECIMAL_TYPE){
				return this.bigDecimalValue.longValue();
			}else if (this.getValueType()==STRING_TYPE){
				try{
					if (this.stringValue.startsWith("0b") || this.stringValue.startsWith("0B")){
						return Long.parseLong(this.stringValue.substring(2,this.stringValue.length()), 2);
					}else if (this.stringValue.startsWith("0o") || this.stringValue.startsWith("0O")){
						return Long.parseLong(this.stringValue.substring(2,this.stringValue.length()), 8);
					}else if (this.stringValue.startsWith("0x") || this.stringValue.startsWith("0X")){
						return Long.decode(this.stringValue);
					}else if (this.stringValue.startsWith("0") && this.stringValue.indexOf(".")<0 && 2<=this.stringValue.length()){
						boolean isCompatible=new ProcessCompatibilityException().alert();
						if (!isCompatible){
							this.error(new ProcessRuntimeException().getInfoMessage(2));
						}
						
						return Long.decode(this.stringValue);
					}else{
						return Long.parseLong(this.stringValue);
					}
				}catch(NumberFormatException nfe){
					try{
						return new BigDecimal(this.stringValue).longValue();
					}catch(NumberFormatException bde){
						if (ScriptProcessor.locale.isJapanese()){
							this.throwError("int型へ変換できません: "+"\""+stringValue+"\""
									+this.getErrorVariableName());
						}else{
							this.throwError("Cannot convert to an int type value: "+"\""+stringValue+"\""
									+this.getErrorVariableName());
						}
					}
				}
			}else if (this.getValueType()==BOOLEAN_TYPE){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("int型へ変換できません: "+"\""+booleanValue+"\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to an int type value: "+"\""+booleanValue+"\""
							+this.getErrorVariableName());
				}
			}else if(this.getValueType()==ProcessUnit.COMPLEX_TYPE){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("int型へ変換できません: "+"\"("+complexValue[0]+","+complexValue[1]+")\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to an int type value: "+"\"("+complexValue[0]+","+complexValue[1]+")\""
							+this.getErrorVariableName());
				}
			}else if(this.getValueType()==ProcessUnit.BIGCOMPLEX_TYPE){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("int型へ変換できません: "+"\"("+bigComplexValue[0].toString()+","+bigComplexValue[1].toString()+")\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to an int type value: "+"\"("+bigComplexValue[0].toString()+","+bigComplexValue[1].toString()+")\""
							+this.getErrorVariableName());
				}
			}
		}catch(NullPointerException npe){
			if (this.errorMessage==null){
				this.errorMessage="";
			}
			if (ScriptProcessor.locale.isJapanese()){
				this.errorMessage+="データが正常な値を保持していません。";
				this.errorMessage+="初期化されていないか、処理不能な演算が行われた可能性があります。"
					+this.getErrorVariableName();
			}else{
				this.errorMessage+="The stored data is invalid.";
				this.errorMessage+="It is uninitialized, or performed invalid operations."
					+this.getErrorVariableName();
			}
			this.error(this.errorMessage);
		}
		return 0;
	}
	
	/**
	 * Same dispatch as getIntegerValue, but an unparsable string yields NaN with no error, and
	 * integer types widen to double, which can round large values: 9007199254740993 becomes
	 * 9007199254740992.
	 */
	public double getDecimalValue(){
		try{
			if (this.automaticProcess){
				this.process();
			}
			if (this.getValueType()==ProcessUnit.DECIMAL_TYPE){
				return this.decimalValue;
			}else if (this.getValueType()==ProcessUnit.INTEGER_TYPE){
				return this.integerValue;
			}else if (this.getValueType()==ProcessUnit.BIGINTEGER_TYPE){
				return this.bigIntegerValue.doubleValue();
			}else if (this.getValueType()==ProcessUnit.BIGDECIMAL_TYPE){
				return this.bigDecimalValue.doubleValue();
			}else if (this.getValueType()==ProcessUnit.STRING_TYPE){
				try{
					return Double.parseDouble(this.stringValue);
				}catch(NumberFormatException nfe){
					return Double.NaN;
				}
			}else if (this.getValueType()==ProcessUnit.BOOLEAN_TYPE){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("float型へ変換できません: "+"\""+booleanValue+"\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a float type value: "+"\""+booleanValue+"\""
							+this.getErrorVariableName());
				}
			}else if(this.getValueType()==ProcessUnit.COMPLEX_TYPE){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("float型へ変換できません: "+"\"("+complexValue[0]+","+complexValue[1]+")\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a float type value: "+"\"("+complexValue[0]+","+complexValue[1]+")\""
							+this.getErrorVariableName());
				}
			}else if(this.getValueType()==ProcessUnit.BIGCOMPLEX_TYPE){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("float型へ変換できません: "+"\"("+bigComplexValue[0].toString()+","+bigComplexValue[1].toString()+")\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a float type value: "+"\"("+bigComplexValue[0].toString()+","+bigComplexValue[1].toString()+")\""
							+this.getErrorVariableName());
				}
			}
		}catch(NullPointerException npe){
			if (this.errorMessage==null){
				this.errorMessage="";
			}
			if (ScriptProcessor.locale.isJapanese()){
				this.errorMessage+="データが正常な値を保持していません。";
				this.errorMessage+="初期化されていないか、処理不能な演算が行われた可能性があります。"
					+this.getErrorVariableName();
			}else{
				this.errorMessage+="The stored data is invalid.";
				this.errorMessage+="It is uninitialized, or performed invalid operations."
					+this.getErrorVariableName();
			}
			this.error(this.errorMessage);
		}
		return 0.0;
	}

	/**
	 * An int is converted through its decimal text; a float is first cast to long, so 2.9 gives 2
	 * and 1e20 saturates to 9223372036854775807. A null BIGINTEGER_TYPE value is reported
	 * explicitly and returns zero when error() returns. Strings parse directly or through
	 * BigDecimal truncation, as in setBigIntegerValue(String).
	 */
	public BigInteger getBigIntegerValue(){
		try{
			if (automaticProcess){
				this.process();
			}
			if (this.getValueType()==ProcessUnit.INTEGER_TYPE){
				return new BigInteger(Long.toString(this.integerValue));
			}else if (this.getValueType()==ProcessUnit.DECIMAL_TYPE){
				return new BigInteger(Long.toString((long)this.decimalValue));
			}else if (this.getValueType()==ProcessUnit.BIGINTEGER_TYPE){
				if (this.bigIntegerValue!=null){
					return this.bigIntegerValue;
				}
				if (this.errorMessage==null){
					this.errorMessage="";
				}
				if (ScriptProcessor.locale.isJapanese()){
					this.errorMessage+="データが正常な値を保持していません。";
					this.errorMessage+="初期化されていないか、処理不能な演算が行われた可能性があります。"
						+this.getErrorVariableName();
				}else{
					this.errorMessage+="The stored data is invalid.";
					this.errorMessage+="It is uninitialized, or performed invalid operations."
						+this.getErrorVariableName();
				}
				this.error(this.errorMessage);
				return new BigInteger("0");
			}else if (this.getValueType()==ProcessUnit.BIGDECIMAL_TYPE){
				return this.bigDecimalValue.toBigInteger();
			}else if (this.getValueType()==ProcessUnit.STRING_TYPE){
				try{
					return new BigInteger(this.stringValue);
				}catch(NumberFormatException nfe){
					try{
						return new BigDecimal(this.stringValue).toBigInteger();
					}catch(NumberFormatException bde){
						if (ScriptProcessor.locale.isJapanese()){
							this.throwError("varint型へ変換できません: "+"\""+stringValue+"\""
									+this.getErrorVariableName());
						}else{
							this.throwError("Cannot convert to a varint type value: "+"\""+stringValue+"\""
									+this.getErrorVariableName());
						}
					}
				}
			}else if (this.getValueType()==ProcessUnit.BOOLEAN_TYPE){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("varint型へ変換できません: "+"\""+booleanValue+"\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a varint type value: "+"\""+booleanValue+"\""
							+this.getErrorVariableName());
				}
			}else if(this.getValueType()==ProcessUnit.COMPLEX_TYPE){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("varint型へ変換できません: "+"\"("+complexValue[0]+","+complexValue[1]+")\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a varint type value: "+"\"("+complexValue[0]+","+complexValue[1]+")\""
							+this.getErrorVariableName());
				}
				this.error(this.errorMessage);
			}else if(this.getValueType()==ProcessUnit.BIGCOMPLEX_TYPE){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("varint型へ変換できません: "+"\"("+bigComplexValue[0].toString()+","+bigComplexValue[1].toString()+")\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a varint type value: "+"\"("+bigComplexValue[0].toString()+","+bigComplexValue[1].toString()+")\""
							+this.getErrorVariableName());
				}
			}
		}catch(NullPointerException npe){
			if (this.errorMessage==null){
				this.errorMessage="";
			}
			if (ScriptProcessor.locale.isJapanese()){
				this.errorMessage+="オペランドが正常な値を保持していません。";
				this.errorMessage+="初期化されていないか、処理不能な演算が行われた可能性があります。"
					+this.getErrorVariableName();
			}else{
				this.errorMessage+="The stored data is invalid.";
				this.errorMessage+="It is uninitialized, or performed invalid operations."
					+this.getErrorVariableName();
			}
			this.error(this.errorMessage);
			this.error(this.errorMessage);
		}
		return new BigInteger("0");
	}

	/**
	 * Each value returned passes through getFixedDigitBigDecimal. NaN and infinite doubles have no
	 * BigDecimal form, so they are reported and replaced by zero. A finite double goes through
	 * Double.toString, its shortest decimal text, so 0.1 stays 0.1 before normalisation rather
	 * than its binary expansion. A null varfloat is reported with the variable's name; an
	 * unparsable string ends in throwError.
	 */
	public BigDecimal getBigDecimalValue(){
		try{
			if (automaticProcess){
				this.process();
			}
			if (this.getValueType()==ProcessUnit.INTEGER_TYPE){
				return this.getFixedDigitBigDecimal(new BigDecimal(Long.toString(this.integerValue)));
			}else if (this.getValueType()==ProcessUnit.DECIMAL_TYPE){
				if (Double.isNaN(this.decimalValue)==true){
					
					if (this.errorMessage==null){
						this.errorMessage="";
					}
					if (ScriptProcessor.locale.isJapanese()){
						this.errorMessage+="変数「"+this.name+"」の値が NaN です。この値は varfloat型に変換できません。";
						this.errorMessage+=System.getProperty("line.separator");
					}else{
						this.errorMessage+="Cannot convert the variable "+"\""+this.name+"\""+" to a varfloat type value, because its value is NaN.";
						this.errorMessage+=System.getProperty("line.separator");
					}
					this.errorMessage+=System.getProperty("line.separator");
					this.error(this.errorMessage);
					return this.getFixedDigitBigDecimal(new BigDecimal("0.0"));
				}
				if (this.decimalValue==Double.POSITIVE_INFINITY
					|| this.decimalValue==Double.NEGATIVE_INFINITY
				){
					if (this.errorMessage==null){
						this.errorMessage="";
					}
					if (ScriptProcessor.locale.isJapanese()){
						this.errorMessage+="変数「"+this.name+"」の値が無限大です。この値は varfloat型に変換できません。";
						this.errorMessage+=System.getProperty("line.separator");
					}else{
						this.errorMessage+="Cannot convert the variable "+"\""+this.name+"\""+" to a varfloat type value, because its value is infinity.";
						this.errorMessage+=System.getProperty("line.separator");
					}
					this.errorMessage+=System.getProperty("line.separator");
					this.error(this.errorMessage);
					return this.getFixedDigitBigDecimal(new BigDecimal("0.0"));
				}
				return this.getFixedDigitBigDecimal(new BigDecimal(Double.toString(this.decimalValue)));
			}else if (this.getValueType()==ProcessUnit.BIGINTEGER_TYPE){
				return this.getFixedDigitBigDecimal(new BigDecimal(this.bigIntegerValue)
					);
					
			}else if (this.getValueType()==ProcessUnit.BIGDECIMAL_TYPE){
				if (this.bigDecimalValue!=null){
					return this.getFixedDigitBigDecimal(this.bigDecimalValue);
				}else{
					if (this.errorMessage==null){
						this.errorMessage="";
					}
					if (ScriptProcessor.locale.isJapanese()){
						this.errorMessage+="変数「"+this.name+"」は正常な値を保持していません。";
						this.errorMessage+=System.getProperty("line.separator");
					}else{
						this.errorMessage+="The variable "+"\""+this.name+"\""+" does not store a valid value.";
						this.errorMessage+=System.getProperty("line.separator");
					}
					this.errorMessage+=System.getProperty("line.separator");
					this.error(this.errorMessage);
					return this.getFixedDigitBigDecimal(new BigDecimal("0.0"));
				}
				
			}else if (this.getValueType()==ProcessUnit.STRING_TYPE){
				try{
					return this.getFixedDigitBigDecimal(
						new BigDecimal(this.stringValue));
				}catch(NumberFormatException nfe){
					if (ScriptProcessor.locale.isJapanese()){
						this.throwError("varfloat型へ変換できません: "+"\""+stringValue+"\""
								+this.getErrorVariableName());
					}else{
						this.throwError("Cannot convert to a varfloat type value: "+"\""+stringValue+"\""
								+this.getErrorVariableName());
					}
				}
			}else if (this.getValueType()==ProcessUnit.BOOLEAN_TYPE){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("varfloat型へ変換できません: "+"\""+booleanValue+"\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a varfloat type value: "+"\""+booleanValue+"\""
							+this.getErrorVariableName());
				}
			}else if(this.getValueType()==ProcessUnit.COMPLEX_TYPE){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("varfloat型へ変換できません: "+"\"("+complexValue[0]+","+complexValue[1]+")\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a varfloat type value: "+"\"("+complexValue[0]+","+complexValue[1]+")\""
							+this.getErrorVariableName());
				}
			}else if(this.getValueType()==ProcessUnit.BIGCOMPLEX_TYPE){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("varfloat型へ変換できません: "+"\"("+bigComplexValue[0].toString()+","+bigComplexValue[1].toString()+")\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a varfloat type value: "+"\"("+bigComplexValue[0].toString()+","+bigComplexValue[1].toString()+")\""
							+this.getErrorVariableName());
				}
			}
		}catch(NullPointerException npe){
			if (this.errorMessage==null){
				this.errorMessage="";
			}
			if (ScriptProcessor.locale.isJapanese()){
				this.errorMessage+="データが正常な値を保持していません。";
				this.errorMessage+="初期化されていないか、処理不能な演算が行われた可能性があります。"
					+this.getErrorVariableName();
			}else{
				this.errorMessage+="The stored data is invalid.";
				this.errorMessage+="It is uninitialized, or performed invalid operations."
					+this.getErrorVariableName();
			}
			this.error(this.errorMessage);
			this.error(this.errorMessage);
		}
		// Reached after a missing-value report whose error() returned, or for types no branch
		// handles, such as struct.
		return this.getFixedDigitBigDecimal(new BigDecimal(0.0));
	}


	/**
	 * Real types are copied into this unit's own complexValue array with a zero imaginary part,
	 * and that array itself is returned, so writing into the result changes the stored complex
	 * value; COMPLEX_TYPE and BIGCOMPLEX_TYPE return fresh arrays. A string is parsed into the
	 * stored array by setComplexValue. Struct and unknown types return null.
	 */
	public double[] getComplexValue(){
		try{
			// Allocated before process() runs so the real-type branches can write into it.
			if (complexValue==null){
				complexValue=new double[2];
			}
			if (automaticProcess){
				this.process();
			}
			if (this.getValueType()==ProcessUnit.DECIMAL_TYPE){
				this.complexValue[0]=this.decimalValue;
				this.complexValue[1]=0.0;
				return this.complexValue;
			}else if (this.getValueType()==ProcessUnit.INTEGER_TYPE){
				this.complexValue[0]=this.integerValue;
				this.complexValue[1]=0.0;
				return this.complexValue;
			}else if (this.getValueType()==ProcessUnit.BIGINTEGER_TYPE){
				this.complexValue[0]=this.bigIntegerValue.doubleValue();
				this.complexValue[1]=0.0;
				return this.complexValue;
			}else if (this.getValueType()==ProcessUnit.BIGDECIMAL_TYPE){
				this.complexValue[0]=this.bigDecimalValue.doubleValue();
				this.complexValue[1]=0.0;
				return this.complexValue;
			}else if(this.getValueType()==ProcessUnit.COMPLEX_TYPE){
				return new double[]{complexValue[0],complexValue[1]};
			}else if(this.getValueType()==ProcessUnit.BIGCOMPLEX_TYPE){
				double re=bigComplexValue[0].doubleValue();
				double im=bigComplexValue[1].doubleValue();
				return new double[]{re,im};
			}else if(this.getValueType()==ProcessUnit.STRING_TYPE){
				this.setComplexValue(this.stringValue);
				return this.complexValue;
			}else if (this.getValueType()==ProcessUnit.BOOLEAN_TYPE){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("complex型へ変換できません: "+"\""+booleanValue+"\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a complex type value: "+"\""+booleanValue+"\""
							+this.getErrorVariableName());
				}
			}
		}catch(NullPointerException npe){
			if (this.errorMessage==null){
				this.errorMessage="";
			}
			if (ScriptProcessor.locale.isJapanese()){
				this.errorMessage+="データが正常な値を保持していません。";
				this.errorMessage+="初期化されていないか、処理不能な演算が行われた可能性があります。"
					+this.getErrorVariableName();
			}else{
				this.errorMessage+="The stored data is invalid.";
				this.errorMessage+="It is uninitialized, or performed invalid operations."
					+this.getErrorVariableName();
			}
			this.error(this.errorMessage);
			this.error(this.errorMessage);
		}
		return null;
	}

	/**
	 * Mirrors getComplexValue with normalised BigDecimal parts: real types fill and return this
	 * unit's own array, while COMPLEX_TYPE and BIGCOMPLEX_TYPE return new arrays. A double
	 * converts through new BigDecimal(double), its exact binary value, so 0.1 gives
	 * 0.1000000000000000055511151231257827... before normalisation, unlike getBigDecimalValue.
	 */
	public BigDecimal[] getBigComplexValue(){
		try{
			if (this.bigComplexValue==null){
				this.bigComplexValue=new BigDecimal[2];
			}
			if (automaticProcess){
				this.process();
			}
			if (this.getValueType()==ProcessUnit.DECIMAL_TYPE){
				// NaN and infinities have no BigDecimal form, so they are reported as the varfloat
				// getter reports them and replaced by a fixed-digit zero.
				if (Double.isNaN(decimalValue) || Double.isInfinite(decimalValue)){
					if (this.errorMessage==null){
						this.errorMessage="";
					}
					if (ScriptProcessor.locale.isJapanese()){
						this.errorMessage+="変数「"+this.name+"」の値が"+(Double.isNaN(decimalValue) ? " NaN です" : "無限大です")+"。この値は varcomplex型に変換できません。";
					}else{
						this.errorMessage+="Cannot convert the variable "+"\""+this.name+"\""+" to a varcomplex type value, because its value is "+(Double.isNaN(decimalValue) ? "NaN" : "infinity")+".";
					}
					this.errorMessage+=System.getProperty("line.separator");
					this.errorMessage+=System.getProperty("line.separator");
					this.error(this.errorMessage);
					this.bigComplexValue[0]=this.getFixedDigitBigDecimal(bd_zero);
				}else{
					this.bigComplexValue[0]=this.getFixedDigitBigDecimal(new BigDecimal(decimalValue));
				}
				this.bigComplexValue[1]=this.getFixedDigitBigDecimal(bd_zero);
				return this.bigComplexValue;
			}else if (this.getValueType()==ProcessUnit.INTEGER_TYPE){
				this.bigComplexValue[0]=this.getFixedDigitBigDecimal(new BigDecimal(integerValue));
				this.bigComplexValue[1]=this.getFixedDigitBigDecimal(bd_zero);
				return this.bigComplexValue;
			}else if (this.getValueType()==ProcessUnit.BIGINTEGER_TYPE){
				this.bigComplexValue[0]=this.getFixedDigitBigDecimal(new BigDecimal(this.bigIntegerValue));
				this.bigComplexValue[1]=this.getFixedDigitBigDecimal(bd_zero);
				return this.bigComplexValue;
			}else if (this.getValueType()==ProcessUnit.BIGDECIMAL_TYPE){
				this.bigComplexValue[0]=this.getFixedDigitBigDecimal(this.bigDecimalValue);
				this.bigComplexValue[1]=this.getFixedDigitBigDecimal(bd_zero);
				return this.bigComplexValue;
			}else if(this.getValueType()==ProcessUnit.COMPLEX_TYPE){
				BigDecimal re=this.getFixedDigitBigDecimal(new BigDecimal(this.complexValue[0]));
				BigDecimal im=this.getFixedDigitBigDecimal(new BigDecimal(this.complexValue[1]));
				return new BigDecimal[]{re,im};
			}else if(this.getValueType()==ProcessUnit.BIGCOMPLEX_TYPE){
				return new BigDecimal[]{
					this.getFixedDigitBigDecimal(this.bigComplexValue[0]),
					this.getFixedDigitBigDecimal(this.bigComplexValue[1])};
			}else if(this.getValueType()==ProcessUnit.STRING_TYPE){
				this.setBigComplexValue(this.stringValue);
				return this.bigComplexValue;
			}else if (this.getValueType()==ProcessUnit.BOOLEAN_TYPE){
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("varcomplex型へ変換できません: "+"\""+booleanValue+"\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a varcomplex type value: "+"\""+booleanValue+"\""
							+this.getErrorVariableName());
				}
			}
		}catch(NullPointerException npe){
			// For a unit named ___VCI or ___VFI a missing value returns null with no report; other
			// names get the invalid-data report.
			if (
				(this.getName()!=null)
				&& (this.getName().equals("___VCI") || this.getName().equals("___VFI"))
			){
				return null;
			}
			
			if (this.errorMessage==null){
				this.errorMessage="";
			}
			if (ScriptProcessor.locale.isJapanese()){
				this.errorMessage+="データが正常な値を保持していません。";
				this.errorMessage+="初期化されていないか、処理不能な演算が行われた可能性があります。"
					+this.getErrorVariableName();
			}else{
				this.errorMessage+="The stored data is invalid.";
				this.errorMessage+="It is uninitialized, or performed invalid operations."
					+this.getErrorVariableName();
			}
			this.error(this.errorMessage);
			this.error(this.errorMessage);
		}
		return null;
	}

	/**
	 * Suffix naming the variable for error messages, empty when the unit has no name.
	 */
	private String getErrorVariableName(){
		if (this.getName()==null){
			return "";
		}else{
			if (ScriptProcessor.locale.isJapanese()){
				return " ( 変数 "+this.getName()+" )";
			}else{
				return " ( Variable "+"\""+this.getName()+"\""+" )";
			}
		}
	}


	/**
	 * Text form of the current value: 1 as an int gives "1", as a float "1.0"; BigDecimal.toString
	 * may use exponent form, such as "1E+3"; complex values print as "(re,im)". Unhandled types
	 * return stringValue as stored.
	 */
	public String getStringValue(){
		try{
			if (automaticProcess){
				this.process();
			}
			if (this.getValueType()==ProcessUnit.INTEGER_TYPE){
				return Long.toString(this.integerValue);
			}else if (this.getValueType()==ProcessUnit.DECIMAL_TYPE){
				return Double.toString(this.decimalValue);
			}else if (this.getValueType()==ProcessUnit.BIGINTEGER_TYPE){
				return this.bigIntegerValue.toString();
			}else if (this.getValueType()==ProcessUnit.BIGDECIMAL_TYPE){
				return this.bigDecimalValue.toString();
			}else if (this.getValueType()==ProcessUnit.BOOLEAN_TYPE){
				if (this.booleanValue){
					return "true";
				}else{
					return "false";
				}
			}else if (this.getValueType()==ProcessUnit.STRING_TYPE){
				return this.stringValue;
			}else if(this.getValueType()==ProcessUnit.COMPLEX_TYPE){
				return "("+complexValue[0]+","+complexValue[1]+")";
			}else if(this.getValueType()==ProcessUnit.BIGCOMPLEX_TYPE){
				return "("+bigComplexValue[0].toString()+","+bigComplexValue[1].toString()+")";				
			}else{
				return stringValue;
			}
		}catch(NullPointerException npe){
			if (this.errorMessage==null){
				this.errorMessage="";
			}
			if (ScriptProcessor.locale.isJapanese()){
				this.errorMessage+="データが正常な値を保持していません: "+this.getErrorVariableName()+System.getProperty("line.separator");
			}else{
				this.errorMessage+="The stored data is invalid: "+this.getErrorVariableName()+System.getProperty("line.separator");
			}
			this.errorMessage+=System.getProperty("line.separator");
			this.error(this.errorMessage);
		}
		
		// Fallback text returned after a missing-value report that did not throw; it is not a
		// value of the unit.
		return "SYSTEM_PROCESS_NULL @ GET STR # PU ("+this+")"+System.getProperty("line.separator")+"EXIT";
	}

	/**
	 * Only booleans convert. A string must be exactly "true", "TRUE", "false" or "FALSE", with no
	 * trimming, and a match also caches booleanValue; " true" or "True" ends in throwError.
	 * Numeric and complex types end in throwError too, and struct or unknown types return the
	 * stored booleanValue.
	 */
	public boolean getBooleanValue(){
		try{
			if (automaticProcess){
				this.process();
			}
			if (this.getValueType()==ProcessUnit.BOOLEAN_TYPE){
				return this.booleanValue;
			}else if (this.getValueType()==ProcessUnit.INTEGER_TYPE){
				if (this.errorMessage==null){
					this.errorMessage="";
				}
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("bool型へ変換できません: "+"\""+integerValue+"\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a bool type value: "+"\""+integerValue+"\""
							+this.getErrorVariableName());
				}
				this.error(this.errorMessage);
			}else if (this.getValueType()==ProcessUnit.DECIMAL_TYPE){
				if (this.errorMessage==null){
					this.errorMessage="";
				}
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("bool型へ変換できません: "+"\""+decimalValue+"\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a bool type value: "+"\""+decimalValue+"\""
							+this.getErrorVariableName());
				}
				this.error(this.errorMessage);
			}else if (this.getValueType()==ProcessUnit.BIGINTEGER_TYPE){
				if (this.errorMessage==null){
					this.errorMessage="";
				}
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("bool型へ変換できません: "+"\""+bigIntegerValue+"\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a bool type value: "+"\""+bigIntegerValue+"\""
							+this.getErrorVariableName());
				}
				this.error(this.errorMessage);
			}else if (this.getValueType()==ProcessUnit.BIGDECIMAL_TYPE){
				if (this.errorMessage==null){
					this.errorMessage="";
				}
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("bool型へ変換できません: "+"\""+bigDecimalValue+"\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a bool type value: "+"\""+bigDecimalValue+"\""
							+this.getErrorVariableName());
				}
				this.error(this.errorMessage);
			}else if (this.getValueType()==ProcessUnit.STRING_TYPE){
				if (stringValue.equals("true") || stringValue.equals("TRUE")){
					this.booleanValue=true;
					return true;
				}else if (stringValue.equals("false") || stringValue.equals("FALSE")){
					this.booleanValue=false;
					return false;
				}else{
					if (this.errorMessage==null){
						this.errorMessage="";
					}
					if (ScriptProcessor.locale.isJapanese()){
						this.throwError("bool型へ変換できません: "+"\""+stringValue+"\""
								+this.getErrorVariableName());
					}else{
						this.throwError("Cannot convert to a bool type value: "+"\""+stringValue+"\""
								+this.getErrorVariableName());
					}
					this.errorMessage+=System.getProperty("line.separator");
					this.error(this.errorMessage);
				}
			}else if(this.getValueType()==ProcessUnit.COMPLEX_TYPE){
				if (this.errorMessage==null){
					this.errorMessage="";
				}
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("bool型へ変換できません: "+"\"("+complexValue[0]+","+complexValue[1]+")\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a bool type value: "+"\"("+complexValue[0]+","+complexValue[1]+")\""
							+this.getErrorVariableName());
				}
				this.errorMessage+=System.getProperty("line.separator");
				this.error(this.errorMessage);
			}else if(this.getValueType()==ProcessUnit.BIGCOMPLEX_TYPE){
				if (this.errorMessage==null){
					this.errorMessage="";
				}
				if (ScriptProcessor.locale.isJapanese()){
					this.throwError("bool型へ変換できません: "+"\"("+bigComplexValue[0].toString()+","+bigComplexValue[1].toString()+")\""
							+this.getErrorVariableName());
				}else{
					this.throwError("Cannot convert to a bool type value: "+"\"("+bigComplexValue[0].toString()+","+bigComplexValue[1].toString()+")\""
							+this.getErrorVariableName());
				}
				this.errorMessage+=System.getProperty("line.separator");
				this.error(this.errorMessage);
			}
			return this.booleanValue;
		}catch(NullPointerException npe){
			if (this.errorMessage==null){
				this.errorMessage="";
			}
			if (ScriptProcessor.locale.isJapanese()){
				this.errorMessage+="データが正常な値を保持していません。";
				this.errorMessage+="初期化されていないか、処理不能な演算が行われた可能性があります。"
					+this.getErrorVariableName();
			}else{
				this.errorMessage+="The stored data is invalid.";
				this.errorMessage+="It is uninitialized, or performed invalid operations."
					+this.getErrorVariableName();
			}
			this.error(this.errorMessage);
			this.error(this.errorMessage);
		}
		return false;
	}
	/**
	 * Each representation keeps its own field and setting one does not clear the others, so fields
	 * not named by valueType may hold older values. The big-number fields start null, which the
	 * getters report as invalid data.
	 */
	public long integerValue=0;
	public double decimalValue=0.0;
	public BigInteger bigIntegerValue;
	public BigDecimal bigDecimalValue;
	public String stringValue="";

	public boolean booleanValue=false;
	/**
	 * Created on first use with two slots, real then imaginary.
	 */
	private double[] complexValue;

	private BigDecimal[] bigComplexValue;


	/**
	 * Created lazily with the engine set at first use and kept afterwards, so a later
	 * setProcessEngine does not rebuild it.
	 */
	ProcessUnitBigDecimalCore bigDecimalCore=null;
	/**
	 * Returns what the core's getOrder reports for bigDecimalValue, creating the core on first
	 * use.
	 */
	public long getLastBigDecimalExponentPart(){
		// without an engine, print a stack trace showing the call site
		if (processEngine==null){
			try{
				processEngine.getMathContext();
			}catch(NullPointerException npe){
				npe.printStackTrace();
			}
		}
		if (bigDecimalCore==null){
			bigDecimalCore=new ProcessUnitBigDecimalCore(processEngine);
		}
		return bigDecimalCore.getOrder(bigDecimalValue);
	}
	
	
	/**
	 * The varfloat and varcomplex setters and getters route their BigDecimal values through here,
	 * apart from the raw varcomplex literal, so their digit rules come from the core built from
	 * processEngine.
	 */
	public BigDecimal getFixedDigitBigDecimal(BigDecimal value){
		// without an engine, print a stack trace showing the call site
		if (processEngine==null){
			try{
				processEngine.getMathContext();
			}catch(NullPointerException npe){
				npe.printStackTrace();
			}
		}
		if (bigDecimalCore==null){
			bigDecimalCore=new ProcessUnitBigDecimalCore(processEngine);
		}
		return bigDecimalCore.getFixedDigitBigDecimal(value);

	}
	

	/**
	 * When true, each value getter runs process() before reading.
	 */
	public boolean automaticProcess=true;
	/**
	 * Shared constants; bd_zero is 0.0 with scale 1, used as the imaginary part of real values in
	 * the varcomplex setters and getters after normalisation.
	 */
	public static final BigInteger  bi_ten=new BigInteger ("10");
	public static final BigInteger  bi_zero=new BigInteger ("0");
	public static final BigInteger  bi_one=new BigInteger ("1");
	public static final BigDecimal  bd_ten=new BigDecimal("1e1");
	public static final BigDecimal  bd_one_over_ten=new BigDecimal("1e-1");
	public static final BigDecimal  bd_zero=new BigDecimal("0.0");
	public static final BigDecimal  bd_one=new BigDecimal("1.0");
	
	/**
	 * Returns the fixed placeholder "{...}" whatever the unit holds; the getCapacity call only
	 * requires unit to be non-null.
	 */
	public static String getArrayLine(ProcessUnit unit){
		unit.getCapacity();
		String line="{";
		line+="...";
		line+="}";
		return line;
	}
	
	
	
	
	
}
