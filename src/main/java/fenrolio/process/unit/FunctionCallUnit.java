/*
 * Evaluates one call to a script or host function inside an expression tree and exposes its result
 * as an ordinary process unit. Each evaluation hands the argument units to a FunctionCallKernel
 * and takes the unit it returns as the call's result. That result is copied into returnUnit
 * through a SubstitutionUnit for scalars or an ArrayLengthSubstitutionUnit for arrays, both fed
 * from substInputUnit. Host calls are serialized per unit through NATIVE_BUSY. Script calls run on
 * the shared kernel under this unit's lock, or on a throwaway clone when the function's scope is
 * busy. Exceptions are routed through handleStackTrace, which appends this call's frame to the
 * engine's stack-trace buffer and throws a ProcessRuntimeException.
 */
package fenrolio.process.unit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicBoolean;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessRuntimeException;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.kernel.ExternalFunctionCallKernel;
import fenrolio.process.kernel.FunctionCallKernel;
import fenrolio.process.kernel.ProcessKernel;
import fenrolio.process.object.ProcessStruct;
import fenrolio.process.scope.FunctionScope;
import fenrolio.process.scope.ProcessScope;

public class FunctionCallUnit extends ProcessUnit {


	/**
	 * Set from outside this file; breakRootScope forwards to parentScope, so it must be set before
	 * that is called.
	 */
	public ProcessScope parentScope;
	/**
	 * A null parentKernel marks a call made from an event rather than from script source, which
	 * changes how handleStackTrace locates and reports errors.
	 */
	public ProcessKernel parentKernel;


	/**
	 * Per-unit lock for host calls: nativeProcess takes it with compareAndSet and releases it in
	 * its finally block, so two threads never run this unit's host call together.
	 */
	final AtomicBoolean NATIVE_BUSY = new AtomicBoolean(false);
	/**
	 * Copied from the kernel in the constructor; it selects nativeProcess over the script paths in
	 * sisdProcess and simdProcess.
	 */
	boolean NATIVE_CALL = false;

	public String functionName = "";
	public FunctionCallKernel functionCallKernel;
	public FunctionScope functionScope;

	/**
	 * Pool of kernel clones filled lazily by getExecutionKernel; it starts with
	 * initialExecutionCapacity slots and doubles when every slot is taken.
	 */
	FunctionCallKernel[] executionKernel;
	int initialExecutionCapacity = 5;


	/**
	 * Unit that callers read; substitution copies each call's result into it, so it holds the
	 * value between evaluations.
	 */
	ProcessUnit returnUnit;
	/**
	 * Starts as the kernel's dummy return unit and is replaced by the unit a call returns;
	 * isUniversalRank is answered from it.
	 */
	ProcessUnit callbackReturnUnit;

	SubstitutionUnit substUnit;
	ArrayLengthSubstitutionUnit arraySubstUnit;
	/**
	 * Two-slot input for the substitution units: slot 0 is the destination returnUnit, and slot 1
	 * is replaced with each call's result before the substitution runs.
	 */
	ProcessUnit[] substInputUnit;

	/**
	 * The array queries below delegate to returnUnit only for an array call that has a return
	 * unit; otherwise they answer null or -1.
	 */
	public int[] getLength() {
		if (arrayType && returnUnit != null) {
			return returnUnit.getLength();
		} else {
			return null;
		}
	}

	public int getArrayDimension() {
		if (arrayType && returnUnit != null) {
			return returnUnit.getArrayDimension();
		} else {
			return -1;
		}
	}

	public int getDimension() {
		if (arrayType && returnUnit != null) {
			return returnUnit.getDimension();
		} else {
			return -1;
		}
	}

	public int getRank() {
		if (arrayType && returnUnit != null) {
			return returnUnit.getRank();
		} else {
			return -1;
		}
	}

	public int getArrayLength(int dimension) {
		if (arrayType && returnUnit != null) {
			return returnUnit.getArrayLength(dimension);
		} else {
			return -1;
		}
	}

	public int getCapacity() {
		if (arrayType && returnUnit != null) {
			return returnUnit.getCapacity();
		} else {
			return -1;
		}
	}

	public boolean isUniversalRank() {
		return callbackReturnUnit.isUniversalRank();
	}
	/**
	 * The value type, array flag and length are mirrored from the kernel's return unit, and the
	 * substitution kind is chosen once by whether it is an array, so only one of substUnit and
	 * arraySubstUnit is created here. ready() is skipped while the kernel is already readying, so
	 * preparation is not started a second time.
	 */
	public FunctionCallUnit(ProcessUnit[ ] inputUnit,
			FunctionCallKernel functionCallKernel,
			ProcessEngine processEngine ) {

		NATIVE_CALL = functionCallKernel.NATIVE_CALL;
		this.nodeType = FUNCTION_TYPE;
		this.processEngine = processEngine;
		this.inputUnit = inputUnit;
		this.functionCallKernel = functionCallKernel;
		returnUnit = this.functionCallKernel.getReturnUnit();
		callbackReturnUnit = this.functionCallKernel.getDummyReturnUnit();

		substInputUnit = new ProcessUnit[] {
			returnUnit ,
			callbackReturnUnit
		};
		if(returnUnit.arrayType) {
			arraySubstUnit = new ArrayLengthSubstitutionUnit( substInputUnit , processEngine );
			arraySubstUnit.kernel = kernel;
		} else {
			substUnit = new SubstitutionUnit( substInputUnit , processEngine );
			substUnit.kernel = kernel;
		}

		valueType = returnUnit.getValueType();
		arrayType = returnUnit.arrayType;
		if (arrayType) {
			length = returnUnit.length;
		}
		if (arrayType) {
			setLength(returnUnit.length);
		}

		initExecutionKernel();

		inputType = Integer.MAX_VALUE;

		functionScope = this.functionCallKernel.getFunctionScope();

		if (!this.functionCallKernel.isReady() &&
				!this.functionCallKernel.isReadying() ) {
			this.functionCallKernel.ready();
		}

	}

	@Override
	public ProcessStruct getStruct(){
		return returnUnit.getStruct();
	}
	public void breakRootScope() {
		parentScope.breakRootScope();
	}

	/**
	 * Counts one for the call itself, one per argument slot, plus each non-null argument's own
	 * count; e.g. two arguments counting 1 each give 1 + 2 + 1 + 1 = 5, which is also stored in
	 * operator.
	 */
	public long countOperator() {
		long l = 0;
		l ++;
		if (inputUnit != null) {
			l += inputUnit.length;
			for (int i=0; i<inputUnit.length; i++) {
				if (inputUnit[i] != null) {
					l+= inputUnit[i].countOperator();
				}
			}
		}
		operator = l;
		return operator;
	}

	boolean getLengthCalled = false;
	public boolean operateArrayCalled = false;

	/**
	 * Runs simdProcess for an array call only while getLengthCalled is false, then sets
	 * operateArrayCalled so later process() calls reuse that result instead of calling the
	 * function again.
	 */
	@Override
	public void operateArray() {

		if(arrayType) {

			if(!getLengthCalled) {

				simdProcess();

			}
			operateArrayCalled = true;

		}

	}

	/**
	 * Keeps returnUnit's index in step with this unit so element reads hit the same position.
	 */
	public void setindex(int index) {
		this.index = index;
		returnUnit.index = index;
	}

	public void setIndexedValue() {
		returnUnit.index = index;
		returnUnit.setIndexedValue();
	}

	/**
	 * Replaces the pool with an empty one of initialExecutionCapacity slots, dropping any kernels
	 * already pooled.
	 */
	public void initExecutionKernel() {
		executionKernel = new FunctionCallKernel[initialExecutionCapacity];
	}

	/**
	 * Doubles the pool while keeping existing kernels at their indices; e.g. 5 slots become 10,
	 * with slots 5 to 9 null.
	 */
	public void expandExecutionKernel() {
		int length = executionKernel.length;
		FunctionCallKernel[] k = new FunctionCallKernel[length];
		for (int i=0; i<length; i++) {
			k[i] = executionKernel[i];
		}

		executionKernel = new FunctionCallKernel[length * 2];
		for(int i=0; i<length; i++) {
			executionKernel[i] = k[i];
		}
		k = null;
	}

	/**
	 * Returns the first pooled kernel that is not processing. If none is idle, a clone of
	 * functionCallKernel is stored in the first empty slot, after expanding when no slot is empty;
	 * with 5 busy kernels the pool grows to 10 and the new clone lands at index 5.
	 */
	public FunctionCallKernel getExecutionKernel() {
		int length = executionKernel.length;
		boolean poolFull = true;

		for (int i=0; i<length; i++) {
			if (executionKernel[i] == null) {
				poolFull = false;
			} else if(executionKernel[i].isProcessing()) {
				continue;
			} else {
				return executionKernel[i];
			}
		}
		if (poolFull) {
			expandExecutionKernel();
		}
		length = executionKernel.length;
		for (int i=0; i<length; i++) {

			if (executionKernel[i] == null) {

				executionKernel[i] = functionCallKernel.createClone();
				return executionKernel[i];

			}
		}

		return null;

	}

	/**
	 * Host-function path, used for both scalar and array results.
	 */
	public void nativeProcess() {

		// wait until the kernel and this unit are free, and take this unit in the same step
		while (functionCallKernel.isProcessing || !NATIVE_BUSY.compareAndSet(false, true)) {
			// Thread.sleep is static, so this parks the current thread for 0 ms and 1 ns, and an
			// interrupt only sends the loop round again. Because || stops at the first true
			// operand, compareAndSet is tried only once the kernel is idle.
			try {
				processEngine.thread.sleep(0 , 1);
			} catch (InterruptedException ie) {

			}
		}

		// the unit is freed however the call ends, so a host function that throws leaves it usable
		try {
			if (arrayType) {

				try {
					// After taking NATIVE_BUSY the unit waits again for the shared kernel; an
					// interrupt here ends the wait early instead of retrying.
					while (functionCallKernel.isProcessing) {
						processEngine.thread.sleep(0, 1);
					}
				} catch (InterruptedException ie) {

				}

				if (!functionCallKernel.isReady()) {
					functionCallKernel.ready();
				}

				// The returned unit is stored both in slot 1 and in callbackReturnUnit; a null
				// result is reported through error() as an access conflict.
				substInputUnit[1] = callbackReturnUnit = functionCallKernel.call(
						inputUnit, this);

				if (substInputUnit[1] == null ) {
					if(ScriptProcessor.locale.isJapanese()){
						error("（内部エラー）アクセス競合エラー / " + this);
					}else{
						error("(Internal Error) Access Conflict Error / " + this);
					}
				}
				arraySubstUnit.inputUnit = substInputUnit;
				arraySubstUnit.process();

				// Adopts the length the array substitution gave returnUnit, so the array queries
				// report the new size.
				setLength(returnUnit.length);

			} else {

				try {
					while (functionCallKernel.isProcessing) {
						processEngine.thread.sleep(0, 1);
					}
				} catch (InterruptedException ie) {

				}

				if (!functionCallKernel.isReady()) {
					functionCallKernel.ready();
				}

				// Unlike the array branch, only slot 1 receives the scalar result;
				// callbackReturnUnit keeps its previous unit.
				substInputUnit[1] =  functionCallKernel.call(inputUnit , this);

				if (substInputUnit[1] == null ) {
					if(ScriptProcessor.locale.isJapanese()){
						error("（内部エラー）アクセス競合エラー / " + this);
					}else{
						error("(Internal Error) Access Conflict Error / " + this);
					}
				}
				substUnit.inputUnit = substInputUnit;
				substUnit.process();

			}
		} finally {
			NATIVE_BUSY.set(false);
		}

	}

	/**
	 * Scalar path. When the function scope is missing or already processing, the call runs on a
	 * fresh clone of the kernel so the running scope's state is left alone, and the clone's
	 * resources are released after its result is copied.
	 */
	public void sisdProcess() {

		if (NATIVE_CALL) {

			nativeProcess();

		} else {

			if (functionScope == null || functionScope.isProcessing) {


				FunctionCallKernel tempExecutionKernel = functionCallKernel.createClone();
				tempExecutionKernel.functionScope.currentCallUnit = this;
				substInputUnit[1] = tempExecutionKernel.call(inputUnit);

				if (substInputUnit[1] == null ) {
					if (NATIVE_CALL) {
						if(ScriptProcessor.locale.isJapanese()){
							error("（内部エラー）アクセス競合エラー / " + this);
						}else{
							error("(Internal Error) Access Conflict Error / " + this);
						}
					} else {
						if(ScriptProcessor.locale.isJapanese()){
							error("（内部エラー）アクセス競合エラー / " + this);
						}else{
							error("(Internal Error) Access Conflict Error / " + this);
						}

					}
				}
				substUnit.inputUnit = substInputUnit;
				substUnit.process();

				tempExecutionKernel.nullResource();
				tempExecutionKernel = null;
			} else {

				sisdProcess_mainKernel();

			}

		}

	}

	/**
	 * Synchronized on this unit, so threads evaluating the same unit take turns on the shared
	 * kernel. Without override the call runs on functionScope and no substitution happens here;
	 * with override it runs on the kernel's own scope, whose returnUnit is then copied into
	 * returnUnit.
	 */
	private synchronized void sisdProcess_mainKernel() {

		if (!functionCallKernel.isReady()) {
			functionCallKernel.ready();
		}

		if (!functionCallKernel.override) {

			functionScope.currentCallUnit = this;
			functionScope.call(inputUnit);

		} else {

			functionCallKernel.functionScope.currentCallUnit = this;
			functionCallKernel.functionScope.call(inputUnit);
			substInputUnit[1] = functionCallKernel.functionScope.returnUnit;
			substUnit.inputUnit = substInputUnit;
			substUnit.process();

		}

	}

	/**
	 * Array path, following sisdProcess but calling with this unit, using the array substitution
	 * and adopting the result length afterwards. Any Exception raised here is passed to
	 * handleStackTrace.
	 */
	public void simdProcess() {

		FunctionCallKernel tempExecutionKernel;

		try {

			if (NATIVE_CALL) {

				nativeProcess();

			} else {

				if (functionScope == null || functionScope.isProcessing) {


					tempExecutionKernel = functionCallKernel.createClone();

					// A null clone is reported as a conflict caused by too many threads calling
					// the same function.
					if (tempExecutionKernel == null) {
						if (NATIVE_CALL) {
							if(ScriptProcessor.locale.isJapanese()){
								error(functionCallKernel.getFunctionName() +
											":（内部エラー）アクセス競合エラー / 同一関数へのマルチスレッドアクセス頻度が高すぎ、エスケープが間に合いません。");
							}else{
								error(functionCallKernel.getFunctionName() +
										": (Internal Error) Access Conflict Error / Caused by many access from multiple threads.");

							}
						} else {

							if(ScriptProcessor.locale.isJapanese()){
								error(functionCallKernel.getFunctionName() +
											":（内部エラー）アクセス競合エラー / 同一関数へのマルチスレッドアクセス頻度が高すぎ、エスケープが間に合いません。");
							}else{
								error(functionCallKernel.getFunctionName() +
										": (Internal Error) Access Conflict Error / Caused by many access from multiple threads.");

							}
						}
					} else {
						tempExecutionKernel.functionScope.currentCallUnit = this;

						callbackReturnUnit = tempExecutionKernel.call( inputUnit, this);

						substInputUnit[1] = callbackReturnUnit;
						if (substInputUnit[1] == null ) {
							if (NATIVE_CALL) {
								if(ScriptProcessor.locale.isJapanese()){
									error(functionCallKernel.getFunctionName() +
										":（内部エラー）アクセス競合エラー / 同一関数へのマルチスレッドアクセス頻度が高すぎ、エスケープが間に合いません。");
								}else{
									error(functionCallKernel.getFunctionName() +
											": (Internal Error) Access Conflict Error / Caused by many access from multiple threads.");
								}
							} else {
								if(ScriptProcessor.locale.isJapanese()){
									error(functionCallKernel.getFunctionName() +
										":（内部エラー）アクセス競合エラー / 同一関数へのマルチスレッドアクセス頻度が高すぎ、エスケープが間に合いません。");
								}else{
									error(functionCallKernel.getFunctionName() +
											": (Internal Error) Access Conflict Error / Caused by many access from multiple threads.");
								}
							}
						}

						arraySubstUnit.inputUnit = substInputUnit;
						arraySubstUnit.process();

						setLength(returnUnit.length);

						// Releases the clone once its result has been copied into returnUnit.
						tempExecutionKernel.nullResource();
						tempExecutionKernel = null;
					}
				} else {

					simdProcess_mainKernel();

				}

			}
		} catch (Exception e) {
			handleStackTrace(e);
		}
	}

	/**
	 * Shares the lock used by sisdProcess_mainKernel; the shared kernel's result goes into slot 1,
	 * is copied by the array substitution, and its length is adopted.
	 */
	private synchronized void simdProcess_mainKernel() {


		if (!functionCallKernel.isReady()) {
			functionCallKernel.ready();
		}

		callbackReturnUnit = functionCallKernel.call(inputUnit, this);

		substInputUnit[1] = callbackReturnUnit;
		arraySubstUnit.inputUnit = substInputUnit;
		arraySubstUnit.process();

		setLength(returnUnit.length);

	}

	/**
	 * Does nothing unless processPermission is set. Arrays are evaluated only while neither
	 * operateArrayCalled nor getLengthCalled is set; scalars are evaluated on every call.
	 */
	public void process() {

		try {
			if (processPermission) {
				if (arrayType) {

					if (!operateArrayCalled  && !getLengthCalled ) {

						simdProcess();

					}

				} else {
					if (!arrayType) {
						sisdProcess();
					}
				}
			}
		} catch (Exception e) {
			// simdProcess has recorded this call's frame already
			if (arrayType) {
				throw e;
			}
			handleStackTrace(e);
		}
	}

	/**
	 * Builds one frame of the form "  * location file.name(args)", or "(SYSTEM-CALL).name(args)"
	 * for host calls. The location is " (EVENT) > " without a parent kernel, otherwise the
	 * parent's file and line.
	 */
	private void handleStackTrace(Throwable t) {
		String location = "";
		String stackTraceMessage = "";
		if (parentKernel == null) {
			location = " (EVENT) > ";
		} else {
			location = " " +
				parentKernel.getFileName() + " : LINE " + parentKernel.getLineIndex() +
					" 行目付近 > ";
		}
		// A ProcessRuntimeException already describes the failure, so only this frame is appended
		// and the same exception is rethrown; at event level the buffered error message is also
		// shown first.
		if (t instanceof ProcessRuntimeException) {

			ProcessRuntimeException pre = (ProcessRuntimeException)t;

			if (NATIVE_CALL) {
				stackTraceMessage = location +
								"(SYSTEM-CALL)." +
									((ExternalFunctionCallKernel)functionCallKernel).functionName +
									"(" +
									functionCallKernel.getArgumentDescription() +
									")";
			} else {
				stackTraceMessage = location +
								functionCallKernel.fileName + "." +
								functionCallKernel.functionName +
								"(" +
								functionCallKernel.getArgumentDescription() +
								")";
			}
			stackTraceMessage = "  * " + stackTraceMessage;
			processEngine.stackTraceBuffer += stackTraceMessage + System.getProperty("line.separator");
			if (parentKernel == null) {
				processEngine.errorWaitFor = false;
				processEngine.showErrorMessage(processEngine.errorMessageBuffer);
			}
			throw pre;
		} else if(t instanceof StackOverflowError) {
			// A stack overflow appends a localized message with hints to errorMessage and passes
			// it to error(). No frame is added, and nothing is rethrown in this branch.
			StackOverflowError soe = (StackOverflowError)t;
			if (ScriptProcessor.locale.isJapanese()) {
				errorMessage += "\t関数「" +  functionCallKernel.getFunctionName() + "」へのアクセスにおいて、" + System.getProperty("line.separator");
				errorMessage += "\tスタックオーバーフローが発生しました。" + System.getProperty("line.separator");
				errorMessage += "\tこの問題の回避には以下の方法が有効です。" + System.getProperty("line.separator");
				errorMessage += System.getProperty("line.separator");
				errorMessage += "\t1. 関数呼び出しが無限ループ状態になっていないかを確認して下さい" + System.getProperty("line.separator");
				errorMessage += System.getProperty("line.separator");
				errorMessage += "\t2. 設計を見直し、多重アクセスの回数が少なくなるようにして下さい" + System.getProperty("line.separator");
				errorMessage += System.getProperty("line.separator");
				errorMessage += "\t3. 設計を見直し、再帰処理を伴わないアルゴリズムを適用して下さい" + System.getProperty("line.separator");
				errorMessage += System.getProperty("line.separator");
			} else {
				errorMessage += "\tStack-overflow error has occurred on the function calls of \"" +  functionCallKernel.getFunctionName() + "\"." + System.getProperty("line.separator");
				errorMessage += "\tTo avoid this error, please check the followings." + System.getProperty("line.separator");
				errorMessage += System.getProperty("line.separator");
				errorMessage += "\t1. Check that the flow of the function call does not form a infinite loop." + System.getProperty("line.separator");
				errorMessage += System.getProperty("line.separator");
				errorMessage += "\t2. Reduce the frequency of the function calls." + System.getProperty("line.separator");
				errorMessage += System.getProperty("line.separator");
				errorMessage += "\t3. Switch to a non-recursive algorithm, if this program uses any recursive algorithm." + System.getProperty("line.separator");
			}
			error(errorMessage);
			soe.printStackTrace();
		}else if (t instanceof Exception) {
			// Other exceptions are printed, then flattened to a single line by removing every CR
			// and LF.
			Exception e = (Exception)t;
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String errorStackTrace = sw.toString();
			errorStackTrace = errorStackTrace.replaceAll("\\r", "");
			errorStackTrace = errorStackTrace.replaceAll("\\n", "");

			// At event level the kernel's root scope is broken instead of reporting the trace;
			// otherwise errorWaitFor is set and the flattened trace goes to error().
			if (parentKernel == null) {
				if ( functionCallKernel.parentScope != null) {
					functionCallKernel.parentScope.breakRootScope();
				}
			} else {

				processEngine.errorWaitFor = true;
				error(errorStackTrace);
			}

			if (NATIVE_CALL) {
				stackTraceMessage = location +
								"(SYSTEM-CALL)." +
									functionCallKernel.functionName +
									"(" +
									functionCallKernel.getArgumentDescription() +
									")";
			} else {
				stackTraceMessage = location +
								functionCallKernel.fileName + "." +
								functionCallKernel.functionName +
								"(" +
								functionCallKernel.getArgumentDescription() +
								")";
			}

			stackTraceMessage = "  * " + stackTraceMessage;
			processEngine.stackTraceBuffer += stackTraceMessage + System.getProperty("line.separator");

			// The new exception carries the parent's file and line. Without a parent kernel, the
			// NullPointerException is swallowed and those fields keep the exception's defaults.
			ProcessRuntimeException re = new ProcessRuntimeException();
			try{
				re.sourceFile = parentKernel.getFileName();
				re.sourceLine = parentKernel.getLineIndex();
			}catch(NullPointerException npe){
				/* NOP */
			}
			throw re;

		}
	}

	/**
	 * Scalar getters evaluate the call first; for an array call they then point returnUnit at this
	 * unit's current index, so the element there is read.
	 */
	public String getStringValue() {
		process();
		if (arrayType) {
			returnUnit.index = index;
		}
		return returnUnit.getStringValue();
	}

	public boolean getBooleanValue(){
		process();
		if (arrayType) {
			returnUnit.index = index;
		}
		return returnUnit.getBooleanValue();
	}

	public long getIntegerValue() {
		process();
		if (arrayType) {
			returnUnit.index = index;
		}
		return returnUnit.getIntegerValue();
	}

	public BigInteger getBigIntegerValue() {
		process();
		if (arrayType) {
			returnUnit.index = index;
		}
		return returnUnit.getBigIntegerValue();
	}

	public double getDecimalValue() {
		process();
		if (arrayType) {
			returnUnit.index = index;
		}
		return returnUnit.getDecimalValue();
	}

	public BigDecimal getBigDecimalValue() {
		process();
		if (arrayType) {
			returnUnit.index = index;
		}
		return returnUnit.getBigDecimalValue();
	}

	public double[] getComplexValue() {
		process();
		if (arrayType) {
			returnUnit.index = index;
		}
		return returnUnit.getComplexValue();
	}

	public BigDecimal[] getBigComplexValue() {
		process();
		if (arrayType) {
			returnUnit.index = index;
		}
		return returnUnit.getBigComplexValue();
	}

	public ProcessUnit getStructValue() {
		process();
		if (arrayType) {
			returnUnit.index = index;
		}
		return returnUnit.getStructValue();
	}

	/**
	 * Indexed getters are synchronized on this unit, evaluate the call, then read returnUnit at
	 * the given index without setting returnUnit.index first.
	 */
	public synchronized String getStringValue(int index) {
		process();
		return returnUnit.getStringValue(index);
	}

	public synchronized boolean getBooleanValue(int index) {
		process();
		return returnUnit.getBooleanValue(index);
	}

	public synchronized long getIntegerValue(int index) {
		process();
		return returnUnit.getIntegerValue(index);
	}

	public synchronized BigInteger getBigIntegerValue(int index) {
		process();
		return returnUnit.getBigIntegerValue(index);
	}

	public synchronized double getDecimalValue(int index) {
		process();
		return returnUnit.getDecimalValue(index);
	}

	public synchronized BigDecimal getBigDecimalValue(int index) {
		process();
		return returnUnit.getBigDecimalValue(index);
	}

	public synchronized double[] getComplexValue(int index) {
		process();
		return returnUnit.getComplexValue(index);
	}

	public synchronized BigDecimal[] getBigComplexValue(int index) {
		process();
		return returnUnit.getBigComplexValue(index);
	}

	public synchronized ProcessUnit getStructValue(int index) {
		process();
		return returnUnit.getStructValue(index);
	}
	public String getFormula() {
		return getFormula(Integer.MAX_VALUE);
	}

	/**
	 * Renders the call for a level: at getRank() it gives the value itself, at getRank() + 1 it
	 * gives "[ name(args) = value ]", and otherwise "name(args)". Arguments are rendered at the
	 * same level, and null arguments are written as void. A scalar call has rank -1, so a call to
	 * f returning 3 renders as "[ f(...) = 3 ]" at level 0.
	 */
	public String getFormula(int level) {

		if(getRank() == level) {
			if (isArrayType()) {
				return getArrayLine(this);
			} else {
				return getStringValue();
			}
		} else {
			String formula = "";
			if(level == getRank() + 1) {
				formula += "[ " +functionCallKernel.functionName + "(";
			} else {
				formula += functionCallKernel.functionName + "(";
			}
			for (int inputIndex=0; inputIndex < inputUnit.length; inputIndex++ ) {
				if (inputIndex < inputUnit.length - 1) {
					if (inputUnit != null && inputUnit[inputIndex] != null) {
						formula += inputUnit[inputIndex].getFormula(level) + ",";
					} else {
						formula += "void,";
					}
				} else {
					if (inputUnit != null && inputUnit[inputIndex] != null) {
						formula += inputUnit[inputIndex].getFormula(level);
					} else {
						formula += "void";
					}
				}
			}
			if(level == getRank() + 1) {
				if (isArrayType()) {

					formula += ") = " + getArrayLine(this) + " ]";

				} else {

					formula += ") = " + getStringValue() + " ]";

				}
			} else {
				formula += ")";
			}
			return  formula;
		}
	}

}
