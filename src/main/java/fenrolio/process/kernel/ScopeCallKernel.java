package fenrolio.process.kernel;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.scope.ProcessScope;
import fenrolio.process.unit.ProcessUnit;

/**
 * The kernel that stands for a block (the global code, an if, else, for or while block, or an
 * anonymous block) in the statement list of its enclosing scope. It has no circuit of its own:
 * it hands variables, preparation and execution on to its scope.
 */
public class ScopeCallKernel extends ProcessKernel {

	ProcessScope scope;

	/**
	 * No line of its own goes to a circuit, so the fields are set directly and programLine stays
	 * empty.
	 */
	public ScopeCallKernel(ProcessScope scope, int kernelNumber, int scopeNumber, ProcessEngine engine) {
		this.scope = scope;
		this.kernelNumber = kernelNumber;
		this.scopeNumber = scopeNumber;
		this.processEngine = engine;
		this.programLine = "";
		this.kernelType = SCOPE_CALL_TYPE;
	}

	@Override
	public ProcessScope getProcessScope() {
		return scope;
	}

	/**
	 * The scope gets the same parent, so if/else chains share their flag and break, continue and
	 * return climb to the enclosing loop or function.
	 */
	@Override
	public void setParentScope(ProcessScope parentScope) {
		this.parentScope = parentScope;
		if (scope != null) {
			scope.setParentScope(parentScope);
		}
	}

	@Override
	public void addVariable(ProcessUnit unit) {
		// Variables are declared in the block's scope so its statements can resolve them.
		if (scope != null && unit != null) {
			scope.addVariable(unit);
		}
	}

	/**
	 * The line of the block header also goes to the kernels of its condition.
	 */
	@Override
	public void setLineAddress(String lineAddressCode) {
		this.lineAddressCode = lineAddressCode;
		try {
			scope.setLineAddressCode(lineAddressCode);
		} catch (NullPointerException e) {
			// a for header that was rejected has no condition kernels
		}
	}

	@Override
	public void setProgram(ProcessProgram program) {
		this.programInstance = program;
		if (scope != null) {
			scope.setProgram(program);
		}
	}

	@Override
	public void setErrorDetection(boolean errorDetection) {
		this.errorDetection = errorDetection;
		if (scope != null) {
			scope.setErrorDetection(errorDetection);
		}
	}

	@Override
	public void setRuntimeCompileSecurity(boolean security) {
		// Nothing is kept here; the setting is only passed on to the scope.
		if (scope != null) {
			scope.setRuntimeCompileSecurity(security);
		}
	}

	@Override
	public void ready() {
		if (!ready && scope != null) {
			// The flag is set before scope.ready, so a nested ready call does not prepare the
			// scope twice.
			ready = true;
			scope.ready();
		}
	}

	@Override
	public void process() {
		// After an exit request no further block starts.
		if (processEngine != null && processEngine.exitRequested) {
			return;
		}
		scope.process();
	}

	/**
	 * Breaks the scope and every scope nested in it, without releasing them, so a loop running on
	 * another thread ends at its next test.
	 */
	@Override
	public void exit() {
		ProcessEngine.breakScopeTree(scope, 0);
	}

	@Override
	public void nullResource() {
		// A second release finds scope already null; the catch lets the fields below still be
		// cleared.
		try {
			scope.nullResource();
		} catch (NullPointerException e) {
		}
		// Dropping the references lets the scope tree be collected.
		scope = null;
		programInstance = null;
		mainCircuit = null;
	}

	@Override
	public void disposeResource() {
		try {
			scope.disposeResource();
		} catch (NullPointerException e) {
		}
		scope = null;
		programInstance = null;
		mainCircuit = null;
	}
}
