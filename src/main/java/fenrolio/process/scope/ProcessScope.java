/*
 * Turns a block of script source into one kernel per statement and runs those kernels in order,
 * keeping the variables, break and continue state of that block. The constructor splits the source
 * with getProgramLines, which first expands comma-separated declarations through
 * decodeMultiDefineLine. init then builds a kernel for each statement and checks that else-if and
 * else follow an if. ready, through scopeReady, hands each kernel the variables declared at or
 * before it, registers struct and array units for freeing and caches each kernel's execution unit;
 * initConst and process read those cached units, so ready must run first. Break and continue are
 * flags that the break methods set on this scope and pass up through parentScope, and process
 * checks them before each statement.
 */
package fenrolio.process.scope;

import java.util.StringTokenizer;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.ProcessRuntimeException;
import fenrolio.process.ProcessSyntaxException;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.decode.ProcessCodeScopeConstructor;
import fenrolio.process.kernel.FunctionReturnKernel;
import fenrolio.process.kernel.ProcessKernel;
import fenrolio.process.kernel.RoopContinueKernel;
import fenrolio.process.kernel.RoopReturnKernel;
import fenrolio.process.kernel.ScopeCallKernel;
import fenrolio.process.unit.BigDecimalArrayUnit;
import fenrolio.process.unit.BigIntegerArrayUnit;
import fenrolio.process.unit.BooleanArrayUnit;
import fenrolio.process.unit.DecimalArrayUnit;
import fenrolio.process.unit.IntegerArrayUnit;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.process.unit.StringArrayUnit;
import fenrolio.process.unit.StructArrayUnit;
import fenrolio.process.unit.StructUnit;
import fenrolio.text.BufferedStringOperator;
import fenrolio.text.StringSplitter;

public class ProcessScope {

	public boolean STACK_TRACE = false;

	public ProcessScope() {
	}
	
	public ProcessUnit[] getGlobalUnit(){
		return globalUnit;
	}

	/**
	 * One kernel per statement, in source order; its indexes line up with programLines and
	 * executionUnit.
	 */
	public ProcessKernel[] processKernel;
	/**
	 * Variables this scope holds, grown one slot per addProcessUnit call by copying into a longer
	 * array.
	 */
	public ProcessUnit[] variableUnit;
	/**
	 * Struct and array units declared in this scope; free() releases the first freeableCounter of
	 * them after each completed pass.
	 */
	public ProcessUnit[] freeableUnit;


	public ProcessUnit[] globalUnit;

	public boolean lastIfStatus = false;

	public int headLineIndex = 0;

	public ProcessEngine processEngine;

	/**
	 * With exactly one statement, that kernel is cast to ScopeCallKernel, which throws
	 * ClassCastException if it is some other kind; with any other statement count it returns null.
	 */
	public ScopeCallKernel getRootProcessKernel() {
		if (processKernel.length == 1)
			return (ScopeCallKernel) processKernel[0];

		return null;
	}
	
	ProcessKernel errorKernel;
	
	public void setErrorKernel(ProcessKernel kernel){
		errorKernel = kernel;
	}
	
	public ProcessKernel[] getProcessKernel(){
		return processKernel;
	}

	/**
	 * Forwards the flag to each kernel, so it needs init to have filled processKernel.
	 */
	public void setRuntimeCompileSecurity(boolean security){
		for (int i = 0; i < processKernel.length; i++)
			processKernel[i].setRuntimeCompileSecurity(security);
	}

	public boolean errorDetection = true;

	/**
	 * init and scopeReady copy this value into the kernels, so a change made after scopeReady does
	 * not reach them.
	 */
	public void setErrorDetection(boolean errorDetection) {
		this.errorDetection = errorDetection;
	}

	public void setLineAddressCode(String addresscode){
		
	}

	/**
	 * Incremented by addFreeable; a negative value, which the shown code never sets itself, makes
	 * both scopeProcess and free() skip freeing.
	 */
	public int freeableCounter = 0;
	/**
	 * Counts addProcessUnit calls; the array overload adds one per call, not one per unit.
	 */
	public long counter = 0;

	public String errorMessage = "";
	public String kernelErrorMessage = "";
	public String scopeErrorMessage = "";

	public String scopeInfo = "Uninitialized Scope";

	public String argumentLine = "";

	/**
	 * Numbers ordinary statements from 1 through countKernel; scope-call lines do not take a
	 * number.
	 */
	protected int kernelCounter = 0;

	public ProcessUnit returnUnit;

	public String programLine;

	public void setProgram(ProcessProgram program) {
		this.programInstance = program;
	}

	public ProcessProgram getProgram() {
		return programInstance;
	}

	public boolean isProcessing = false;

	/**
	 * Drops every reference without calling disposeResource on units, though each kernel still
	 * gets nullResource; the NullPointerException catches let slots that are already null be
	 * skipped. With processEngine null afterwards, scopeProcess returns before running any
	 * statement.
	 */
	public void nullResource(){
		{
			try{
				freeableCounter = 0;
				counter = 0;
				kernelCounter = 0;
				programInstance = null;
			}catch(NullPointerException e){}
		}
		for(int i=0;i<freeableUnit.length;i++){
			try{
				freeableUnit[i] = null;
			}catch(NullPointerException e){}
		}
		for(int i=0;i<variableUnit.length;i++){
			try{
				variableUnit[i] = null;
			}catch(NullPointerException e){}
		}
		for(int i=0;i<processKernel.length;i++){
			try{
				processKernel[i].nullResource();
				processKernel[i] = null;
			}catch(NullPointerException e){}
		}
		if(globalUnit != null)
		for(int i=0;i<globalUnit.length;i++){
			if(null != globalUnit[i]){
				globalUnit[i] = null;
			}
		}
				
		{
			processEngine = null;
			kernelErrorMessage = null;
			scopeErrorMessage = null;
		}
		{
			for(int i=0;i<programLines.length;i++){
				try{
					programLines[i] = null;
				}catch(NullPointerException e){}
			}
			programLines = null;
		}		
		{
				try{
					returnUnit = null;
				}catch(NullPointerException e){}
		}
}

	/**
	 * Same release as nullResource, except that variables, kernels and the return unit get
	 * disposeResource before their references are dropped; freeable units are only dropped.
	 */
	public void disposeResource(){
		{
			try{
				freeableCounter = 0;
				counter = 0;
				kernelCounter = 0;
				programInstance = null;
			}catch(NullPointerException e){}
		}
		for(int i=0;i<freeableUnit.length;i++){
			try{
				freeableUnit[i] = null;
			}catch(NullPointerException e){}
		}
		for(int i=0;i<variableUnit.length;i++){
			try{
				variableUnit[i].disposeResource();
				variableUnit[i] = null;
			}catch(NullPointerException e){}
		}
		for(int i=0;i<processKernel.length;i++){
			try{
				processKernel[i].disposeResource();
				processKernel[i] = null;
			}catch(NullPointerException e){}
		}
		if(globalUnit != null)
		for(int i=0;i<globalUnit.length;i++){
			if(null != globalUnit[i]){
				globalUnit[i] = null;
			}
		}
				
		{
			processEngine = null;
			kernelErrorMessage = null;
			scopeErrorMessage = null;
		}
		{
			for(int i=0;i<programLines.length;i++){
				try{
					programLines[i] = null;
				}catch(NullPointerException e){}
			}
			programLines = null;
		}		
		{
				try{
					returnUnit.disposeResource();
					returnUnit = null;
				}catch(NullPointerException e){}
		}
	}

	public void setParentScope(ProcessScope parent) {
		parentScope = parent;
	}

	/**
	 * Messages pile up, one per line, in errorMessage, and the error flag stays set; nothing in
	 * this class clears either.
	 */
	public void error(String kernelErrorMessage) {
		error = true;
		errorMessage += kernelErrorMessage;
		errorMessage += System.getProperty("line.separator");
	}

	/**
	 * Pre-increment, so the first ordinary statement gets number 1.
	 */
	public int countKernel() {
		kernelCounter++;
		return kernelCounter;
	}

	public String getProgramLine() {
		return programLine;
	}

	/**
	 * Stays at Integer.MAX_VALUE until the constructor sets it; init uses it as the "_S" suffix of
	 * kernel names.
	 */
	public int scopeNumber = Integer.MAX_VALUE;

	public int getScopeNumber() {
		return scopeNumber;
	}

	public void setScopeNumber(int scopeNumber) {
		this.scopeNumber = scopeNumber;
	}

	public boolean error = false;

	public ProcessScope parentScope;
	public ProcessProgram programInstance;

	public void setReturnUnit(ProcessUnit returnUnit) {
		this.returnUnit = returnUnit;
	}

	public ProcessUnit getReturnUnit() {
		return returnUnit;
	}

	/**
	 * breakScope makes the running loop stop before its next statement; exitScope then calls exit
	 * and disposeResource on each kernel, skipping null slots through the catch.
	 */
	public void exit() {
		breakScope();
		exitScope();
	}

	public void exitScope() {
		for (int i = 0; i < processKernel.length; i++) {
			try {
				processKernel[i].exit();
				processKernel[i].disposeResource();
			} catch (NullPointerException e) {
			}
		}
	}

	/**
	 * The order matters: scopeNumber, processEngine, programLines and programInstance must all be
	 * set before init, which passes them to every kernel it creates.
	 */
	public ProcessScope(String programLine, int scopeNumber,
			ProcessEngine processEngine, ProcessProgram program,
			ProcessCodeScopeConstructor scopeCustomBuilder) {
		setScopeNumber(scopeNumber);
		this.processEngine = processEngine;
		this.programLine = programLine;
		this.programLines = getProgramLines(programLine);
		this.programInstance = program;
		init(scopeCustomBuilder);
	}

	public void setEngine(ProcessEngine engine) {
		this.processEngine = engine;
	}

	/**
	 * Does nothing when no engine is attached.
	 */
	public void showErrorMessage(String str) {
		try {
			processEngine.showErrorMessage(str);
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Parallel to processKernel and filled by scopeReady; initConst swaps each evaluated
	 * constant's entry for a new bare ProcessUnit.
	 */
	public ProcessUnit[] executionUnit;

	public String[] programLines;

	public void init(ProcessCodeScopeConstructor scopeCustomBuilder) {

		// Resets the arrays so that a repeated init does not keep variables or freeable units from
		// an earlier build.
		processKernel = new ProcessKernel[0];
		variableUnit = new ProcessUnit[0];
		freeableUnit = new ProcessUnit[0];

		int lineCount = programLines.length;
		processKernel = new ProcessKernel[lineCount];

		// These flags record whether the previous statement was an if or an else-if; any other
		// statement clears both, so else-if and else are accepted only straight after one of those
		// two.
		boolean before1ScopeCallKernelIsIf = false;

		boolean before1ScopeCallKernelisElseIf = false;

		for (int i = 0; i < lineCount; i++) {
			// text between an unquoted '$' and the next '#' is the line address
			String lineAddressCode = "";
			boolean findDollar = false;
			// Every character from an unquoted '$' through the next '#' is replaced by a space,
			// which keeps the line's length and keeps the address out of the kernel. Only the
			// first address is collected. For example, "$L12# x = 1" gives the address "L12" and
			// the line "      x = 1". A quote preceded by a backslash does not toggle quote state.
			if (0 <= programLines[i].indexOf("$")) {
				char[] replaceCharArray = new char[programLines[i].length()];
				boolean inQuo = false;
				boolean hashFound = false;
				for (int j = 0; j < programLines[i].length(); j++) {
					char c = programLines[i].charAt(j);
					if ((c == '"')
							&& ((j == 0) || (programLines[i].charAt(j - 1) != '\\'))) {
						inQuo = !inQuo;
					}
					if (c == '$' && inQuo == false)
						findDollar = true;
					if (findDollar) {
						replaceCharArray[j] = ' ';
						if (c != '$' && c != '#' && hashFound == false)
							lineAddressCode += c;
					} else {
						replaceCharArray[j] = c;
					}
					if (c == '#' && inQuo == false) {
						findDollar = false;
						hashFound = true;
					}
				}
				programLines[i] = new String(replaceCharArray);
			}
			// This whitespace-free copy is used to classify the line; scope-call kernels are
			// looked up by it, while ordinary kernels get the original text.
			String decodecheckProgramLine = programLines[i].replaceAll(" ", "")
					.replaceAll("\t", "");
			if (decodecheckProgramLine.startsWith("SYSTEM_PROCESS_SCOPECALL_")) {
				processKernel[i] = scopeCustomBuilder
						.getBufferedProcessKernel(decodecheckProgramLine);
				processKernel[i].setErrorDetection(errorDetection);
				processKernel[i].setParentScope(this);
				processKernel[i].setLineAddress(lineAddressCode);
				// ELSE_IF is tested before ELSE because every ELSE_IF token also starts with the
				// ELSE prefix.
				if (decodecheckProgramLine
						.startsWith("SYSTEM_PROCESS_SCOPECALL_IF")) {
					before1ScopeCallKernelIsIf = true;
					before1ScopeCallKernelisElseIf = false;
				} else if (decodecheckProgramLine
						.startsWith("SYSTEM_PROCESS_SCOPECALL_ELSE_IF")) {
					// An else-if that does not follow an if or else-if records the error on its
					// own kernel and ends init there, so the slots for later lines stay null.
					if (before1ScopeCallKernelIsIf == false
							&& before1ScopeCallKernelisElseIf == false) {
						String msg;
						if (ScriptProcessor.locale.isJapanese()) {
							msg = "else-if 構文は、if 文または他の else if 構文のブロックの後にしか記述できません。"
									+ System.getProperty("line.separator");
						} else {
							msg = "A \"else-if\" block can only be after a \"if\" block or other \"else-if\" block."
									+ System.getProperty("line.separator");
						}
						this.processKernel[i].error(msg);
						return;
					}
					before1ScopeCallKernelIsIf = false;
					before1ScopeCallKernelisElseIf = true;
				} else if (decodecheckProgramLine
						.startsWith("SYSTEM_PROCESS_SCOPECALL_ELSE")) {
					// A plain else is checked the same way and reports the same message text.
					if (before1ScopeCallKernelIsIf == false
							&& before1ScopeCallKernelisElseIf == false) {
						String msg;
						if (ScriptProcessor.locale.isJapanese()) {
							msg = "else-if 構文は、if 文または他の else if 構文のブロックの後にしか記述できません。"
									+ System.getProperty("line.separator");
						} else {
							msg = "A \"else-if\" block can only be after a \"if\" block or other \"else-if\" block."
									+ System.getProperty("line.separator");
						}
						this.processKernel[i].error(msg);
						return;
					}
					// After an else both flags are cleared, so a further else-if or else directly
					// after it is rejected.
					before1ScopeCallKernelIsIf = false;
					before1ScopeCallKernelisElseIf = false;
				} else {
					before1ScopeCallKernelIsIf = false;
					before1ScopeCallKernelisElseIf = false;
				}
			} else {
				before1ScopeCallKernelIsIf = false;
				before1ScopeCallKernelisElseIf = false;
				// Called only for ordinary statements, so scope-call lines do not take kernel
				// numbers.
				int counter = countKernel();
				// Matched as a whole word, so "returnCode = 1" stays an ordinary statement; break
				// and continue must match exactly after whitespace is removed.
				if (programLines[i].trim().matches("(?s)return(?![A-Za-z0-9_]).*")) {
					this.processKernel[i] = new FunctionReturnKernel(this,
							programLines[i], counter, scopeNumber, processEngine);
				} else if (decodecheckProgramLine.equals("break")) {
					// break and continue kernels get an empty string instead of the statement
					// text.
					this.processKernel[i] = new RoopReturnKernel(this, "", counter,
							scopeNumber, processEngine);
				} else if (decodecheckProgramLine.equals("continue")) {
					this.processKernel[i] = new RoopContinueKernel(this, "", counter,
							scopeNumber, processEngine);
				} else {
					this.processKernel[i] = new ProcessKernel(programLines[i],
							counter, scopeNumber, processEngine, programInstance);
				}
				this.processKernel[i].setErrorDetection(errorDetection);
				this.processKernel[i].setParentScope(this);
				this.processKernel[i].setKernelNumber(counter);
				// Name and ID are the same string; the third ordinary statement of scope 5 gets
				// "SYSTEM_PROCESS_KERNEL_K3_S5".
				this.processKernel[i]
												 .setKernelName("SYSTEM_PROCESS_KERNEL_K"
																 + counter + "_S" + scopeNumber);
				this.processKernel[i]
												 .setKernelID("SYSTEM_PROCESS_KERNEL_K"
																 + counter + "_S" + scopeNumber);
				this.processKernel[i].setLineAddress(lineAddressCode);
			}
		}
	}

	public void ready() {
		if (1 <= programLines.length
				&& 0 <= programLines[0]
						.indexOf("SYSTEM_PROCESS_CAUTION_SEMICOLON_NOT_FOUND")) {
			String msg;
			if (ScriptProcessor.locale.isJapanese()) {
				msg = "行末にセミコロン記号「 ; 」が必要です。";
			} else {
				msg = "Lacking a semicolon at the end of the statement.";
			}
			String kernelLine = processKernel[0].programLine
					.replaceAll("SYSTEM_PROCESS_CAUTION_SEMICOLON_NOT_FOUND", "");
			processKernel[0].programLine = kernelLine;
			processKernel[0].error(msg);
		}
		scopeReady();
	}

	/**
	 * True for StructUnit and the seven array unit types, subclasses included; every other type,
	 * and null, gives false.
	 */
	public boolean isFreeable(ProcessUnit unit) {
		if (unit instanceof StructUnit) {
			return true;
		} else if (unit instanceof IntegerArrayUnit) {
			return true;
		} else if (unit instanceof DecimalArrayUnit) {
			return true;
		} else if (unit instanceof BooleanArrayUnit) {
			return true;
		} else if (unit instanceof StringArrayUnit) {
			return true;
		} else if (unit instanceof BigIntegerArrayUnit) {
			return true;
		} else if (unit instanceof BigDecimalArrayUnit) {
			return true;
		} else if (unit instanceof StructArrayUnit) {
			return true;
		}
		return false;
	}

	public void scopeReady() {
		for (int i = 0; i < processKernel.length; i++) {
			processKernel[i].setProgram(this.programInstance);
		}
		// Variables the scope already holds, such as ones added before ready, go to every kernel.
		for (int i = 0; i < processKernel.length; i++) {
			for (int j = 0; j < variableUnit.length; j++) {
				processKernel[i].addVariable(variableUnit[j]);
			}
		}
		// Names are kept between ';' delimiters so that indexOf matches whole names: after "a" is
		// declared, the string is ";a;", so a second "a" matches ";a;" but "ab" does not.
		String declaredNames = ";";
		int nowProcessScopeCallKernelNumber = processKernel.length;
		for (int i = 0; i < processKernel.length; i++) {
			if (ProcessKernel.VARIABLE_TYPE == processKernel[i]
					.getKernelType()) {
				if (processKernel[i].isFieldDefine() == false) {
					ProcessUnit variableProcessUnit = processKernel[i]
							.getVariableProcessUnit();
					if (variableProcessUnit != null) {
						String unitName = variableProcessUnit.getName();
						if (unitName != null && !unitName.equals("")) {
							if (0 <= declaredNames.indexOf(";" + unitName + ";")) {
								String str;
								if (ScriptProcessor.locale.isJapanese()) {
									str = "ローカル変数「 " + unitName + " 」は、このブロック/スコープですでに宣言されています。";
								} else {
									str = "The local variable \"" + unitName
											+ "\" is already declared in this block/scope.";
								}
								// A duplicate declaration is reported on the later kernel, but its
								// unit is still registered and passed on below.
								processKernel[i].error(str);
							} else {
								declaredNames += unitName + ";";
							}
						}
						if (isFreeable(variableProcessUnit))
							addFreeable(variableProcessUnit);
					}
					// Passing the unit to its own kernel and to each later one means a statement
					// sees only variables declared at or before it.
					for (int j = i; j < processKernel.length; j++) {
						processKernel[j].addVariable(variableProcessUnit);
					}
				}
			}
		}
		for (int i = 0; i < nowProcessScopeCallKernelNumber; i++) {
			this.processKernel[i].setErrorDetection(errorDetection);
		}
		// Every kernel has received its variables before any ready() runs.
		for (int i = 0; i < nowProcessScopeCallKernelNumber; i++) {
			this.processKernel[i].ready();
		}
		// Execution units are collected after ready, and countOperator fills the operator count
		// that process and initConst add to the engine's operationCounter.
		executionUnit = new ProcessUnit[processKernel.length];
		for (int i = 0; i < processKernel.length; i++) {
			executionUnit[i] = processKernel[i].getExecutionUnit();
		}
		for (int i = 0; i < processKernel.length; i++) {
			executionUnit[i].countOperator();
		}
	}

	/**
	 * Runs const declarations once before normal processing. A const VARIABLE_TYPE kernel whose
	 * circuit is constant-only is processed and its slot replaced; otherwise a CONST_NOT_CONSTANT
	 * error is recorded. A ProcessRuntimeException propagates, and other exceptions are printed
	 * and swallowed, so initConst still returns.
	 */
	public void initConst() {
		scopeBreak = false;
		scopeContinue = false;
		try {
			for (int i = 0; i < this.processKernel.length; i++) {
				if (scopeBreak || scopeContinue)
					break;
				if (this.processKernel[i].isConst()) {
					if (processKernel[i].getKernelType() == ProcessKernel.VARIABLE_TYPE) {
						if (processKernel[i].getProcessCircuit().isConstOnly()) {
							processEngine.operationCounter += executionUnit[i].operator;
							executionUnit[i].process();
							executionUnit[i] = new ProcessUnit();
						} else {
							processKernel[i].error(new ProcessSyntaxException(processEngine).getInfo(ProcessSyntaxException.CONST_NOT_CONSTANT));
						}
					}
				}
			}
			scopeContinue = false;
		} catch (ProcessRuntimeException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * volatile, so a break set by another thread is seen by the loop in scopeProcess.
	 */
	public volatile boolean scopeBreak = false;
	public boolean scopeContinue = false;

	public void process() {
		scopeBreak = false;
		scopeProcess();
	}

	public void scopeProcess() {
		// a stop asked by ProcessEngine.exit() outlasts the reset of each pass
		scopeBreak = processEngine != null && processEngine.exitRequested;
		scopeContinue = false;
		// The engine's running kernel is saved so that a nested scope, when it finishes, gives
		// control back to the kernel that called it; the finally block restores it even when an
		// exception leaves the loop.
		ProcessKernel caller = (processEngine == null) ? null : processEngine.runningKernel;
		try {
			for (int i = 0; i < this.processKernel.length; i++) {
				// The flags are checked before each statement, so a break set while statement i
				// runs stops the pass before statement i + 1.
				if (scopeBreak || scopeContinue)
					break;

				// Returns if the scope was released during the run; free() is then skipped.
				if(this.processEngine == null || this.executionUnit == null) return;

				// The operator count is added before the unit runs, so a statement that throws is
				// still counted.
				processEngine.operationCounter += executionUnit[i].operator;
				processEngine.runningKernel = processKernel[i];
				executionUnit[i].process();
			}
			// continue ends only the current pass, so the flag is cleared here; scopeBreak stays
			// as it is.
			scopeContinue = false;
			// free() runs after every completed pass, except in a global scope, whose counter the
			// engine sets negative.
			if (0 <= freeableCounter)
				free();
		} catch (ProcessRuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Non-runtime exceptions are printed and swallowed, and free() is skipped for that
			// pass.
			e.printStackTrace();
		} finally {
			if (processEngine != null) processEngine.runningKernel = caller;
		}
	}

	public void free() {
		// Runs only over the first freeableCounter entries, so a negative counter frees nothing.
		for (int i = 0; i < freeableCounter; i++) {
			if (freeableUnit[i] != null) {
				freeableUnit[i].free();
			}
		}
	}

	/**
	 * Sets scopeBreak on this scope and every ancestor; the walk ends at the root, whose null
	 * parentScope raises the caught NullPointerException.
	 */
	public void breakFunctionScope() {
		try {
			scopeBreak = true;
			parentScope.breakFunctionScope();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Same upward walk as breakFunctionScope in this class.
	 */
	public void breakRoopScope() {
		try {
			scopeBreak = true;
			parentScope.breakRoopScope();
		} catch (NullPointerException e) {
		}
	}

	public void breakScope() {
		scopeBreak = true;
	}

	/**
	 * Stops this scope and its direct parent only, not the scopes further up.
	 */
	public void breakRootScope() {
		scopeBreak = true;
		try {
			scopeBreak = true;
			parentScope.breakScope();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Sets scopeContinue on this scope and every ancestor; a continued scope ends its current pass
	 * and clears the flag.
	 */
	public void continueRoopScope() {
		try {
			scopeContinue = true;
			parentScope.continueRoopScope();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Copies the array into one a slot longer on each call, and allows duplicates; freeableCounter
	 * goes up so that free() covers the new unit.
	 */
	public void addFreeable(ProcessUnit unit) {
		if (freeableUnit == null) {
			freeableUnit = new ProcessUnit[0];
		}
		int length = freeableUnit.length;

		ProcessUnit[] copyvariableList = new ProcessUnit[length];
		for (int i = 0; i < length; i++) {
			copyvariableList[i] = freeableUnit[i];
		}
		freeableUnit = new ProcessUnit[length + 1];
		for (int i = 0; i < length; i++) {
			freeableUnit[i] = copyvariableList[i];
		}
		copyvariableList = null;
		freeableUnit[length] = unit;
		freeableCounter++;
	}

	/**
	 * A known name replaces the unit nameToProcessUnit finds, which is the last one with that
	 * name; a new name is appended. For example, holding [a1, b] and adding a2 named "a" gives
	 * [a2, b].
	 */
	public void addVariable(ProcessUnit unit) {
		ProcessUnit reflectUnit = nameToProcessUnit(unit.getName());
		if (reflectUnit != null) {
			replaceProcessUnit(reflectUnit, unit);
		} else {
			addProcessUnit(unit);
		}
	}

	public void addProcessUnit(ProcessUnit unit) {
		if (variableUnit == null) {
			variableUnit = new ProcessUnit[0];
		}
		int length = variableUnit.length;

		ProcessUnit[] copyvariableList = new ProcessUnit[length];
		for (int i = 0; i < length; i++) {
			copyvariableList[i] = variableUnit[i];
		}
		variableUnit = new ProcessUnit[length + 1];
		for (int i = 0; i < length; i++) {
			variableUnit[i] = copyvariableList[i];
		}
		copyvariableList = null;
		variableUnit[length] = unit;

		counter++;
	}

	/**
	 * Appends the whole batch in order but increments counter once; an empty array still
	 * increments it.
	 */
	public void addProcessUnit(ProcessUnit[] unit) {
		if (variableUnit == null) {
			variableUnit = new ProcessUnit[0];
		}
		int length = variableUnit.length;
		int additionallength = unit.length;

		ProcessUnit[] copyvariableList = new ProcessUnit[length];
		for (int i = 0; i < length; i++) {
			copyvariableList[i] = variableUnit[i];
		}
		variableUnit = new ProcessUnit[length + additionallength];
		for (int i = 0; i < length; i++) {
			variableUnit[i] = copyvariableList[i];
		}
		for (int i = length; i < length + additionallength; i++) {
			variableUnit[i] = unit[i - length];
		}
		copyvariableList = null;

		counter++;
	}

	public ProcessUnit[] getVariableUnit() {
		return variableUnit;
	}

	public void replaceProcessUnit(ProcessUnit oldProcessUnit,
			ProcessUnit newProcessUnit) {
		// Compares by identity, not equals, and replaces every slot holding that exact object;
		// with no match nothing changes.
		int upVariableUnitLength = variableUnit.length;
		for (int i = 0; i < upVariableUnitLength; i++) {
			if (variableUnit[i] == oldProcessUnit) {
				variableUnit[i] = newProcessUnit;
			}
		}
	}

	public ProcessUnit nameToProcessUnit(String name) {

		ProcessUnit matchUnit = null;
		// The whole array is scanned and later matches overwrite earlier ones, so the last unit
		// with the name wins; null slots and unnamed units are skipped, and a null name matches
		// nothing.
		for (int i = 0; i < variableUnit.length; i++) {
			if (variableUnit[i] != null) {
				if (variableUnit[i].getName() != null) {
					if (variableUnit[i].getName().equals(name)) {
						matchUnit = variableUnit[i];
					}
				}
			}
		}
		return matchUnit;

	}

	public ProcessUnit[] getLocalVariableProcessUnit() {
		return variableUnit;
	}

	// splits comma-separated declarations into one declaration per statement
	public String decodeMultiDefineLine(String programLines) {

		String variable = "";
		String addDecodeString = "";

		// A lone ";" comes back unchanged.
		if (programLines.equals(";"))
			return ";";
		StringSplitter stringSplitter = new StringSplitter();
		StringSplitter stringSplitterSeparatedSemicolon = new StringSplitter(
				programLines);
		// Splits on ';' outside double quotes; each piece is rebuilt below with its separator.
		String programLinesSeparatedSemicolon[] = stringSplitterSeparatedSemicolon
				.escapedSplit(programLines, ';', '"', '"');

		{

			for (int i = 0; i < programLinesSeparatedSemicolon.length; i++) {
				String separator = ";";
				// The last piece gets a ';' only if the input starts or ends with one, so an
				// unterminated final statement stays unterminated for getProgramLines to flag.
				if (i == programLinesSeparatedSemicolon.length - 1) {
					if (programLines.endsWith(";")
							|| programLines.startsWith(";")
							|| programLines.equals(";"))
						separator = ";";
					else
						separator = "";
				}
				// Only pieces containing a comma are examined; the others are copied as they are.
				if (0 <= programLinesSeparatedSemicolon[i].indexOf(',')) {
					String parts[] = stringSplitter.escapedSplit(
							programLinesSeparatedSemicolon[i], '#', '"');
					String dollarPart = "";
					// A "$...#" line address is kept as dollarPart and repeated before each
					// statement produced, so "$L3#int a, b" becomes "$L3#int a" and "$L3#int  b";
					// any further '#' parts are joined back into the declaration.
					if (2 <= parts.length) {
						dollarPart = (parts[0] + "#");
						variable = parts[1];
						if (3 <= parts.length) {
							for (int index = 2; index < parts.length; index++) {
								variable += "#" + parts[index];
							}
						}
					} else
						variable = programLinesSeparatedSemicolon[i];

					StringTokenizer st = new StringTokenizer(variable);

					String firstString = "";

					if (st.hasMoreTokens()) {
						firstString = st.nextToken();
					}
					firstString = firstString.replaceAll(" ", "").replaceAll(
							"\t", "");
					// "const" is repeated together with its type, so "const int a=1, b=2" gives
					// "const int b=2" for the second name.
					if (firstString.equals("const") && st.hasMoreTokens())
						firstString += " " + st.nextToken();
					// Type words are matched by prefix, so any first word starting with one of
					// these counts as a declaration; other pieces, such as a call "f(a, b)", are
					// kept whole.
					if (!(firstString.startsWith("const")
							|| firstString.startsWith("int")
							|| firstString.startsWith("long")
							|| firstString.startsWith("float")
							|| firstString.startsWith("double")
							|| firstString.startsWith("varint")
							|| firstString.startsWith("varfloat")
							|| firstString.startsWith("bool") || firstString
							.startsWith("boolean"))
							&& !(firstString
									.startsWith("string")
									|| firstString
											.startsWith("String")
									|| firstString
											.startsWith("var") || firstString
										.startsWith("SYSTEM_PROCESS_VARIABLE_TYPE_UNDEFINED"))) {
						addDecodeString += programLinesSeparatedSemicolon[i]
								+ separator;
					} else {
						// Commas inside quotes or parentheses do not split, so "int a=f(1, 2),
						// b=3" gives "int a=f(1, 2)" followed by "int" plus " b=3".
						String stringProgramLinesSeparatedSemicolon[] = stringSplitter
								.escapedSplit(variable, ',', '"', '(', ')');

						addDecodeString += dollarPart + stringProgramLinesSeparatedSemicolon[0]
								+ separator;
						for (int index = 1; index < stringProgramLinesSeparatedSemicolon.length; index++) {
							addDecodeString += dollarPart + firstString
									+ " "
									+ stringProgramLinesSeparatedSemicolon[index]
									+ separator;
						}
					}

				} else {
					addDecodeString += programLinesSeparatedSemicolon[i]
							+ separator;
				}
			}
		}
		return addDecodeString;
	}

	public String[] getProgramLines(String programLines) {
		StringTokenizer st = new StringTokenizer(programLines);
		// Blank source gets no marker; source with tokens but no ';' gets the marker and a ';',
		// making one statement.
		if (st.hasMoreTokens() && programLines.indexOf(";") < 0) {
			programLines += "SYSTEM_PROCESS_CAUTION_SEMICOLON_NOT_FOUND" + ";";
		}
		st = null;

		String decodeMultiDefineLine = decodeMultiDefineLine(programLines);
		BufferedStringOperator bso = new BufferedStringOperator();
		bso.open(decodeMultiDefineLine);

		// Collapses empty statements so the split passes below produce no blank lines; only one
		// level is collapsed per pass, so ";;;" becomes ";;". String literals are left as written.
		bso.replaceUnquotedString(";;", ";", '"');


		boolean inQuo = false;

		int count = 0;
		int lastSemicolon = -1;
		boolean notFound = true;

		boolean escaped = false;
		// A backslash skips the next character, so an escaped quote does not toggle quote state;
		// count ends as the number of unquoted semicolons.
		for (int index = 0; index < bso.length(); index++) {
			if (escaped == true) {
				escaped = false;
				continue;
			}
			if (bso.charAt(index) == '\\') {
				escaped = true;
				continue;
			}
			escaped = false;
			if (bso.charAt(index) == '"')
				inQuo = !inQuo;
			if (bso.charAt(index) == ';' && inQuo == false) {
				count++;
				lastSemicolon = index;
			}
		}

		String lastLine = "";

		// lastSemicolon is -1 when no semicolon was counted, so the whole text becomes lastLine.
		if (1 <= bso.length())
			lastLine = bso
			.substring(lastSemicolon + 1, bso.length());
		st = new StringTokenizer(lastLine);

		// trailing text after the last unquoted semicolon becomes an extra line, such as the
		// rest of the code after an unclosed string literal
		notFound = st.hasMoreTokens();
		if (notFound)
			count++;

		// Sized exactly: one slot per counted semicolon plus one for trailing text. Empty input
		// gives an empty array, and init then builds no kernels.
		String array[] = new String[count];

		int start = 0;
		int length = 0;

		escaped = false;
		inQuo = false;

		if (0 > start) {
			return new String[] { "" };
		}
		// Escape and quote states are reset here, so this pass splits at the same ';' the
		// counting pass counted.
		for (int index = 0; index < bso.length(); index++) {
			if (escaped == true) {
				escaped = false;
				continue;
			}
			if (bso.charAt(index) == '\\') {
				escaped = true;
				continue;
			}
			escaped = false;
			if (bso.charAt(index) == '"')
				inQuo = !inQuo;
			if (bso.charAt(index) == ';' && inQuo == false) {
				// Each statement excludes its own ';'. For example, "a=1;b=2" gives "a=1" here
				// and, below, "b=2" with the marker appended.
				array[length] = bso.substring(start, index);
				start = index + 1;
				length++;
			}
		}
		if (notFound) {
			array[count - 1] = lastLine
					+ "SYSTEM_PROCESS_CAUTION_SEMICOLON_NOT_FOUND";
		}
		bso.close();
		bso = null;
		decodeMultiDefineLine = null;

		return array;
	}
}
