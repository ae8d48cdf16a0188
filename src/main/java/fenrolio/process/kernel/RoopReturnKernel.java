package fenrolio.process.kernel;

import fenrolio.process.ProcessEngine;
import fenrolio.process.scope.ProcessScope;

/**
 * The statement "break": it breaks the scopes up to the innermost for or while loop.
 */
public class RoopReturnKernel extends ProcessKernel {

	public RoopReturnKernel(ProcessScope scope, String line, int kernelNumber, int scopeNumber, ProcessEngine engine) {
		super(line, kernelNumber, scopeNumber, engine, scope.getProgram());
		this.parentScope = scope;
		this.kernelType = SYSTEM_TYPE;
	}

	@Override
	public void process() {
		if (parentScope != null) {
			// The scope finds the innermost loop; a kernel without a parent scope does nothing.
			parentScope.breakRoopScope();
		}
	}
}
