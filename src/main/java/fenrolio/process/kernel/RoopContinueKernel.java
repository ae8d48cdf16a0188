package fenrolio.process.kernel;

import fenrolio.process.ProcessEngine;
import fenrolio.process.scope.ProcessScope;

/**
 * The statement "continue": it ends the current pass of the innermost for or while loop.
 */
public class RoopContinueKernel extends ProcessKernel {

	public RoopContinueKernel(ProcessScope scope, String line, int kernelNumber, int scopeNumber, ProcessEngine engine) {
		super(line, kernelNumber, scopeNumber, engine, scope.getProgram());
		this.parentScope = scope;
		this.kernelType = SYSTEM_TYPE;
	}

	@Override
	public void process() {
		if (parentScope != null) {
			// The scope finds the innermost loop; a kernel without a parent scope does nothing.
			parentScope.continueRoopScope();
		}
	}
}
