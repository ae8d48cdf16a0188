/*
 * Represents one statement of a script and turns it into an executable circuit. The constructor
 * strips the line address code from the text, then init() builds the main ProcessCircuit and
 * classifies the statement. A declaration of a built-in or struct type becomes a VARIABLE_TYPE
 * kernel with a declared unit, optional per-dimension length circuits and an initializer formula;
 * other text becomes a system, null or plain circuit kernel. ready() must run before process(): it
 * validates the declared name, adds the variable to the main circuit and compiles the formula,
 * caching the root unit that process() then runs. Errors are formatted with the statement text and
 * its line@file location, then forwarded to the engine and the parent scope.
 */
package fenrolio.process.kernel;

import java.util.StringTokenizer;

import fenrolio.process.ProcessCircuit;
import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.ProcessSyntaxException;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.decode.ProcessCodeConstructor;
import fenrolio.process.decode.ProcessCodeLoader;
import fenrolio.process.decode.ProcessCodeNameFilter;
import fenrolio.process.decode.ProcessCodeScopeForm;
import fenrolio.process.decode.ProcessCodeVariableConstructor;
import fenrolio.process.decode.ProcessCodeVariableForm;
import fenrolio.process.scope.ProcessScope;
import fenrolio.process.unit.KernelCallUnit;
import fenrolio.process.unit.NullProcessUnit;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.process.unit.ScopeCallUnit;

/**
 * getExecutionUnit casts this to ScopeCallKernel when kernelType is SCOPE_CALL_TYPE, so that
 * subclass shares all the state declared here.
 */
public class ProcessKernel {

	/**
	 * Passes the flag straight to the main circuit, so it needs mainCircuit to exist: after
	 * construction and before nullResource or disposeResource clear it.
	 */
	public void setRuntimeCompileSecurity(boolean security){
		this.mainCircuit.setRuntimeCompileSecurity(security);
	}
	
	public boolean constDefined = false;
	
	public boolean driverProcess = false;
	
	public ProcessProgram programInstance;
	
	public String fileName = "";
	
	public boolean errorDetection = true;
	
	private boolean variableInitialized = false;
		
	public boolean field = false;	
	
	public ProcessUnit[] processUnit;
	
	public ProcessUnit rootUnit;
	
	public ProcessCodeScopeForm form;
	
	public boolean error = false;
	
	public String errorMessage;
	
	public String errorInformation;
	
	/**
	 * Set by ready() once the formula is compiled, so later ready() calls skip recompiling.
	 */
	public boolean ready = false;
	
	protected int counter = 0;
	
	public String kernelID = "";
	
	public long lineNumber = 0;
	
	public ProcessCircuit mainCircuit;
	
	/**
	 * Expected as "line@file", e.g. "12@sample"; the getters below split it on '@', and the
	 * default empty string yields their unknown placeholders.
	 */
	public String lineAddressCode = "";
	
	public String programLine;
	
	public ProcessScope parentScope;
	
	/**
	 * Declared unit of a declaration statement; getVariable exposes it only while kernelType is
	 * VARIABLE_TYPE.
	 */
	ProcessUnit variable;
	
	/**
	 * 数式を格納
	 */
	public String processFormula = "";
		
	public boolean array = false;
	
	/**
	 * Kernel kinds stored in kernelType; getExecutionUnit and process choose their behaviour by
	 * them.
	 */
	public static int NULL_TYPE = 100;
	public static int CIRCUIT_TYPE = 101;
	public static int VARIABLE_TYPE = 102;
	public static int RETURN_TYPE = 104;
	public static int OUTPUT_TYPE = 200;
	public static int INPUT_TYPE = 201;
	public static int PRINT_TYPE = 202;
	public static int PRINTF_TYPE = 203;
	public static int SYSTEM_TYPE = 300;
	public static int SCOPE_CALL_TYPE = 301;
	public static int FUNCTION_CALL_TYPE = 302;
	public static int FUNCTION_MACRO_TYPE = 303;

	/**
	 * Starts as NULL_TYPE and is chosen during construction by setKernelType(String) or
	 * variableDeclaration.
	 */
	int kernelType = NULL_TYPE;
	String kernelName = "";
	
	/**
	 * Guards variableDeclaration so a declaration is parsed at most once per kernel, even when
	 * parsing produced no form.
	 */
	boolean variableMade = false;
	
	/**
	 * One circuit per array dimension, each compiled from that dimension's length formula; null
	 * for non-array statements.
	 */
	public ProcessCircuit[] indexCircuit;
	
	public String macroCode;
	
	/**
	 * Access modifiers taken from a leading public, private or protected token in
	 * setKernelType(String).
	 */
	public static int PUBLIC = 100;
	public static int PRIVATE = 200;
	public static int PROTECTED = 300;
	
	public int accessPermission = PUBLIC;
	
	public int getAccessPermission() {
		return accessPermission;
	}

	public void setAccessPermission(int accessPermission) {
		this.accessPermission = accessPermission;
	}

	
	/**
	 * Both default to Integer.MAX_VALUE until set and are copied into each circuit this kernel
	 * creates or compiles.
	 */
	public int kernelNumber = Integer.MAX_VALUE;
	public int scopeNumber = Integer.MAX_VALUE;


	public int getKernelNumber() {
		return kernelNumber;
	}


	public void setKernelNumber(int kernelNumber) {
		this.kernelNumber = kernelNumber;
	}


	public int getScopeNumber() {
		return scopeNumber;
	}


	public void setScopeNumber(int scopeNumber) {
		this.scopeNumber = scopeNumber;
	}


	public boolean isArray() {
		return array;
	}
	
	public boolean isFieldDefine() {
		return field;
	}
	
	public void setFieldDefine(boolean field) {
		this.field = field;
	}
	
	public void setConst(boolean constDefined) {
		this.constDefined = constDefined;
	}
	
	public boolean isConst() {
		return constDefined;
	}
	
	public void setErrorDetection(boolean errorDetection) {
		this.errorDetection = errorDetection;
	}
	
	public ProcessEngine processEngine;
	
	/**
	 * Picks the unit the engine runs: NULL_TYPE gets a fresh NullProcessUnit, CIRCUIT_TYPE the
	 * compiled root of the main circuit (null once the circuit is released), FUNCTION_CALL_TYPE
	 * null, and every other type a KernelCallUnit that calls back into this kernel.
	 */
	public ProcessUnit getExecutionUnit() {
		if(kernelType == NULL_TYPE) {
			return new NullProcessUnit();
		}else if(kernelType == CIRCUIT_TYPE) {
			if(mainCircuit == null) {
				return null;
			}
			return mainCircuit.getRootProcessUnit();
		}else if(kernelType == SCOPE_CALL_TYPE) {
			// The cast requires a SCOPE_CALL_TYPE kernel to be a ScopeCallKernel instance; any
			// other class throws ClassCastException here.
			ScopeCallUnit unit = new ScopeCallUnit((ScopeCallKernel)this,processEngine);
			unit.setProcessKernel(this);
			return unit;
		}else if(kernelType == FUNCTION_CALL_TYPE) {
			return null;
		}else {
			KernelCallUnit unit = new KernelCallUnit(this,processEngine);
			unit.setProcessKernel(this);
			return unit;
		}
	}
	
	public boolean isDriverProcess() {
		return driverProcess;
	}
	
	/**
	 * Leaves mainCircuit and the other references unset; addVariable builds a main circuit on
	 * demand.
	 */
	public ProcessKernel() {
	}
	
	/**
	 * True only if the main circuit and every non-null index circuit report const-only; a missing
	 * circuit does not make the result false.
	 */
	public boolean isConstOnly() {
		boolean result = true;
		if(mainCircuit != null) {
			if(!mainCircuit.isConstOnly()){
				result = false;
			}
		}
		if(indexCircuit != null) {
			for(int i=0;i<indexCircuit.length;i++) {
				if(indexCircuit[i] != null) {
					if(!indexCircuit[i].isConstOnly()){
						result = false;
					}
				}
			}
		}
		return result;
	}
	

	/**
	 * Like isConstOnly, but the main circuit is judged by its right-hand side alone. A
	 * non-constant right-hand side is still accepted when the circuit's root is the declared
	 * variable itself, or when the formula is the default SYSTEM_PROCESS_initialize( call that
	 * createCircuit substitutes for an omitted initializer.
	 */
	public boolean initConstOnly() {
		boolean result = true;
		if(mainCircuit != null) {
			if(!mainCircuit.isRightHandConstOnly()){
				
				if(getVariableProcessUnit() != mainCircuit.getRootProcessUnit() && 
						!mainCircuit.formulaLine.startsWith("SYSTEM_PROCESS_initialize(")) {
					result = false;
				}
			}
		}
		if(indexCircuit != null) {
			for(int i=0;i<indexCircuit.length;i++) {
				if(indexCircuit[i] != null) {
					if(!indexCircuit[i].isConstOnly()){
						result = false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Also forwards the program to the main circuit if one exists; index circuits keep the program
	 * they were given at creation.
	 */
	public void setProgram(ProcessProgram program) {
		this.programInstance = program;
		if(mainCircuit != null) {
			this.mainCircuit.setProgram(programInstance);
		}
	}
	
	public ProcessProgram getProgram() {
		return programInstance;
	}
	
	/**
	 * Breaks the enclosing root scope first and then stops the engine; processEngine must be set
	 * or this throws.
	 */
	public void callExit() {
		exit();
		processEngine.exit();
	}

	/**
	 * Stops only the enclosing root scope and leaves the engine running; does nothing without a
	 * parent scope.
	 */
	public void exit() {
		if(parentScope != null) {
			parentScope.breakRootScope();
		}
	}
	
	public void setParentScope(ProcessScope scope) {
		this.parentScope = scope;
	}
	
	/**
	 * Returns null, not parentScope.
	 */
	public ProcessScope getProcessScope() {
		return null;
	}

	/**
	 * Drops references without disposing the units or circuits they point to, unlike
	 * disposeResource, which disposes each first. Null entries and a null main circuit are
	 * absorbed by the NullPointerException handlers.
	 */
	public void nullResource() {
		counter = 0;
		programInstance = null;
		
		// processUnit may never have been filled; the circuit below is released either way.
		for(int i=0;processUnit != null && i < processUnit.length;i++) {
			try {
				processUnit[i] = null;
			}catch(NullPointerException e) {
			
			}
		}
		form = null;
		rootUnit = null;
		
		try {
			mainCircuit.nullResource();
			mainCircuit = null;
		}catch(NullPointerException e) {
			
		}
		
		try {
			if(indexCircuit != null) {
				for(int i=0;i<indexCircuit.length;i++) {
					indexCircuit[i] = null;
				}
			}
		}catch(NullPointerException e) {
			
		}
		
		programLine = null;
		
		processFormula = null;
		
		kernelID = null;
		
		kernelName = null;
	}
	
	/**
	 * Disposes each owned unit and circuit before dropping its reference, then clears the
	 * statement strings.
	 */
	public void disposeResource() {
		counter = 0;
		programInstance = null;
		
		// processUnit may never have been filled; the circuit below is released either way.
		for(int i=0;processUnit != null && i < processUnit.length;i++) {
			try {
				processUnit[i].disposeResource();
				processUnit[i] = null;
			}catch(NullPointerException e) {
			
			}
		}
		form = null;
		rootUnit = null;
		
		try {
			mainCircuit.disposeResource();
			mainCircuit = null;
		}catch(NullPointerException e) {
			
		}
		
		try {
			if(indexCircuit != null) {
				for(int i=0;i<indexCircuit.length;i++) {
					indexCircuit[i].disposeResource();
					indexCircuit[i] = null;
				}
			}
		}catch(NullPointerException e) {
			
		}
		
		programLine = null;
		
		processFormula = null;
		
		kernelID = null;
		
		kernelName = null;
	}
	
	/**
	 * Fields are assigned before init() because init builds the main circuit from programLine and
	 * the numbers, engine and program set here.
	 */
	public ProcessKernel(String line,int kernelNumber,int scopeNumber,ProcessEngine engine,ProcessProgram program) {

		this.kernelNumber = kernelNumber;
		this.scopeNumber = scopeNumber;
		this.processEngine = engine;
		this.programLine = line;
		this.programInstance = program;
		
		// 行アドレスコードを取り除く
		ProcessCodeLoader pl = new ProcessCodeLoader();
		pl.setProcessEngine(processEngine);
		// escape, removeLineAddressCode and unescape all edit this one buffer in place, which is
		// why its text is read back afterwards.
		StringBuffer sb = new StringBuffer(this.programLine);
		pl.escape(sb);
		pl.removeLineAddressCode(sb);
		pl.unescape(sb);
		pl.dispose();
		pl = null;
		this.programLine = sb.toString();
		
		// parentScope is still null here, so ready() assigns it to the main circuit again later.
		init();
	}

	/**
	 * Returns the declared unit only for declaration kernels, so getVariableProcessUnit gives null
	 * for other kinds even after setVariable.
	 */
	public ProcessUnit getVariable() {
		if(kernelType == VARIABLE_TYPE) {
			return variable;
		}
		return null;
	}
	
	public void setVariable(ProcessUnit variable) {
		this.variable = variable;
	}
	
	public void setVariableProcessUnit(ProcessUnit variable) {
		this.variable = variable;
	}

	public void setLineAddress(String lineAddressCode) {
		this.lineAddressCode = lineAddressCode;
	}
	
	public String getFunctionName() {
		return "NOT FUNCTION";
	}

	public void setKernelName(String kernelName) {
		this.kernelName = kernelName;
	}

	public String getKernelName() {
		return kernelName;
	}

	public ProcessUnit getVariableProcessUnit() {
		return getVariable();
	}

	public void setKernelID(String ID) {
		this.kernelID = ID;
	}
	
	public String getKernelID() {
		return this.kernelID;
	}
	
	/**
	 * Builds the main circuit from the stripped line before classifying it; classification may set
	 * kernelType, processFormula, variable, indexCircuit, const and the access permission.
	 */
	public void init() {
		mainCircuit = new ProcessCircuit(programLine,1024,kernelNumber,scopeNumber,processEngine);
		mainCircuit.setProgram(programInstance);
		mainCircuit.parentScope = parentScope;
		mainCircuit.setProcessKernel(this);
		setKernelType(programLine);
	}
	
	/**
	 * Must run before process(). For declarations it rejects a missing unit, an empty name or a
	 * name refused by ProcessCodeNameFilter, reporting the reason and leaving ready false.
	 */
	public void ready() {
		if(kernelType == VARIABLE_TYPE) {
			if(variable == null) {
				if(ScriptProcessor.locale.isJapanese()) {
					error("文を解釈できません。変数の宣言としては、不正な記述形式です。");
				}else {
					error("Cannot interpret the statement. Incorrect for variable declaration statement.");
				}
				return;
			}else if(variable.getName().length() == 0) {
				if(ScriptProcessor.locale.isJapanese()) {
					error("文を解釈できません。変数の宣言としては、変数名（識別子）の記述がありません。");
				}else {
					error("Cannot interpret the statement. Incorrect for variable declaration statement (no variable name is declared).");
				}
				return;
			}else if(!ProcessCodeNameFilter.filtering(variable.getName())) {
				error(ProcessCodeNameFilter.getInfo(variable.getName()));
				return;
			}
		}
		
		// Compilation happens once; later calls only repeat the validation above.
		if(!ready) {
			
			mainCircuit.parentScope = parentScope;
			if(kernelType == VARIABLE_TYPE) {
				if(variable != null) {
					// The declared unit is added before compiling, so the formula is compiled with
					// it already in the circuit.
					mainCircuit.addVariable(variable,true);
				}
			}
			
			mainCircuit.setConst(this.isConst());
			// processFormula is the initializer for declarations and the whole line for plain
			// circuits.
			createCircuit(processFormula);
			if(mainCircuit != null) {
				rootUnit = mainCircuit.getRootProcessUnit();
				ready = true;
			}
		}
	}
	
	public void setKernelType(int type) {
		this.kernelType = type;
	}
	
	public int getKernelType() {
		return this.kernelType;
	}

	/**
	 * Recompiles from processFormula; unlike ready() it checks neither the variable nor the ready
	 * flag.
	 */
	public void createCircuit() {
		createCircuit(processFormula);
		rootUnit = mainCircuit.getRootProcessUnit();
	}

	/**
	 * 初期化式が記述されていた場合に true を返す。
	 * 省略されて 0 や "" で初期化される場合は false を返す。
	 */
	public boolean isVariableInitialized() {
		return variableInitialized;
	}
	
	/**
	 * A formula made only of spaces and tabs counts as omitted: variableInitialized becomes false
	 * and, for a declaration, the formula is replaced by a default initializer. For example, a
	 * declared x with a blank initializer compiles "SYSTEM_PROCESS_initialize(x)". Any other text
	 * sets variableInitialized true and is compiled as given.
	 */
	public void createCircuit(String formula) {
		
		if(formula.replaceAll(" ", "").replaceAll("\t", "").length() == 0) {
			variableInitialized = false;
			if(getKernelType() == VARIABLE_TYPE) {
				formula = "SYSTEM_PROCESS_initialize("+variable.getName()+")";
			}
		}else {
			variableInitialized = true;
		}
		
		mainCircuit.createCircuit(formula);
		mainCircuit.setKernelNumber(kernelNumber);
		mainCircuit.setScopeNumber(scopeNumber);
		// Index circuits are recompiled too, so a declaration's length formulas are compiled along
		// with its initializer; each index entry must be non-null.
		if(indexCircuit != null) {
			for(int i=0;i<indexCircuit.length;i++) {
				indexCircuit[i].createCircuit();
				indexCircuit[i].setKernelNumber(kernelNumber);
				indexCircuit[i].setScopeNumber(scopeNumber);
			}
		}
		
		rootUnit = mainCircuit.getRootProcessUnit();
	}
	
	/**
	 * Classifies the statement by its leading tokens. An optional public, private or protected
	 * sets accessPermission, and const may come before or after the type, so "private const int a
	 * = 1" and "int const a = 1" both give type int with const set. Any built-in or struct type,
	 * with or without & or [ suffixes, makes a declaration; otherwise a SYSTEM_PROCESS_KERNEL_
	 * prefix, an empty or ";" line, or anything else selects SYSTEM_TYPE, NULL_TYPE or
	 * CIRCUIT_TYPE.
	 */
	public void setKernelType(String formula) {
		
		int p = ProcessCodeConstructor.getLHSEndIndex(formula);
		
		// 左辺の範囲が不正な場合はここで例外となる
		formula.substring(0,p);
		
		String token = "";
		String type = "";	
		
		// Splits on whitespace only, so a type written against its suffix, such as int[3] or int&,
		// stays one token and is matched by the startsWith checks below.
		StringTokenizer st = new StringTokenizer(formula); 
		if(st.hasMoreTokens()) {
			type = st.nextToken();
			
			if(type.equals("public")) {
				type = st.nextToken();
				accessPermission = PUBLIC;
			}else if(type.equals("private")) {
				type = st.nextToken();
				accessPermission = PRIVATE;
			}else if(type.equals("protected")) {
				type = st.nextToken();
				accessPermission = PROTECTED;
			}
			
			if(type.equals("const")) {
				this.setConst(true);
				type = st.nextToken();
			}
		}
		if(st.hasMoreTokens()) {
			token = st.nextToken();
			if(token.equals("const")) {
				this.setConst(true);
				token = st.nextToken();
			}
		}
		
		
		// Whitespace-free copy, used only to detect system commands and empty statements; the
		// regex \t matches a tab.
		String codes = formula.replaceAll(" ", "").replaceAll("\\t", "");
		
		try {
			if(type.equals("int")) {
				variableDeclaration(formula);
			}else if(type.equals("long")) {
				variableDeclaration(formula);
			}else if(type.startsWith( "int&") || type.startsWith( "long&")) {
				variableDeclaration(formula);
			}else if(type.startsWith("int[") || type.startsWith("long[") ) {
				//array
				variableDeclaration(formula);
			}else if(type.equals("double") || type.equals("float")) {
				variableDeclaration(formula);
			}else if(type.startsWith("double&") || type.startsWith("float&") || type.startsWith("double[") || type.startsWith("float[")) {
				variableDeclaration(formula);
			}else if(type.equals("varint")) {
				variableDeclaration(formula);
			}else if(type.startsWith("varint&") || type.startsWith("varint[") ) {
				variableDeclaration(formula);
			}else if(type.equals("varfloat")) {
				variableDeclaration(formula);
			}else if(type.startsWith("varfloat&") || type.startsWith("varfloat[")) {
				variableDeclaration(formula);
			}else if(type.equals("complex")) {
				variableDeclaration(formula);
			}else if(type.startsWith("complex&") || type.startsWith("complex[")) {
				variableDeclaration(formula);
			}else if(type.equals("varcomplex")) {
				variableDeclaration(formula);
			}else if(type.startsWith("varcomplex&") || type.startsWith("varcomplex[")) {
				variableDeclaration(formula);
			}else if(type.equals("string")) {
				variableDeclaration(formula);
			}else if(type.startsWith( "string&")) {
				variableDeclaration(formula);
			}else if(type.startsWith( "string[")) {
				variableDeclaration(formula);
			}else if(type.equals("bool") || type.equals("boolean")) {
				variableDeclaration(formula);
			}else if(type.startsWith( "bool&") || type.startsWith( "bool[")|| type.startsWith( "boolean&") || type.startsWith( "boolean[")) {
				variableDeclaration(formula);
			}else if(type.equals("SYSTEM_PROCESS_VARIABLE_TYPE_UNDEFINED")) {
				variableDeclaration(formula);
			}else if(type.startsWith( "SYSTEM_PROCESS_VARIABLE_TYPE_UNDEFINED&")|| type.startsWith( "SYSTEM_PROCESS_VARIABLE_TYPE_UNDEFINED[")) {
				// Built-in types are tested first. Struct names are looked up in the program, also
				// after cutting the token at its first '[' or '&', so struct arrays and references
				// declare variables too. programInstance must be set to reach this check.
				variableDeclaration(formula);
			}else if(programInstance.getStruct(type) != null || 
					(0 <= type.indexOf("[") && programInstance.getStruct(type.substring(0,type.indexOf('['))) != null) ||
					(0 <= type.indexOf("&") && programInstance.getStruct(type.substring(0,type.indexOf('&'))) != null)){
				//オリジナルクラス型定義
				variableDeclaration(formula);
			}else if(codes.startsWith("SYSTEM_PROCESS_KERNEL_")){
				//System command process			
				kernelType = SYSTEM_TYPE;
			}else if(codes.equals("") || codes.equals(";")){
				kernelType = NULL_TYPE;
			}else {
				//Circuit
				kernelType = CIRCUIT_TYPE;

				// For a plain circuit, the whole line is compiled, not just a right-hand side.
				this.processFormula = formula;
				
				if(this.processFormula == null){
					this.processFormula = "";
				}
			}
		}catch(ProcessSyntaxException e) {
			error(e.getInfoMessage());
			return;
		}
	}

	/**
	 * Compiles only the index circuits, the same step createCircuit(String) performs after the
	 * main circuit.
	 */
	public void initIndexCircuit() {
		if(indexCircuit != null) {
			for(int i=0;i<indexCircuit.length;i++) {
				indexCircuit[i].createCircuit();
				indexCircuit[i].setKernelNumber(kernelNumber);
				indexCircuit[i].setScopeNumber(scopeNumber);
			}
		}
	}

	/**
	 * Reads each index circuit's root value, in order, as the length of that dimension and sets
	 * the lengths on the variable; e.g. index values 3 and 4 give lengths {3, 4}. The (int) cast
	 * narrows each value by Java's rules.
	 */
	public void formatArray() {
		int[] length = new int[indexCircuit.length];
		for(int i=0;i<indexCircuit.length;i++) {
			length[i] = (int)indexCircuit[i].getRootProcessUnit().getIntegerValue();
		}
		variable.setLength(length);
	}
	

	/**
	 * Parses a declaration once and returns true only on the first successful parse. kernelType
	 * becomes VARIABLE_TYPE even when no form is produced; variable is then not assigned, and
	 * ready() reports the statement as an invalid declaration.
	 */
	public boolean variableDeclaration(String formula) {
		if(variableMade) {
			return false;
		}
		kernelType = VARIABLE_TYPE;
				
		ProcessCodeVariableConstructor constructor = new ProcessCodeVariableConstructor();
		ProcessCodeVariableForm form = constructor.construct(formula,programInstance);
		
		if(form != null) {
			
			variable = form.unit;
			
			if(variable.arrayType) {
				array = true;
			}
			
			variable.setProcessEngine(processEngine);
			
			// One circuit per dimension, built from that dimension's length formula; createCircuit
			// or initIndexCircuit compiles them later.
			if(form.array) {
				indexCircuit = new ProcessCircuit[form.dimension];
				for(int i=0;i<form.dimension;i++) {
					indexCircuit[i] = new ProcessCircuit(form.lengthFormula[i],1024,kernelNumber,scopeNumber,processEngine);
					indexCircuit[i].setProgram(programInstance);
					indexCircuit[i].setProcessKernel(this);
				}
			}

			// processFormula now holds only the initializer, which ready() compiles; a blank one
			// is replaced there by the default initializer.
			processFormula = form.initFormula;
			
			variableMade = true;
			
			return true;
		}else {
			variableMade = true;
		}
		
		return false;
	}

	public void addVariable(ProcessUnit[] processUnit) {
		for(int i=0;i<processUnit.length;i++) {
			addVariable(processUnit[i]);
		}
	}
	
	/**
	 * If the main circuit is missing, a new one is built from programLine and compiled with an
	 * empty formula, so the unit has a circuit to join. The unit is added to every index circuit
	 * as well, so length formulas see the same variables.
	 */
	public void addVariable(ProcessUnit unit) {
		if(mainCircuit == null) {
			mainCircuit = new ProcessCircuit(programLine,1024,kernelNumber,scopeNumber,processEngine);
			mainCircuit.setProgram(programInstance);
			mainCircuit.setProcessKernel(this);
			mainCircuit.createCircuit("");
		}
		mainCircuit.addVariable(unit);
		if(indexCircuit != null) {
			for(int i=0;i<indexCircuit.length;i++) {
				indexCircuit[i].addVariable(unit);
			}
		}
	}

	public ProcessCircuit getMainProcessCircuit() {
		return mainCircuit;
	}
	
	/**
	 * Runs the compiled root unit, so ready() or createCircuit must have set rootUnit first.
	 */
	public void process() {
		if(kernelType == CIRCUIT_TYPE) {
			rootUnit.process();
		}else if(kernelType == VARIABLE_TYPE) {
			// For an array declaration, lengths are set before the initializer runs. Other kernel
			// types do nothing here. A reference to an array has the lengths of its target, which
			// setLength would empty.
			if(variable.arrayType && variable.getReference() == variable) {
				formatArray();
			}
			rootUnit.process();
		}
	}
	
	public ProcessUnit call(ProcessUnit[] units) {
		return null;
	}
	
	/**
	 * Does nothing when errorDetection is off. Otherwise it records the message, reports it to the
	 * engine and the parent scope, and breaks the root scope, which stops execution of the
	 * enclosing code.
	 */
	public void error(String information) {
		if(errorDetection == false) {
			return;
		}
		// The same message is reported once, though ForScope compiles its condition twice.
		if(error && information != null && information.equals(errorInformation)) {
			return;
		}
		// error must be set before getErrorMessage runs, because that method returns an empty
		// string while error is false.
		error = true;

		errorInformation = information;

		errorMessage = getErrorMessage();
		
		if(processEngine != null) {
			processEngine.error(errorMessage);
		}
		
		if(parentScope != null) {
			parentScope.error(errorMessage);
			
			parentScope.breakRootScope();
		}
	}
	
	public boolean hasError() {
		return error;
	}
	
	/**
	 * Returns the part after '@' for a "line@file" code such as "12@sample" (giving "sample"), and
	 * "UNKNOWN" for a null code or one that does not split into exactly two parts.
	 */
	public String getFileName() {
		if(lineAddressCode == null) {
			return "UNKNOWN";
		}
		String[] sp = lineAddressCode.split("@");
		if(sp.length == 2) {
			return sp[1];
		}else {
			return "UNKNOWN";
		}
	}

	/**
	 * ファイル内の行数
	 */
	public String getLineIndex() {
		// Returns the part before '@', e.g. "12" for "12@sample", or "???" when the code is null
		// or does not have exactly two parts.
		if(lineAddressCode == null) {
			return "???";
		}
		String[] sp = lineAddressCode.split("@");
		if(sp.length == 2) {
			return sp[0];
		}else {
			return "???";
		}
	}
	
	/**
	 * Same split as getFileName, but an unusable code gives null instead of a placeholder.
	 */
	public String getFileNameFromLineAddressCode() {
		if(lineAddressCode == null) {
			return null;
		}
		
		String[] sp = lineAddressCode.split("@");
		
		if(sp.length == 2) {
			return sp[1];
		}else {
			return null;
		}
	}
	
	/**
	 * Same split as getLineIndex, but an unusable code gives null instead of a placeholder.
	 */
	public String getLineCodeFromLineAddressCode() {
		if(lineAddressCode == null) {
			return null;
		}
		
		String[] sp = lineAddressCode.split("@");
		
		if(sp.length == 2) {
			return sp[0];
		}else {
			return null;
		}
	}
	
	public String getErrorMessage() {
		return getErrorMessage(errorInformation);
	}
	
	/**
	 * Builds a three-part report: location, statement text and the given information, each
	 * followed by the platform line separator, in Japanese or English by locale. Returns an empty
	 * string while no error is recorded.
	 */
	public String getErrorMessage(String information) {
		if(programLine == null) {
			programLine = "???";
		}
		
		// A statement whose text, ignoring whitespace, starts with "return=" is shown as "return
		// "; the rewrite is stored back into programLine, so it persists after this call.
		if(0 <= programLine.indexOf("return=")){
			if(programLine.replaceAll(" ", "").replaceAll("\t", "").replaceAll("\r", "").replaceAll("\n", "").startsWith("return=")){
				programLine = programLine.replaceFirst("return=", "return ");
			}
		}
		
		String errorMessage = "";
		
		if(!error) {
			return errorMessage;
		}
		
		String code = programLine;
		
		//removeTab
		while(code.startsWith(" ") ||	
				code.startsWith("\t") ||	
				code.startsWith("　")) {	
			code = code.substring(1,code.length());	
		}
		
		if(0 <= code.indexOf("SYSTEM_PROCESS")) {
			//エラーメッセージから消す
			code = code.replaceAll("SYSTEM_PROCESS_VARIABLE_TYPE_UNDEFINED ", "");
		}
		
		if(0 <= code.indexOf("SYSTEM_PROCESS_CAUTION_SEMICOLON_NOT_FOUND")) {
			code = code.replaceAll("SYSTEM_PROCESS_CAUTION_SEMICOLON_NOT_FOUND", "");
		}
		
		try {
			// For an array initializer, the text after "INITIALIZER_CODE=" (17 characters, hence
			// +17) up to the last two characters replaces everything from the
			// SYSTEM_PROCESS_ARRAY_INITIALIZER( marker on. Escaped quotes \" are turned back into
			// " and a ';' is appended.
			if(0 <= code.indexOf("SYSTEM_PROCESS_ARRAY_INITIALIZER(")) {
				String initializer = code.substring(code.indexOf("INITIALIZER_CODE=")+17,code.length()-2);
				
				initializer = initializer.replaceAll("\\\\\"", "\"");		
				
				code = code.substring(0,code.indexOf("SYSTEM_PROCESS_ARRAY_INITIALIZER("));
				
				code = code + initializer + ";";
			}
		}catch(Exception e) {
			//取り出せない場合はそのまま表示する
		}
		
		if(lineAddressCode == null) {
			if(ScriptProcessor.locale.isJapanese()) {
				errorMessage += "[ 場所 ] " + "???" + System.getProperty("line.separator");
				errorMessage += "[ 内容 ] " + code + System.getProperty("line.separator");
			}else {
				errorMessage += "[ LINE ] " + "???" + System.getProperty("line.separator");
				errorMessage += "[ CODE ] " + code + System.getProperty("line.separator");
			}
		}else {

			// Exactly two parts give file and line. Fewer give "???". More take the last part as
			// the file and rejoin the rest with '@' as the line, e.g. "3@7@lib" gives file "lib"
			// and line "3@7".
			String[] sp = lineAddressCode.split("@");
			
			if(sp.length == 2) {
				String place = sp[1];
				String lineNo = sp[0];
				
				if(ScriptProcessor.locale.isJapanese()) {
					errorMessage += "[ 場所 ] " + place + " : " + lineNo + " 行目付近" + System.getProperty("line.separator");
					errorMessage += "[ 内容 ] " + code + System.getProperty("line.separator");
				}else {
					errorMessage += "[ LINE ] " + place + " : " + "Near the line " + lineNo + "" + System.getProperty("line.separator");
					errorMessage += "[ CODE ] " + code + System.getProperty("line.separator");
				}
			}else if(sp.length < 2) {
				if(ScriptProcessor.locale.isJapanese()) {
					errorMessage += "[ 場所 ] " + "???" + System.getProperty("line.separator");
					errorMessage += "[ 内容 ] " + code + System.getProperty("line.separator");
				}else {
					errorMessage += "[ LINE ] " + "???" + System.getProperty("line.separator");
					errorMessage += "[ CODE ] " + code + System.getProperty("line.separator");					
				}

			}else if(2 < sp.length) {

				String place = sp[sp.length-1];

				String lineNo = "";
				for(int j=0;j<sp.length-1;j++) {
					lineNo += sp[j];
					if(j < sp.length - 2) {
						lineNo += "@";
					}
				}
				
				if(ScriptProcessor.locale.isJapanese()) {
					errorMessage += "[ 場所 ] " + place + " : " + lineNo + System.getProperty("line.separator");
					errorMessage += "[ 内容 ] " + code + System.getProperty("line.separator");
				}else {
					errorMessage += "[ LINE ] " + place + " : " + lineNo + System.getProperty("line.separator");
					errorMessage += "[ CODE ] " + code + System.getProperty("line.separator");
				}
			}
		}
		
		if(ScriptProcessor.locale.isJapanese()) {
			errorMessage += "[ 詳細 ] " + information;
		}else {
			errorMessage += "[ INFO ] " + information;
		}
		
		errorMessage += System.getProperty("line.separator");
		
		return errorMessage;
	}

	/**
	 * Returns the same circuit as getMainProcessCircuit.
	 */
	public ProcessCircuit getProcessCircuit() {
		return mainCircuit;
	}
}
