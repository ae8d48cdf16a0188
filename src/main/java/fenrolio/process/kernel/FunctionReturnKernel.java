package fenrolio.process.kernel;

import fenrolio.process.ProcessEngine;
import fenrolio.process.scope.FunctionScope;
import fenrolio.process.scope.ProcessScope;
import fenrolio.process.unit.ArrayLengthSubstitutionUnit;
import fenrolio.process.unit.ProcessUnit;

/**
 * The statement "return expression" (or a bare "return"). Its circuit assigns the expression to
 * the return unit of the enclosing function, which is a variable named "return", and then the
 * function's scopes are broken up to the function. An array result is copied with its own
 * lengths, so a function may return an array of another length than declared.
 */
public class FunctionReturnKernel extends ProcessKernel {

	/**
	 * Set only when the function returns an array; otherwise rootUnit does the assignment.
	 */
	ProcessUnit arraySubstitution;

	public FunctionReturnKernel(ProcessScope scope, String line, int kernelNumber, int scopeNumber, ProcessEngine engine) {
		super(toFormula(line), kernelNumber, scopeNumber, engine, scope.getProgram());
		this.parentScope = scope;
		this.kernelType = RETURN_TYPE;
	}

	/**
	 * "  return x + 1" gives "return=x + 1"; a bare "return" gives "".
	 */
	static String toFormula(String line) {
		String text = line.trim();
		if (text.startsWith("return")) {
			text = text.substring("return".length()).trim();
		}
		if (text.length() == 0) {
			return "";
		}
		// Writing it as an assignment lets the ordinary circuit store the value in the "return"
		// variable.
		return "return=" + text;
	}

	/**
	 * The function scope that encloses this statement, or null.
	 */
	FunctionScope getFunctionScope() {
		ProcessScope scope = parentScope;
		// Climbs past if, loop and anonymous blocks to the function body.
		while (scope != null && !(scope instanceof FunctionScope)) {
			scope = scope.parentScope;
		}
		return (FunctionScope) scope;
	}

	@Override
	public void ready() {
		FunctionScope function = getFunctionScope();
		ProcessUnit returnUnit = (function == null) ? null : function.getReturnUnit();
		// For an array result the "return=" prefix is dropped, so the circuit only evaluates the
		// expression. The array unit then assigns it and resizes the target. The ready check
		// strips the prefix only once.
		if (!ready && returnUnit != null && returnUnit.isArrayType() && processFormula.startsWith("return=")) {
			processFormula = processFormula.substring("return=".length());
			super.ready();
			if (rootUnit != null) {
				arraySubstitution = new ArrayLengthSubstitutionUnit(new ProcessUnit[] { returnUnit, rootUnit }, processEngine);
				arraySubstitution.setProcessKernel(this);
			}
		} else {
			super.ready();
		}
	}

	@Override
	public void process() {
		// The value is stored before the scopes break, so the caller reads it.
		if (arraySubstitution != null) {
			arraySubstitution.process();
		} else if (rootUnit != null) {
			rootUnit.process();
		}
		if (parentScope != null) {
			parentScope.breakFunctionScope();
		}
	}
}
