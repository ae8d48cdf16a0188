package fenrolio.process.scope;

import java.util.ArrayList;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.ProcessSyntaxException;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.decode.ProcessCodeLoader;
import fenrolio.process.decode.ProcessCodeScopeConstructor;
import fenrolio.process.decode.ProcessCodeVariableConstructor;
import fenrolio.process.decode.ProcessCodeVariableForm;
import fenrolio.process.kernel.FunctionCallKernel;
import fenrolio.process.object.ProcessStruct;
import fenrolio.process.unit.FunctionCallUnit;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.process.unit.ReferenceUnit;
import fenrolio.process.unit.SubstitutionUnit;

/**
 * The body of a function. It holds the parameter units and the return unit, a variable named
 * "return" that the return statements assign. A call copies the arguments into the parameters
 * (a reference parameter is bound to its argument instead) and runs the body.
 */
public class FunctionScope extends ProcessScope {

	/** The unit of the call that runs this scope (for the stack trace). */
	public FunctionCallUnit currentCallUnit;
	/** The kernel that owns this scope. */
	public FunctionCallKernel parentKernel;

	String functionName = "";
	String argumentDescription = null;
	ProcessUnit[] argumentUnit = new ProcessUnit[0];
	/**
	 * One per parameter, at the same index as argumentUnit, created on the first call.
	 */
	SubstitutionUnit[] argumentSubstitution = new SubstitutionUnit[0];
	ProcessUnit dummyReturnUnit;
	boolean genericsFunction = false;
	/**
	 * Only the first bad declaration is kept; ready reports it through the owning kernel.
	 */
	String argumentError = null;

	public FunctionScope(String programData, int scopeNumber, ProcessEngine processEngine, ProcessProgram programInstance,
			ProcessCodeScopeConstructor scopeConstructor, boolean genericsFunction) {
		if (ScriptProcessor.locale.isJapanese())
			scopeInfo = "関数のブロック";
		else
			scopeInfo = "The block of a function";
		this.scopeNumber = scopeNumber;
		this.processEngine = processEngine;
		this.genericsFunction = genericsFunction;
		this.globalUnit = new ProcessUnit[0];
		this.programLines = this.getProgramLines(programData);
		this.programInstance = programInstance;
		init(scopeConstructor);
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public String getFunctionName() {
		return functionName;
	}

	/**
	 * Keeps the parameter list as text only (macro functions).
	 */
	public void setArgument(String argument) {
		this.argumentDescription = (argument == null) ? null : ProcessCodeLoader.removeLineAddressCode(argument).trim();
	}

	/**
	 * Parses a parameter list such as "int a, string s[], float& r" into parameter units. The
	 * template of a generic function keeps the parameters whose type is a type parameter
	 * unresolved; it is never called itself.
	 */
	public void setArgument(String argument, boolean genericsArgumentProcess) {
		setArgument(argument);
		ArrayList<ProcessUnit> list = new ArrayList<ProcessUnit>();
		String[] declaration = splitArgument(argumentDescription);
		for (int i = 0; i < declaration.length; i++) {
			String text = declaration[i].trim();
			// "void" alone means no parameters; empty parts, such as one after a trailing comma,
			// are skipped.
			if (text.length() == 0 || (declaration.length == 1 && text.equals("void"))) {
				continue;
			}
			ProcessCodeVariableForm form = null;
			try {
				form = new ProcessCodeVariableConstructor().construct(text, programInstance);
			} catch (ProcessSyntaxException e) {
				form = null;
			}
			// A default value ("int a = 1") leaves an initFormula and is rejected as a parameter.
			if (form == null || form.unit == null || form.initFormula.length() != 0) {
				// A generic template before its argument processing may hold unresolved types, so
				// its errors are not recorded.
				if (!(genericsFunction && !genericsArgumentProcess) && argumentError == null) {
					if (ScriptProcessor.locale.isJapanese()) {
						argumentError = "関数「 " + functionName + " 」の引数の宣言が正しくありません: " + text;
					} else {
						argumentError = "The parameter declaration of the function \"" + functionName + "\" is incorrect: " + text;
					}
				}
				continue;
			}
			form.unit.setProcessEngine(processEngine);
			list.add(form.unit);
		}
		argumentUnit = list.toArray(new ProcessUnit[list.size()]);
		// The parameters changed, so the old substitution units no longer fit and are rebuilt on
		// call.
		argumentSubstitution = new SubstitutionUnit[argumentUnit.length];
	}

	/**
	 * Splits a parameter list on the commas outside brackets, generic brackets and quotes.
	 */
	static String[] splitArgument(String argument) {
		ArrayList<String> list = new ArrayList<String>();
		if (argument == null || argument.trim().length() == 0) {
			return new String[0];
		}
		int depth = 0;
		int start = 0;
		boolean inQuote = false;
		for (int i = 0; i < argument.length(); i++) {
			char c = argument.charAt(i);
			// A quote after a backslash does not toggle, so "a\"," keeps its comma.
			if (c == '"' && (i == 0 || argument.charAt(i - 1) != '\\')) {
				inQuote = !inQuote;
			}
			if (inQuote) {
				continue;
			}
			// '<' counts as depth, so "map<int, string> m, int n" splits into two parts.
			if (c == '(' || c == '[' || c == '<') {
				depth++;
			} else if (c == ')' || c == ']' || c == '>') {
				depth--;
			} else if (c == ',' && depth == 0) {
				list.add(argument.substring(start, i));
				start = i + 1;
			}
		}
		// The last part has no comma after it.
		list.add(argument.substring(start));
		return list.toArray(new String[list.size()]);
	}

	public ProcessUnit[] getArgumentUnit() {
		return argumentUnit;
	}

	/**
	 * The parameter list as written, for example "int a, string b" (stack traces).
	 */
	public String getArgumentDescription() {
		return (argumentDescription == null) ? "" : argumentDescription;
	}

	/**
	 * Creates the return unit (named "return") and a second unit of the same type.
	 */
	public void setValueType(int type) {
		// For void both stay null, and ready then adds no return variable.
		returnUnit = createUnit(type, 0);
		dummyReturnUnit = createUnit(type, 0);
	}

	public void setValueArrayType(int type, int dimension, ProcessStruct struct) {
		returnUnit = createUnit(type, dimension);
		dummyReturnUnit = createUnit(type, dimension);
		if (struct != null && returnUnit != null) {
			returnUnit.setStruct(struct);
			dummyReturnUnit.setStruct(struct);
		}
	}

	/**
	 * A unit of the type named "return", or null for a type no variable has (such as void).
	 */
	ProcessUnit createUnit(int type, int dimension) {
		if (!isNumber(type) && type != ProcessUnit.STRING_TYPE && type != ProcessUnit.BOOLEAN_TYPE && type != ProcessUnit.STRUCT_TYPE) {
			return null;
		}
		// A negative dimension is clamped to 0, giving a scalar.
		ProcessUnit unit = ProcessCodeVariableConstructor.createUnit(type, Math.max(0, dimension), false, null);
		unit.setProcessEngine(processEngine);
		unit.setName("return");
		return unit;
	}

	public ProcessUnit getDummyReturnUnit() {
		return dummyReturnUnit;
	}

	/**
	 * The parameters and the return unit become variables of the body before it is compiled.
	 */
	public void ready() {
		if (argumentError != null && parentKernel != null) {
			parentKernel.error(argumentError);
		}
		// Parameters and the return variable are added before super.ready compiles the body, so
		// their names resolve there.
		for (int i = 0; i < argumentUnit.length; i++) {
			addVariable(argumentUnit[i]);
		}
		if (returnUnit != null) {
			addVariable(returnUnit);
		}
		super.ready();
	}

	public void call(ProcessUnit[] argument, FunctionCallUnit unit) {
		if (unit != null) {
			currentCallUnit = unit;
		}
		call(argument);
	}

	/**
	 * Copies the arguments into the parameters (binds reference parameters) and runs the body.
	 */
	public void call(ProcessUnit[] argument) {
		if (processEngine == null || processEngine.exitRequested) {
			return;
		}
		isProcessing = true;
		// leaveScope is in the finally block, so an exception still pops the scope and clears
		// isProcessing.
		processEngine.enterScope(this);
		try {
			// Extra arguments are ignored; with fewer, the remaining parameters keep their values.
			int count = (argument == null) ? 0 : Math.min(argument.length, argumentUnit.length);
			for (int i = 0; i < count; i++) {
				if (argumentUnit[i] instanceof ReferenceUnit) {
					// A reference parameter shares the argument's storage; nothing is copied.
					argumentUnit[i].setReference(argument[i].getReference());
				} else {
					// Built once per parameter and reused. The source slot is reset on every call
					// because each call site passes its own unit.
					if (argumentSubstitution[i] == null) {
						argumentSubstitution[i] = new SubstitutionUnit(new ProcessUnit[] { argumentUnit[i], argument[i] }, processEngine);
						// Errors of the copy are reported through the owning kernel.
						argumentSubstitution[i].setProcessKernel(parentKernel);
					}
					argumentSubstitution[i].inputUnit[1] = argument[i];
					argumentSubstitution[i].process();
				}
			}
			scopeProcess();
		} finally {
			isProcessing = false;
			processEngine.leaveScope(this);
		}
	}

	/**
	 * The arguments fit when their count is the same and each one converts to its parameter:
	 * numbers to numbers, strings, bools and structs only to their own kind, arrays only to
	 * arrays; a reference parameter takes only its own type.
	 */
	public boolean isProcessableArgument(ProcessUnit[] argument) {
		int count = (argument == null) ? 0 : argument.length;
		if (count != argumentUnit.length) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			if (!isConvertible(argumentUnit[i], argument[i])) {
				return false;
			}
		}
		return true;
	}

	static boolean isNumber(int type) {
		return type == ProcessUnit.INTEGER_TYPE || type == ProcessUnit.DECIMAL_TYPE
				|| type == ProcessUnit.BIGINTEGER_TYPE || type == ProcessUnit.BIGDECIMAL_TYPE;
	}

	static boolean isConvertible(ProcessUnit parameter, ProcessUnit argument) {
		if (argument == null) {
			return false;
		}
		int to = parameter.getValueType();
		int from = argument.getValueType();
		// Array kind must match even when a type is unknown.
		if (parameter.isArrayType() != argument.isArrayType()) {
			return false;
		}
		// An unknown type, as in a generic parameter, accepts any argument of the same array kind.
		if (from == ProcessUnit.UNKNOWN_TYPE || to == ProcessUnit.UNKNOWN_TYPE) {
			return true;
		}
		if (parameter instanceof ReferenceUnit) {
			// A reference takes no numeric conversion; an integer reference rejects a decimal
			// argument.
			return to == from;
		}
		if (to == from) {
			// Struct types are compared by instance, since one ProcessStruct is shared per type;
			// an unknown struct is accepted.
			if (to == ProcessUnit.STRUCT_TYPE && parameter.getStruct() != null && argument.getStruct() != null) {
				return parameter.getStruct() == argument.getStruct();
			}
			return true;
		}
		// Any two number types convert to each other.
		return isNumber(to) && isNumber(from);
	}

	/**
	 * The call was matched by isProcessableArgument; a reference parameter also needs a variable or
	 * an array element to bind to, as a reference declaration does.
	 */
	public void checkArgument(ProcessUnit[] argument, fenrolio.process.ProcessCircuit circuit) {
		// Only reference parameters need work here; value parameters are copied at call time.
		for (int i = 0; i < argument.length && i < argumentUnit.length; i++) {
			if (argumentUnit[i] instanceof ReferenceUnit) {
				circuit.bind((ReferenceUnit) argumentUnit[i], argument[i]);
			}
		}
	}

	/**
	 * The same parameter signature (count, types and array kinds) as the other function.
	 */
	public boolean isSameArgument(FunctionScope scope) {
		ProcessUnit[] other = scope.getArgumentUnit();
		if (other.length != argumentUnit.length) {
			return false;
		}
		for (int i = 0; i < other.length; i++) {
			// Only value type and array kind are compared.
			if (other[i].getValueType() != argumentUnit[i].getValueType()
					|| other[i].isArrayType() != argumentUnit[i].isArrayType()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A function named after a struct constructs that struct.
	 */
	public boolean isConstructor() {
		return programInstance != null && programInstance.getStruct(functionName) != null;
	}

	/**
	 * A return ends the function only; the scope of the caller goes on.
	 */
	public void breakFunctionScope() {
		// Only this scope's flag is set; the caller's scope is left alone.
		scopeBreak = true;
	}

	/**
	 * Breaks the body and every block in it without releasing them (see ProcessEngine.exit).
	 */
	public void exit() {
		ProcessEngine.breakScopeTree(this, 0);
	}

	public void nullResource() {
		// Entries are nulled in place and the array keeps its length.
		for (int i = 0; i < argumentUnit.length; i++) {
			argumentUnit[i] = null;
		}
		currentCallUnit = null;
		parentKernel = null;
		dummyReturnUnit = null;
		super.nullResource();
	}

	public void disposeResource() {
		for (int i = 0; i < argumentUnit.length; i++) {
			argumentUnit[i] = null;
		}
		currentCallUnit = null;
		parentKernel = null;
		dummyReturnUnit = null;
		super.disposeResource();
	}
}
