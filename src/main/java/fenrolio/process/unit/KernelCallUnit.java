package fenrolio.process.unit;

import fenrolio.process.ProcessEngine;
import fenrolio.process.kernel.ProcessKernel;

/**
 * カーネルの実行単項. 宣言文やreturn、break等のカーネルを、スコープの実行単項列から実行する。
 */
public class KernelCallUnit extends ProcessUnit {

	ProcessKernel processKernel;

	/** コンストラクタ. */
	public KernelCallUnit(ProcessKernel processKernel, ProcessEngine processEngine) {
		this.processEngine = processEngine;
		this.processKernel = processKernel;
		// The inherited kernel field is set as well, so code that reads it through ProcessUnit
		// finds this kernel.
		this.kernel = processKernel;
		nodeType = FUNCTION_TYPE;
	}

	/** カーネルを実行する。 */
	@Override
	public void process() {
		processKernel.process();
	}

	/**
	 * The operators of the kernel's own circuit (a declaration's initializer, a return value) are
	 * counted, so they add to the engine's operation counter.
	 */
	@Override
	public long countOperator() {
		// A kernel with no circuit counts as zero operators; either result is also kept in
		// operator.
		if (processKernel.rootUnit == null) {
			return operator = 0;
		}
		return operator = processKernel.rootUnit.countOperator();
	}
}
