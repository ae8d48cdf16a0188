package fenrolio.process.kernel;

import fenrolio.process.ProcessCircuit;
import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.decode.ProcessCodeLoader;
import fenrolio.process.decode.ProcessCodeNameFilter;
import fenrolio.process.decode.ProcessCodeTokenReplacer;
import fenrolio.process.scope.FunctionScope;
import fenrolio.process.unit.ProcessUnit;

/**
 * A macro function, declared as "macro name(a, b) { code }". It has no return type and no typed
 * parameters: a call is expanded in the text of the calling statement, with each parameter of
 * the code replaced by the text of its argument (see expand). macroCode holds the code.
 */
public class FunctionMacroKernel extends FunctionCallKernel {

	public FunctionMacroKernel(FunctionScope scope, int kernelNumber, int scopeNumber, ProcessEngine engine) {
		super(scope, kernelNumber, scopeNumber, engine, scope.getProgram());
		kernelType = FUNCTION_MACRO_TYPE;
	}

	/**
	 * The parameter names, in order ("a, b" gives {"a", "b"}).
	 */
	public String[] getParameterName() {
		// Without a function scope there is no parameter list, so the macro takes no arguments.
		String argument = (functionScope == null) ? null : functionScope.getArgumentDescription();
		if (argument == null || argument.trim().length() == 0) {
			return new String[0];
		}
		// Names are split on every comma and trimmed; "a, b" gives {"a", "b"}.
		String[] name = argument.split(",");
		for (int i = 0; i < name.length; i++) {
			name[i] = name[i].trim();
		}
		return name;
	}

	/**
	 * The code with each parameter replaced by "(" + its argument text + ")", line address codes
	 * removed and without its last semicolon: a macro "x * x" called as m(a + 1) gives
	 * "(a + 1) * (a + 1)".
	 */
	public String expand(String[] argumentText) {
		String[] name = getParameterName();
		String[] replacement = new String[name.length];
		for (int i = 0; i < name.length; i++) {
			// A missing argument becomes "()". The parentheses keep the argument's precedence, so
			// x * x with a + 1 stays (a + 1) * (a + 1).
			replacement[i] = "(" + ((argumentText != null && i < argumentText.length) ? argumentText[i] : "") + ")";
		}
		String code = ProcessCodeLoader.removeLineAddressCode(macroCode == null ? "" : macroCode).trim();
		// All trailing semicolons go, so "x * x;;" gives "x * x" and the expansion can sit inside
		// an expression.
		while (code.endsWith(";")) {
			code = code.substring(0, code.length() - 1).trim();
		}
		return ProcessCodeTokenReplacer.replaceTokens(code, name, replacement);
	}

	@Override
	public boolean isProcessableArgument(ProcessUnit[] units) {
		// A null array counts as zero arguments, so a macro with no parameters matches m().
		int count = (units == null) ? 0 : units.length;
		return count == getParameterName().length;
	}

	@Override
	public boolean isProcessableArgument(ProcessUnit[] units, String[] generics) {
		// A macro takes no generic arguments, so any generic list rejects the call.
		if (generics != null && generics.length != 0) {
			return false;
		}
		return isProcessableArgument(units);
	}

	/**
	 * Arguments are pasted as text and there is no reference parameter, so nothing needs binding.
	 */
	@Override
	public void checkArgument(ProcessUnit[] units, ProcessCircuit circuit) {
	}

	/**
	 * A macro has no return type, so only its name is checked.
	 */
	@Override
	public void check() {
		if (functionName != null && !ProcessCodeNameFilter.filtering(functionName)) {
			error(ProcessCodeNameFilter.getInfo(functionName));
		}
	}

	@Override
	public void ready() {
		// The flag makes check run once, however often ready is called.
		if (!ready) {
			check();
			ready = true;
		}
	}

	@Override
	public ProcessUnit call(ProcessUnit[] units) {
		// Reaching a call means the macro was not expanded; the error is reported and there is no
		// value.
		macroCallError();
		return null;
	}

	void macroCallError() {
		if (ScriptProcessor.locale.isJapanese()) {
			error("マクロ「 " + functionName + " 」は、式の中に展開して使用してください。");
		} else {
			error("The macro \"" + functionName + "\" can only be expanded in an expression.");
		}
	}
}
