package fenrolio.process;

import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import fenrolio.process.connection.GeneralProcessConnectionInterface;
import fenrolio.process.kernel.FunctionCallKernel;
import fenrolio.process.kernel.ProcessKernel;
import fenrolio.process.kernel.ScopeCallKernel;
import fenrolio.process.object.ProcessStruct;
import fenrolio.process.scope.ProcessScope;
import fenrolio.process.unit.FunctionCallUnit;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.process.unit.StringArrayUnit;

/**
 * The runtime of the script engine: it holds the decoded programs, the registered functions and
 * connection interfaces, collects errors, and runs the programs.
 */
public class ProcessEngine {

	/** The thread of the whole script execution (may be null). */
	public Thread thread;
	/** Set by error(String); decoding stops and the run does not start once it is set. */
	public boolean error = false;
	/** True while a runtime error unwinds: messages go to errorMessageBuffer instead of the output. */
	public boolean errorWaitFor = false;
	/** Messages deferred while errorWaitFor is set. */
	public String errorMessageBuffer = "";
	/** The stack trace of the runtime error that is unwinding, one line per function call. */
	public String stackTraceBuffer = "";
	/** The number of executed operators. */
	public long operationCounter = 0;
	/** The statement that is running, through which a unit without a kernel (a variable) reports. */
	public ProcessKernel runningKernel;

	ProcessSecurity security;
	String errorLog = "";
	int scopeIndex = 0;
	/**
	 * 34 digits with HALF_EVEN equals MathContext.DECIMAL128. mathContext is built from
	 * processDigit only here, so changing one field later leaves the other stale.
	 */
	int processDigit = 34;
	MathContext mathContext = new MathContext(processDigit, RoundingMode.HALF_EVEN);

	ArrayList<ProcessProgram> program = new ArrayList<ProcessProgram>();
	ArrayList<FunctionCallKernel> functionKernel = new ArrayList<FunctionCallKernel>();
	ArrayList<GeneralProcessConnectionInterface> connectionInterface = new ArrayList<GeneralProcessConnectionInterface>();
	ArrayList<ProcessEngineDriveInterface> driveInterface = new ArrayList<ProcessEngineDriveInterface>();
	/**
	 * Keyed by identity so a scope clone made for a recursive call is counted apart from an
	 * equal-looking original. The value counts nested entries of the same scope.
	 */
	IdentityHashMap<ProcessScope, Integer> activeScope = new IdentityHashMap<ProcessScope, Integer>();

	/** Set by exit(); the running program stops and no further call starts. */
	public volatile boolean exitRequested = false;
	volatile boolean running = false;
	volatile Thread runThread;

	public ProcessEngine() {
	}

	/**
	 * @param security the access-permission policy of the engine (may be null)
	 */
	public ProcessEngine(ProcessSecurity security) {
		this.security = security;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	/**
	 * Returns the engine to its empty state: no program, function, connection interface or error.
	 */
	public void format() {
		disposePrograms();
		functionKernel.clear();
		connectionInterface.clear();
		synchronized (activeScope) {
			activeScope.clear();
		}
		error = false;
		errorWaitFor = false;
		errorMessageBuffer = "";
		stackTraceBuffer = "";
		errorLog = "";
		operationCounter = 0;
		scopeIndex = 0;
		exitRequested = false;
	}

	// ##### registration #####

	public void addProgram(ProcessProgram processProgram) {
		program.add(processProgram);
	}

	/**
	 * The program with that name, or null.
	 */
	public ProcessProgram getProgram(String name) {
		for (int i = 0; i < program.size(); i++) {
			// With duplicate names, the program loaded first wins.
			if (program.get(i).getName().equals(name)) {
				return program.get(i);
			}
		}
		return null;
	}

	public void addFunctionProcessKernel(FunctionCallKernel kernel) {
		if (kernel == null) {
			return;
		}
		// A kernel already bound to an engine keeps that engine.
		if (kernel.processEngine == null) {
			kernel.processEngine = this;
		}
		functionKernel.add(kernel);
	}

	public void addFunctionProcessKernel(FunctionCallKernel[] kernel) {
		if (kernel == null) {
			return;
		}
		for (int i = 0; i < kernel.length; i++) {
			addFunctionProcessKernel(kernel[i]);
		}
	}

	/**
	 * Every registered kernel with that function name, in registration order, or null if there is
	 * none.
	 */
	public FunctionCallKernel[] getAllFunctionCallKernel(String name) {
		ArrayList<FunctionCallKernel> list = new ArrayList<FunctionCallKernel>();
		for (int i = 0; i < functionKernel.size(); i++) {
			FunctionCallKernel kernel = functionKernel.get(i);
			// A null name matches nothing, so the caller gets null.
			if (name != null && name.equals(kernel.getFunctionName())) {
				list.add(kernel);
			}
		}
		if (list.size() == 0) {
			return null;
		}
		return list.toArray(new FunctionCallKernel[list.size()]);
	}

	public FunctionCallKernel[] getAllFunctionCallKernel() {
		return functionKernel.toArray(new FunctionCallKernel[functionKernel.size()]);
	}

	public void addProcessConnectionInterface(GeneralProcessConnectionInterface connection) {
		if (connection != null) {
			connectionInterface.add(connection);
		}
	}

	/**
	 * The registered connection interfaces in registration order (never null).
	 */
	public GeneralProcessConnectionInterface[] getAllProcessConnectionInterface() {
		return connectionInterface.toArray(new GeneralProcessConnectionInterface[connectionInterface.size()]);
	}

	/**
	 * The connection interface registered last, or null.
	 */
	public GeneralProcessConnectionInterface getLastGeneralProcessConnectionInterface() {
		if (connectionInterface.size() == 0) {
			return null;
		}
		return connectionInterface.get(connectionInterface.size() - 1);
	}

	public void addProcessEngineDriveInterface(ProcessEngineDriveInterface driver) {
		if (driver != null) {
			driveInterface.add(driver);
		}
	}

	/**
	 * The struct of that type declared in any program, or null.
	 */
	public ProcessStruct getStructByType(String type) {
		for (int i = 0; i < program.size(); i++) {
			// With a struct type declared twice, the program loaded first wins.
			ProcessStruct result = program.get(i).getOwnStruct(type);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * A scope number unique within this engine.
	 */
	public synchronized int nextScopeIndex() {
		// The first number after construction or format() is 1.
		scopeIndex++;
		return scopeIndex;
	}

	// ##### numeric settings #####

	/**
	 * The math context of varfloat arithmetic.
	 */
	public Object getMathContext() {
		return mathContext;
	}

	/**
	 * The number of significant digits of varfloat values (the precision of getMathContext()).
	 */
	public int getProcessDigit() {
		return processDigit;
	}

	// ##### errors #####

	/**
	 * Records an error. While a runtime error unwinds (errorWaitFor) the message is deferred until
	 * its stack trace is complete; otherwise it is shown at once.
	 */
	public void error(String message) {
		// Set even for a null message, so a silent failure still stops decoding and the run.
		error = true;
		if (message == null) {
			return;
		}
		String nl = System.getProperty("line.separator");
		// The separator is added once for the logs; showErrorMessage gets the raw message and adds
		// its own.
		String line = message.endsWith(nl) ? message : message + nl;
		errorLog += line;
		if (errorWaitFor) {
			errorMessageBuffer += line;
		} else {
			showErrorMessage(message);
		}
	}

	/**
	 * Prints a message to the standard error output.
	 */
	public void showErrorMessage(String message) {
		if (message == null || message.length() == 0) {
			return;
		}
		System.err.print(message);
		if (!message.endsWith(System.getProperty("line.separator"))) {
			System.err.println();
		}
		System.err.flush();
	}

	public boolean hasError() {
		return error;
	}

	/**
	 * All error messages recorded since the engine was formatted.
	 */
	public String getErrorMessage() {
		return errorLog;
	}

	// ##### ready, run and stop #####

	/**
	 * Prepares every decoded program: the global variables of each program become visible to the
	 * programs loaded after it and to every script function, then the global code of each program
	 * and every function are compiled.
	 */
	public void ready() {
		ArrayList<ProcessUnit> global = new ArrayList<ProcessUnit>();
		for (int i = 0; i < program.size(); i++) {
			ScopeCallKernel root = program.get(i).getRootKernel();
			if (root != null && root.getProcessScope() != null) {
				// Program i receives the globals of programs 0 to i-1 only. With A, B, C loaded, B
				// sees A's globals and C sees A's and B's.
				for (int j = 0; j < global.size(); j++) {
					root.getProcessScope().addVariable(global.get(j));
				}
			}
			ProcessUnit[] own = program.get(i).getGlobalUnit();
			for (int j = 0; j < own.length; j++) {
				global.add(own[j]);
			}
		}
		ProcessUnit[] globalUnit = global.toArray(new ProcessUnit[global.size()]);
		FunctionCallKernel[] kernel = getAllFunctionCallKernel();
		for (int i = 0; i < kernel.length; i++) {
			// Kernels already ready are skipped so their globals are not added twice. Script
			// functions see the globals of every program.
			if (!kernel[i].NATIVE_CALL && kernel[i].getFunctionScope() != null && !kernel[i].isReady()) {
				kernel[i].getFunctionScope().globalUnit = globalUnit;
				kernel[i].addVariable(globalUnit);
			}
		}
		// Stops at the first error. Functions are compiled only after every root is ready.
		for (int i = 0; i < program.size() && !error; i++) {
			ScopeCallKernel root = program.get(i).getRootKernel();
			if (root != null) {
				root.ready();
				if (!error && root.getProcessScope() != null) {
					// The global arrays and structs live for the whole run (main and the event
					// handlers read them after the global code), so the root scope frees none.
					root.getProcessScope().freeableCounter = -1;
					try {
						root.getProcessScope().initConst();
					} catch (ProcessRuntimeException e) {
						reportRuntimeError(e);
					}
				}
			}
		}
		for (int i = 0; i < kernel.length && !error; i++) {
			if (!kernel[i].NATIVE_CALL && kernel[i].getFunctionScope() != null) {
				kernel[i].ready();
			}
		}
	}

	/**
	 * Runs the global code of each program in load order (the System library first), then the
	 * function main of the script, if there is one, with the arguments. A runtime error stops the
	 * run and is shown with its stack trace.
	 */
	public void process(String[] args) {
		if (error) {
			return;
		}
		// Cleared here so an exit() from an earlier run does not block this one.
		exitRequested = false;
		// Recorded so exit() called on this same thread does not wait for itself.
		runThread = Thread.currentThread();
		running = true;
		try {
			for (int i = 0; i < program.size(); i++) {
				if (exitRequested || error) {
					return;
				}
				ScopeCallKernel root = program.get(i).getRootKernel();
				if (root != null) {
					root.process();
				}
			}
			if (!exitRequested && !error) {
				callMain(args);
			}
		} catch (ProcessRuntimeException e) {
			reportRuntimeError(e);
		} finally {
			// Cleared even on an exception, so the wait loop in exit() ends.
			running = false;
		}
	}

	/**
	 * Calls the script function main with the arguments as a string array, or with none when its
	 * main takes no parameter.
	 */
	void callMain(String[] args) {
		FunctionCallKernel[] kernel = getAllFunctionCallKernel("main");
		if (kernel == null) {
			return;
		}
		if (args == null) {
			args = new String[0];
		}
		StringArrayUnit argument = new StringArrayUnit(this);
		argument.setLength(new int[] { args.length });
		for (int i = 0; i < args.length; i++) {
			// index picks the element that setStringValue writes.
			argument.index = i;
			argument.setStringValue(args[i]);
		}
		// main(string[]) is tried before main(). Only the first matching non-native kernel in
		// registration order runs.
		ProcessUnit[][] candidate = new ProcessUnit[][] { new ProcessUnit[] { argument }, new ProcessUnit[0] };
		for (int c = 0; c < candidate.length; c++) {
			for (int i = 0; i < kernel.length; i++) {
				if (!kernel[i].NATIVE_CALL && kernel[i].isProcessableArgument(candidate[c])) {
					FunctionCallUnit unit = new FunctionCallUnit(candidate[c], kernel[i], this);
					unit.setProcessKernel(kernel[i]);
					unit.parentKernel = kernel[i];
					unit.process();
					return;
				}
			}
		}
	}

	void reportRuntimeError(ProcessRuntimeException e) {
		// Cleared first so any error() raised while reporting prints at once instead of being
		// buffered.
		errorWaitFor = false;
		error = true;
		String message = errorMessageBuffer;
		if (stackTraceBuffer.length() != 0) {
			if (ScriptProcessor.locale.isJapanese()) {
				message += "[ 経路 ]" + System.getProperty("line.separator");
			} else {
				message += "[ TRACE ]" + System.getProperty("line.separator");
			}
			message += stackTraceBuffer;
			// The deferred messages were already logged by error(), so only the trace is added to
			// errorLog.
			errorLog += stackTraceBuffer;
		}
		// Falls back to the exception's own text only when nothing was deferred and there is no
		// trace.
		if (message.length() == 0 && e.hasInfo()) {
			message = e.getInfoMessage();
			errorLog += message + System.getProperty("line.separator");
		}
		showErrorMessage(message);
		// Emptied so the next runtime error does not repeat this one's text.
		errorMessageBuffer = "";
		stackTraceBuffer = "";
	}

	/**
	 * Marks a function scope as running, so exit() can stop it even when it is a clone made for a
	 * recursive call.
	 */
	public void enterScope(ProcessScope scope) {
		synchronized (activeScope) {
			Integer count = activeScope.get(scope);
			activeScope.put(scope, (count == null) ? 1 : count + 1);
		}
	}

	public void leaveScope(ProcessScope scope) {
		synchronized (activeScope) {
			Integer count = activeScope.get(scope);
			// A leave with no matching enter does nothing. A count that reaches zero removes the
			// key so the map does not keep finished scopes.
			if (count == null || count <= 1) {
				activeScope.remove(scope);
			} else {
				activeScope.put(scope, count - 1);
			}
		}
	}

	/**
	 * Stops the running script. Called from another thread, it repeats the stop until the run has
	 * ended (at most about two seconds), because a loop may be between two passes when the flags
	 * are set.
	 */
	public void exit() {
		exitRequested = true;
		breakAllScope();
		if (Thread.currentThread() != runThread) {
			// 200 passes of 10 ms give the two-second limit. The loop ends early once process()
			// clears running.
			for (int i = 0; i < 200 && running; i++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// An interrupt ends the wait. The flags stay set.
					break;
				}
				breakAllScope();
			}
		}
	}

	void breakAllScope() {
		for (int i = 0; i < program.size(); i++) {
			ScopeCallKernel root = program.get(i).getRootKernel();
			if (root != null) {
				root.exit();
			}
		}
		FunctionCallKernel[] kernel = getAllFunctionCallKernel();
		for (int i = 0; i < kernel.length; i++) {
			if (kernel[i].getFunctionScope() != null) {
				breakScopeTree(kernel[i].getFunctionScope(), 0);
			}
		}
		ProcessScope[] scope;
		synchronized (activeScope) {
			// The keys are copied under the lock and the scopes broken outside it, so enterScope
			// and leaveScope are not blocked during the walk.
			scope = activeScope.keySet().toArray(new ProcessScope[0]);
		}
		for (int i = 0; i < scope.length; i++) {
			breakScopeTree(scope[i], 0);
		}
	}

	/**
	 * Sets the break flag of a scope and of every scope nested in it, without releasing anything,
	 * so a loop running on another thread ends at its next test.
	 */
	public static void breakScopeTree(ProcessScope scope, int depth) {
		// Recursion stops beyond depth 256, so a very deep or cyclic scope nest cannot overflow
		// the stack. Scopes below that depth keep their flag unset.
		if (scope == null || 256 < depth) {
			return;
		}
		scope.scopeBreak = true;
		ProcessKernel[] kernel = scope.processKernel;
		if (kernel == null) {
			return;
		}
		for (int i = 0; i < kernel.length; i++) {
			if (kernel[i] != null && kernel[i].getProcessScope() != null) {
				breakScopeTree(kernel[i].getProcessScope(), depth + 1);
			}
		}
	}

	// ##### release #####

	void disposePrograms() {
		for (int i = 0; i < program.size(); i++) {
			try {
				program.get(i).disposeResource();
			} catch (RuntimeException e) {
			}
		}
		program.clear();
	}

	/**
	 * Releases the programs and the registered functions.
	 */
	public void disposeResource() {
		disposePrograms();
		for (int i = 0; i < functionKernel.size(); i++) {
			try {
				functionKernel.get(i).disposeResource();
			} catch (RuntimeException e) {
			}
		}
		functionKernel.clear();
		connectionInterface.clear();
		driveInterface.clear();
		synchronized (activeScope) {
			activeScope.clear();
		}
	}
}
