/*
 * Turns the text of one statement into a tree of executable units and keeps the tree for its
 * owning kernel. The caller first adds the visible variables with addVariable, then calls
 * createCircuit. createCircuit resets the per-build state, and the inner Parser reads the tokens
 * from tokenize by recursive descent. For each construct the parser calls a factory method of the
 * circuit (binary, compare, power, index, member, call, macro and others); that method checks the
 * operands, builds the unit and registers it. While parsing, assignableUnit, literalUnit and
 * addressUnit record which units may be assigned, which are literals and which were made by "&",
 * and constOnly and rightHandConstOnly gather the constant tests. Any build error is a
 * CircuitException, which createCircuit catches, reports through error and replaces with a unit
 * that does nothing.
 */
package fenrolio.process;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import fenrolio.process.connection.GeneralProcessConnectionInterface;
import fenrolio.process.decode.ProcessCodeScopeConstructor;
import fenrolio.process.decode.ProcessCodeScopeForm;
import fenrolio.process.kernel.FunctionCallKernel;
import fenrolio.process.kernel.FunctionMacroKernel;
import fenrolio.process.kernel.ProcessKernel;
import fenrolio.process.kernel.ScopeCallKernel;
import fenrolio.process.object.ProcessStruct;
import fenrolio.process.scope.FunctionScope;
import fenrolio.process.scope.ProcessScope;
import fenrolio.process.unit.ArrayAccessUnit;
import fenrolio.process.unit.ArrayReduceUnit;
import fenrolio.process.unit.BigDecimalArrayUnit;
import fenrolio.process.unit.BigDecimalUnit;
import fenrolio.process.unit.BigIntegerArrayUnit;
import fenrolio.process.unit.BigIntegerUnit;
import fenrolio.process.unit.BooleanArrayUnit;
import fenrolio.process.unit.BooleanUnit;
import fenrolio.process.unit.DecimalArrayUnit;
import fenrolio.process.unit.DecimalUnit;
import fenrolio.process.unit.EqualUnit;
import fenrolio.process.unit.FunctionCallUnit;
import fenrolio.process.unit.IntegerArrayUnit;
import fenrolio.process.unit.IntegerUnit;
import fenrolio.process.unit.LessEqualUnit;
import fenrolio.process.unit.LessThanUnit;
import fenrolio.process.unit.MinusUnit;
import fenrolio.process.unit.NullProcessUnit;
import fenrolio.process.unit.ProcessConnectionUnit;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.process.unit.ReferenceUnit;
import fenrolio.process.unit.SIMDDivisionUnit;
import fenrolio.process.unit.SIMDMultiplicationUnit;
import fenrolio.process.unit.SIMDPowerUnit;
import fenrolio.process.unit.SIMDSubtractionUnit;
import fenrolio.process.unit.SISDAdditionUnit;
import fenrolio.process.unit.SISDDecrementUnit;
import fenrolio.process.unit.SISDDivisionUnit;
import fenrolio.process.unit.SISDIncrementUnit;
import fenrolio.process.unit.SISDMultiplicationUnit;
import fenrolio.process.unit.SISDPostDecrementUnit;
import fenrolio.process.unit.SISDPostIncrementUnit;
import fenrolio.process.unit.SISDSubtractionUnit;
import fenrolio.process.unit.StringArrayUnit;
import fenrolio.process.unit.StringUnit;
import fenrolio.process.unit.StructArrayUnit;
import fenrolio.process.unit.SubstitutionUnit;

/**
 * 式の回路. 一つの文または式(行アドレスコードは取り除き済み)を、単項(ProcessUnit)の木に組み立てて保持する。
 * 根の単項の process() が文を実行する。
 * <p>
 * Precedence, lowest first: "=" (right to left), "==", "&lt;" "&lt;=" "&gt;" "&gt;=", "+" "-", "*" "/",
 * the prefix operators "-" "++" "--" "&amp;", "**", and the postfix forms: calls, "[i]", ".member",
 * "x++" and "x--". A run of one comparison operator is one unit (a &lt; b &lt; c), and "&gt;" and
 * "&gt;=" are the "&lt;" and "&lt;=" units with their operands reversed. Scalars use the SISD units,
 * an array operand the SIMD units.
 * <p>
 * Names are resolved while the circuit is built: variables from those added with addVariable (the
 * latest added wins, the kernel's own declared variable first), functions from the engine, then the
 * connectors of the engine. Errors go to the owning kernel, which adds the file and the line.
 */
public class ProcessCircuit {

	/** createCircuit(String) で最後に組み立てた式 */
	public String formulaLine = "";

	/** この回路を持つカーネルのスコープ. 関数呼び出しの単項に渡す。 */
	public ProcessScope parentScope;

	/** コンストラクタで与えられた式(createCircuit() が組み立てる) */
	String formula;

	int kernelNumber;
	int scopeNumber;

	/**
	 * Supplies the function kernels and connectors that calls resolve to, and is handed to every
	 * unit built here.
	 */
	ProcessEngine processEngine;
	ProcessKernel processKernel;
	/**
	 * Compared by identity in isAccessible to let this program see its own private functions;
	 * macro blocks are also constructed for it.
	 */
	ProcessProgram programInstance;

	/**
	 * Read only after a successful build, when it locks selfVariable; a failed build leaves the
	 * variable unlocked.
	 */
	boolean constDefined = false;
	boolean runtimeCompileSecurity = false;

	/** 参照できる変数(後に追加したものほど優先する) */
	ProcessUnit[] variableUnit;
	/**
	 * Number of filled slots in variableUnit; findVariable and macroBlock look only below it, so
	 * slots past it may be null.
	 */
	int variableCounter = 0;

	/** このカーネル自身が宣言する変数 */
	ProcessUnit selfVariable;

	/**
	 * Null before the first build and after nullResource; getRootProcessUnit then fills in a unit
	 * that does nothing, so callers never receive null.
	 */
	ProcessUnit rootUnit;

	/**
	 * Starts true for each statement and is cleared by any non-const variable other than
	 * selfVariable, by any function or connector call, and by any macro.
	 */
	boolean constOnly = true;
	/**
	 * Set by parseStatement; for a statement without "=" it equals constOnly.
	 */
	boolean rightHandConstOnly = true;

	/** この回路が生成した単項 */
	ArrayList<ProcessUnit> createdUnit = new ArrayList<ProcessUnit>();

	/** 代入できる単項と、その元の変数 */
	IdentityHashMap<ProcessUnit, ProcessUnit> assignableUnit = new IdentityHashMap<ProcessUnit, ProcessUnit>();

	/** リテラルの単項 */
	IdentityHashMap<ProcessUnit, ProcessUnit> literalUnit = new IdentityHashMap<ProcessUnit, ProcessUnit>();

	/** 単項の「 &amp; 」で作った参照 */
	IdentityHashMap<ProcessUnit, ProcessUnit> addressUnit = new IdentityHashMap<ProcessUnit, ProcessUnit>();

	/**
	 * Nesting level of macro expansions in the current build. A macro whose code calls a macro
	 * raises it again, and macro() rejects the call once it reaches MACRO_DEPTH_LIMIT, so at most
	 * 32 levels nest and the 33rd is an error.
	 */
	int macroDepth = 0;
	static final int MACRO_DEPTH_LIMIT = 32;

	/**
	 * Searched for in the formula text outside string literals; its presence means the statement
	 * lacked its closing semicolon.
	 */
	static final String SEMICOLON_NOT_FOUND = "SYSTEM_PROCESS_CAUTION_SEMICOLON_NOT_FOUND";
	/**
	 * Call names that parseCall handles itself instead of looking up a function: one argument for
	 * INITIALIZE, and the decoded "{ ... }" layout for ARRAY_INITIALIZER.
	 */
	static final String INITIALIZE = "SYSTEM_PROCESS_initialize";
	static final String ARRAY_INITIALIZER = "SYSTEM_PROCESS_ARRAY_INITIALIZER";

	/**
	 * A null formula is kept as "", so createCircuit() sees a blank statement. The variable table
	 * length is capacity clamped to 1..16: capacity 0 gives 1 slot, 5 gives 5 and 100 gives 16.
	 * Nothing is built until createCircuit runs.
	 */
	public ProcessCircuit(String formula, int capacity, int kernelNumber, int scopeNumber, ProcessEngine processEngine) {
		this.formula = (formula == null) ? "" : formula;
		this.kernelNumber = kernelNumber;
		this.scopeNumber = scopeNumber;
		this.processEngine = processEngine;
		// the variable table starts at most capacity long and grows when it is full
		this.variableUnit = new ProcessUnit[Math.max(1, Math.min(capacity, 16))];
	}

	public void setKernelNumber(int kernelNumber) {
		this.kernelNumber = kernelNumber;
	}

	public void setScopeNumber(int scopeNumber) {
		this.scopeNumber = scopeNumber;
	}

	/**
	 * The units already built get the kernel too, so their runtime errors name its line.
	 */
	public void setProcessKernel(ProcessKernel kernel) {
		// Units registered after this call get the kernel in register; this loop covers those
		// built before, so the kernel may be set before or after createCircuit.
		this.processKernel = kernel;
		for (int i = 0; i < createdUnit.size(); i++) {
			attachKernel(createdUnit.get(i));
		}
	}

	public void setProgram(ProcessProgram program) {
		// Used for the private-function test and for macro blocks, so it must be set before the
		// build for either to see this program.
		this.programInstance = program;
	}

	public void setRuntimeCompileSecurity(boolean security) {
		this.runtimeCompileSecurity = security;
	}

	/**
	 * The owning declaration is const: its variable is locked once the circuit is built, so later
	 * circuits take it as a constant and may not assign it.
	 */
	public void setConst(boolean constDefined) {
		this.constDefined = constDefined;
	}

	public void addVariable(ProcessUnit unit) {
		// A null unit is ignored. The table is recreated with 16 slots after nullResource has
		// dropped it, so a released circuit can be filled and built again.
		if (unit == null) {
			return;
		}
		if (variableUnit == null) {
			variableUnit = new ProcessUnit[16];
			variableCounter = 0;
		}
		// Full table: the length doubles, e.g. the 17th variable turns 16 slots into 32. Names are
		// not checked for duplicates; findVariable takes the latest one.
		if (variableCounter == variableUnit.length) {
			ProcessUnit[] next = new ProcessUnit[variableUnit.length * 2];
			System.arraycopy(variableUnit, 0, next, 0, variableUnit.length);
			variableUnit = next;
		}
		variableUnit[variableCounter] = unit;
		variableCounter++;
	}

	/**
	 * With self true, the unit is the variable declared by the owning kernel: it shadows every
	 * other variable of its name and does not count against the constant tests.
	 */
	public void addVariable(ProcessUnit unit, boolean self) {
		// The unit is also put in the ordinary table, so macro blocks receive it with the other
		// variables.
		addVariable(unit);
		if (self && unit != null) {
			selfVariable = unit;
		}
	}

	public ProcessUnit getRootProcessUnit() {
		// Built lazily, so a circuit that was never built, or was released, still gives a runnable
		// unit that does nothing.
		if (rootUnit == null) {
			rootUnit = new NullProcessUnit(processEngine);
		}
		return rootUnit;
	}

	/**
	 * True when the expression uses literals and const variables only.
	 */
	public boolean isConstOnly() {
		return constOnly;
	}

	/**
	 * For "x = rhs", true when rhs uses literals and const variables only; otherwise the same as
	 * isConstOnly.
	 */
	public boolean isRightHandConstOnly() {
		return rightHandConstOnly;
	}

	public void createCircuit() {
		// Builds the formula given to the constructor; disposeResource has set it to null, which
		// createCircuit treats as a blank statement.
		createCircuit(formula);
	}

	/**
	 * Builds the unit tree of the formula. It may run again on the same circuit: the previous tree is
	 * dropped. A blank formula gives a unit that does nothing, and so does a formula with an error,
	 * after the error is reported.
	 */
	public void createCircuit(String formula) {
		if (formula == null) {
			formula = "";
		}
		// Kept for callers and for messages even when the formula turns out blank or wrong.
		formulaLine = formula;
		rootUnit = null;
		constOnly = true;
		rightHandConstOnly = true;
		// The maps are keyed by unit identity, so units of an earlier build must be removed or
		// they would still count as literals, assignable or address units.
		createdUnit.clear();
		assignableUnit.clear();
		literalUnit.clear();
		addressUnit.clear();
		// A rebuild starts at the outer level, even if an earlier build stopped inside a macro.
		macroDepth = 0;

		// Blank means only spaces, tabs, line breaks and ideographic spaces; such a statement is
		// no error.
		if (isBlank(formula)) {
			rootUnit = new NullProcessUnit(processEngine);
			return;
		}
		try {
			// The search skips string literals, so a string that merely contains the marker text
			// does not trigger the message.
			if (0 <= indexOfCode(formula, SEMICOLON_NOT_FOUND)) {
				// The scope reports the marker of its first line itself (ProcessScope.ready).
				if (processKernel == null || !processKernel.hasError()) {
					if (ScriptProcessor.locale.isJapanese()) {
						throw new CircuitException("行末にセミコロン記号「 ; 」が必要です。");
					} else {
						throw new CircuitException("Lacking a semicolon at the end of the statement.");
					}
				}
				// Reached when the kernel already has an error: the statement silently gets a unit
				// that does nothing.
				rootUnit = new NullProcessUnit(processEngine);
				return;
			}
			// parseStatement must consume every token, so trailing text is an error rather than
			// being ignored.
			ProcessUnit root = new Parser(formula).parseStatement();
			root.setRoot();
			rootUnit = root;
			// Locking happens only here, after the initializer has been built; the initializer
			// itself assigns the const variable, which checkAssignable allows because it is
			// selfVariable.
			if (constDefined && selfVariable != null) {
				selfVariable.lockValue();
			}
		} catch (CircuitException e) {
			// Every rule broken while parsing ends here: the message goes to the kernel or engine,
			// and the partial tree is replaced.
			error(e.getMessage());
			failed();
		} catch (ProcessRuntimeException e) {
			// a unit has reported the error; the report it deferred is shown now
			processEngine.reportRuntimeError(e);
			// macroBlock throws this when its block could not be constructed.
			failed();
		}
	}

	/**
	 * The constant tests stay as they were, so a const declaration with an error gets no second
	 * message for its initializer.
	 */
	void failed() {
		// constOnly and rightHandConstOnly keep whatever parsing had reached, and only the root is
		// replaced.
		rootUnit = new NullProcessUnit(processEngine);
	}

	/**
	 * Reports an error of this circuit through the owning kernel, which adds the file and the line.
	 */
	public void error(String information) {
		// The kernel is preferred because it adds the file and line; with no kernel the engine
		// reports it, and with neither the message goes to standard error.
		if (processKernel != null) {
			processKernel.error(information);
		} else if (processEngine != null) {
			processEngine.error(information);
		} else {
			System.err.println(information);
		}
	}

	public void nullResource() {
		// Keeps processEngine and formula, so the circuit can be filled with addVariable and built
		// again; disposeResource also drops those.
		rootUnit = null;
		variableUnit = null;
		variableCounter = 0;
		selfVariable = null;
		createdUnit.clear();
		assignableUnit.clear();
		literalUnit.clear();
		addressUnit.clear();
		parentScope = null;
		programInstance = null;
		processKernel = null;
	}

	/**
	 * Drops the tree without disposing the variables, which other kernels share.
	 */
	public void disposeResource() {
		// After this the circuit can still be asked for its root, which is then a unit that does
		// nothing with no engine.
		nullResource();
		processEngine = null;
		formula = null;
	}

	//==================== names ====================

	ProcessUnit findVariable(String name) {
		// selfVariable is tested before the table, so it wins over every other variable of its
		// name, whatever order they were added in.
		if (selfVariable != null && name.equals(selfVariable.getName())) {
			return selfVariable;
		}
		if (variableUnit == null) {
			return null;
		}
		// Scanning from the newest slot makes the latest addition win: if an outer x and then a
		// local x were added, the local one is found.
		for (int i = variableCounter - 1; 0 <= i; i--) {
			if (name.equals(variableUnit[i].getName())) {
				return variableUnit[i];
			}
		}
		return null;
	}

	FunctionCallKernel[] getFunctionKernel(String name) {
		// Without an engine there are no functions, and callers treat the null result as "no
		// kernel of this name".
		if (processEngine == null) {
			return null;
		}
		return processEngine.getAllFunctionCallKernel(name);
	}

	boolean isAccessible(FunctionCallKernel kernel) {
		// A private function is visible only when its program is this circuit's program, compared
		// by identity; any other access level is always visible.
		return kernel.getAccessPermission() != ProcessKernel.PRIVATE || kernel.getProgram() == programInstance;
	}

	//==================== units ====================

	<T extends ProcessUnit> T register(T unit) {
		// A unit that already has an engine keeps it; only units without one take this circuit's
		// engine.
		if (unit.processEngine == null) {
			unit.setProcessEngine(processEngine);
		}
		// Recording every unit lets setProcessKernel attach a kernel that arrives after the build.
		createdUnit.add(unit);
		attachKernel(unit);
		return unit;
	}

	void attachKernel(ProcessUnit unit) {
		// Without a kernel nothing is attached yet; setProcessKernel does it later for every
		// registered unit.
		if (processKernel == null) {
			return;
		}
		unit.setProcessKernel(processKernel);
		// Call and connection units also keep the kernel as their parent, in addition to the
		// kernel every unit receives.
		if (unit instanceof FunctionCallUnit) {
			((FunctionCallUnit) unit).parentKernel = processKernel;
		} else if (unit instanceof ProcessConnectionUnit) {
			((ProcessConnectionUnit) unit).parentKernel = processKernel;
		}
	}

	ProcessUnit literal(ProcessUnit unit, String text) {
		// The name is the literal's source text, which messages quote. The literal is const, so it
		// never clears constOnly, and its entry in literalUnit lets arrayInitializer and
		// literalValue accept it.
		register(unit);
		unit.setName(text);
		unit.setConst(true);
		literalUnit.put(unit, unit);
		return unit;
	}

	ProcessUnit numberLiteral(String text, boolean negative) {
		// Tried in order: a "vf" suffix gives a BigDecimal, a point or exponent gives a double, a
		// radix prefix or a leading zero goes to the unit's own text parser, and anything else
		// becomes a long or, if it does not fit, a BigInteger.
		String lower = text.toLowerCase();
		if (lower.endsWith("vf")) {
			// The two suffix characters are removed for the value; the unit's name keeps them,
			// e.g. "2.5vf" gives the value 2.5 named "2.5vf".
			String value = text.substring(0, text.length() - 2);
			return literal(new BigDecimalUnit(negative ? "-" + value : value, processEngine), (negative ? "-" : "") + text);
		}
		boolean radix = lower.startsWith("0x") || lower.startsWith("0b") || lower.startsWith("0o");
		// The radix test comes first because hex digits may include "e": "0x1e" must stay an
		// integer, while "1e3" parses as the double 1000.0.
		if (!radix && (0 <= lower.indexOf('.') || 0 <= lower.indexOf('e'))) {
			return literal(new DecimalUnit(Double.parseDouble(negative ? "-" + text : text), processEngine), (negative ? "-" : "") + text);
		}
		// "0" alone is one character and takes the plain path; "07", "0x1F", "0b101" and "0o17"
		// take this one.
		if (radix || (text.startsWith("0") && 2 <= text.length())) {
			// the unit parses the prefixes, and rejects a leading zero unless C compatibility is on
			IntegerUnit unit = new IntegerUnit(processEngine);
			// The kernel is attached before the text is parsed, because register would attach it
			// only afterwards, when parsing is already over.
			unit.setProcessKernel(processKernel);
			unit.setIntegerValue(text);
			if (negative) {
				// Here the sign is applied after parsing, because the unit reads the prefix from
				// the unsigned text.
				unit.setIntegerValue(-unit.integerValue);
			}
			return literal(unit, (negative ? "-" : "") + text);
		}
		// The sign joins the text before parsing, so "-9223372036854775808" parses as a long
		// although its positive form would overflow to BigInteger.
		String value = negative ? "-" + text : text;
		try {
			return literal(new IntegerUnit(Long.parseLong(value), processEngine), value);
		} catch (NumberFormatException e) {
			// too large for int: a varint literal
			return literal(new BigIntegerUnit(new BigInteger(value), processEngine), value);
		}
	}

	ProcessUnit variable(String name) {
		// Every variable found is recorded as its own base, which makes it a valid target for "=",
		// "++", "--" and "&". Const variables and selfVariable leave constOnly as it was.
		ProcessUnit unit = findVariable(name);
		if (unit == null) {
			if (ScriptProcessor.locale.isJapanese()) {
				throw new CircuitException("変数「 " + name + " 」は宣言されていません。");
			} else {
				throw new CircuitException("The variable \"" + name + "\" is not declared.");
			}
		}
		if (unit != selfVariable && !unit.isConst()) {
			constOnly = false;
		}
		assignableUnit.put(unit, unit);
		return unit;
	}

	/** The variable an assignable unit stands for (itself, or the array or struct it accesses). */
	ProcessUnit getBaseVariable(ProcessUnit unit) {
		// Null means the unit is not assignable: literals, arithmetic results and calls have no
		// entry.
		return assignableUnit.get(unit);
	}

	void checkAssignable(ProcessUnit target, String operator) {
		// A const base is rejected unless it is selfVariable, which lets a const declaration
		// assign its own initializer.
		ProcessUnit base = getBaseVariable(target);
		if (base == null) {
			if (ScriptProcessor.locale.isJapanese()) {
				throw new CircuitException("演算子「 " + operator + " 」の対象には、値を変更できる変数を記述して下さい。");
			} else {
				throw new CircuitException("The operand of \"" + operator + "\" must be a variable whose value can change.");
			}
		}
		if (base != selfVariable && base.isConst()) {
			if (ScriptProcessor.locale.isJapanese()) {
				throw new CircuitException("const 変数「 " + base.getName() + " 」の値は変更できません。");
			} else {
				throw new CircuitException("Cannot change the value of the const variable \"" + base.getName() + "\".");
			}
		}
	}

	ProcessUnit assign(ProcessUnit target, ProcessUnit source) {
		// The variable being declared as a reference is bound at build time instead of getting an
		// assignment unit.
		if (target == selfVariable && target instanceof ReferenceUnit) {
			return bind((ReferenceUnit) target, source);
		}
		checkAssignable(target, "=");
		// An initializer must meet an array variable; it then takes that variable's element type,
		// replacing the type it guessed from its elements.
		if (source instanceof ArrayInitializerUnit) {
			if (!target.isArrayType()) {
				if (ScriptProcessor.locale.isJapanese()) {
					throw new CircuitException("配列ではない変数「 " + target.getName() + " 」に、配列の初期化子は使用できません。");
				} else {
					throw new CircuitException("Cannot use an array initializer for the variable \"" + target.getName() + "\", which is not an array.");
				}
			}
			((ArrayInitializerUnit) source).setElementType(target.getValueType(), target.getStruct());
		}
		// The target comes first and the source second.
		return register(new SubstitutionUnit(new ProcessUnit[] { target, source }, processEngine));
	}

	/**
	 * The declaration "T&amp; r = x" binds the reference to x once, when it is built; the root is
	 * then the reference itself.
	 */
	public ProcessUnit bind(ReferenceUnit reference, ProcessUnit source) {
		// For "&x" the address unit's reference is used, so "T& r = &x" binds r to x just as "T& r
		// = x" does.
		ProcessUnit target = source;
		if (addressUnit.containsKey(source)) {
			target = source.getReference();
		}
		// Only something with a base variable can be bound: a variable, an array element, a struct
		// member or one of their addresses.
		if (getBaseVariable(target) == null) {
			if (ScriptProcessor.locale.isJapanese()) {
				throw new CircuitException("参照「 " + reference.getName() + " 」は、変数または配列の要素に結び付けて下さい。");
			} else {
				throw new CircuitException("The reference \"" + reference.getName() + "\" must be bound to a variable or an array element.");
			}
		}
		// A reference with a declared type must match the target's type exactly; a reference whose
		// type is still unknown takes the target's type after binding.
		int type = reference.getValueType();
		if (type != ProcessUnit.UNKNOWN_TYPE && type != target.getValueType()) {
			String from = target.valueTypeToString(target.getValueType());
			String to = reference.valueTypeToString(type);
			if (ScriptProcessor.locale.isJapanese()) {
				throw new CircuitException(to + " 型の参照「 " + reference.getName() + " 」を、" + from + " 型の「 " + target.getName() + " 」に結び付ける事はできません。");
			} else {
				throw new CircuitException("Cannot bind the " + to + " reference \"" + reference.getName() + "\" to \"" + target.getName() + "\" of type " + from + ".");
			}
		}
		reference.setReference(target);
		if (type == ProcessUnit.UNKNOWN_TYPE) {
			reference.setValueType(target.getValueType());
		}
		return reference;
	}

	ProcessUnit increment(ProcessUnit operand, boolean prefix) {
		// Prefix "++x" and postfix "x++" build different units; both need an assignable, non-const
		// operand.
		checkAssignable(operand, "++");
		if (prefix) {
			return register(new SISDIncrementUnit(operand, processEngine));
		}
		return register(new SISDPostIncrementUnit(operand, processEngine));
	}

	ProcessUnit decrement(ProcessUnit operand, boolean prefix) {
		// Same choice as increment, for "--x" and "x--".
		checkAssignable(operand, "--");
		if (prefix) {
			return register(new SISDDecrementUnit(operand, processEngine));
		}
		return register(new SISDPostDecrementUnit(operand, processEngine));
	}

	ProcessUnit negate(ProcessUnit operand) {
		return register(new MinusUnit(operand, processEngine));
	}

	ProcessUnit address(ProcessUnit operand) {
		// The reference copies the operand's name, type and array shape, is recorded in
		// addressUnit so bind can see through it, and inherits the operand's base, so "&x" is
		// itself assignable.
		checkAssignable(operand, "&");
		ReferenceUnit unit = register(new ReferenceUnit(operand, processEngine));
		unit.setName(operand.getName());
		unit.setValueType(operand.getValueType());
		unit.setArrayType(operand.isArrayType());
		unit.dimension = operand.getDimension();
		addressUnit.put(unit, operand);
		assignableUnit.put(unit, getBaseVariable(operand));
		return unit;
	}

	static boolean hasArray(ProcessUnit[] units) {
		// True when at least one operand is an array; that choice selects the SIMD units.
		for (int i = 0; i < units.length; i++) {
			if (units[i].isArrayType()) {
				return true;
			}
		}
		return false;
	}

	ProcessUnit binary(String operator, ProcessUnit left, ProcessUnit right) {
		// Called only for "+", "-", "*" and "/", so the final branch is division. "+" accepts
		// scalars only, while the other three take the SIMD form when either side is an array.
		ProcessUnit[] input = new ProcessUnit[] { left, right };
		boolean array = hasArray(input);
		if (operator.equals("+")) {
			if (array) {
				if (ScriptProcessor.locale.isJapanese()) {
					throw new CircuitException("配列に対して、演算子「 + 」は使用できません。");
				} else {
					throw new CircuitException("The operator \"+\" cannot be applied to arrays.");
				}
			}
			return register(new SISDAdditionUnit(input, processEngine));
		} else if (operator.equals("-")) {
			if (array) {
				return register(new SIMDSubtractionUnit(input, processEngine));
			}
			return register(new SISDSubtractionUnit(input, processEngine));
		} else if (operator.equals("*")) {
			if (array) {
				return register(new SIMDMultiplicationUnit(input, processEngine));
			}
			return register(new SISDMultiplicationUnit(input, processEngine));
		} else {
			if (array) {
				return register(new SIMDDivisionUnit(input, processEngine));
			}
			return register(new SISDDivisionUnit(input, processEngine));
		}
	}

	ProcessUnit power(ArrayList<ProcessUnit> operand) {
		// One unit takes the whole chain, e.g. "a ** b ** c" gives one unit with the three
		// operands in source order.
		ProcessUnit[] input = operand.toArray(new ProcessUnit[operand.size()]);
		SIMDPowerUnit unit = register(new SIMDPowerUnit(input, processEngine));
		// If no operand is an array the result is marked scalar, so the operators around it pick
		// their SISD forms.
		if (!hasArray(input)) {
			// the unit always takes itself for an array
			unit.setArrayType(false);
		}
		return unit;
	}

	/**
	 * "&gt;" and "&gt;=" are "&lt;" and "&lt;=" with the operands in reverse order.
	 */
	ProcessUnit compare(String operator, ArrayList<ProcessUnit> operand) {
		// Reversal example: "a > b > c" arrives as [a, b, c] and becomes the "<" unit over [c, b,
		// a], i.e. c < b < a. "==" never reaches the reversal, and every other operator ending in
		// "=" becomes the "<=" unit.
		ProcessUnit[] input = operand.toArray(new ProcessUnit[operand.size()]);
		if (operator.equals("==")) {
			return register(new EqualUnit(input, processEngine));
		}
		if (operator.startsWith(">")) {
			for (int i = 0; i < input.length / 2; i++) {
				ProcessUnit swap = input[i];
				input[i] = input[input.length - 1 - i];
				input[input.length - 1 - i] = swap;
			}
		}
		if (operator.endsWith("=")) {
			return register(new LessEqualUnit(input, processEngine));
		}
		return register(new LessThanUnit(input, processEngine));
	}

	/**
	 * "a[i][j]" with as many indices as the array has dimensions is one element; fewer indices give
	 * a view of the remaining dimensions.
	 */
	ProcessUnit index(ProcessUnit array, ArrayList<ProcessUnit> indexList) {
		// Example for a two-dimensional array a: "a[i]" gives a reduce unit over one dimension,
		// "a[i][j]" gives an element, and "a[i][j][k]" is an error. A scalar operand is rejected
		// before dimensions are compared.
		if (!array.isArrayType()) {
			if (ScriptProcessor.locale.isJapanese()) {
				throw new CircuitException("「 " + array.getName() + " 」は配列ではありません。");
			} else {
				throw new CircuitException("\"" + array.getName() + "\" is not an array.");
			}
		}
		int dimension = array.getDimension();
		if (dimension < indexList.size()) {
			if (ScriptProcessor.locale.isJapanese()) {
				throw new CircuitException(dimension + "次元配列「 " + array.getName() + " 」に対して、" + indexList.size() + "次元アクセスを行う事はできません。");
			} else {
				throw new CircuitException("Cannot access to " + dimension + "-dimensional array \"" + array.getName() + "\" with " + indexList.size() + "-dimensional indices.");
			}
		}
		ProcessUnit[] index = indexList.toArray(new ProcessUnit[indexList.size()]);
		ProcessUnit unit;
		if (dimension == index.length) {
			ArrayAccessUnit access = new ArrayAccessUnit(processEngine);
			access.setIndexUnit(index);
			access.setArrayUnit(array);
			unit = access;
		} else {
			ArrayReduceUnit reduce = new ArrayReduceUnit(processEngine);
			reduce.setIndexUnit(index);
			reduce.setArrayUnit(array);
			unit = reduce;
		}
		unit.setName(array.getName());
		register(unit);
		// The result inherits the array's base variable, so "a[i] = v" passes the assignability
		// and const checks of a itself.
		ProcessUnit base = getBaseVariable(array);
		if (base != null) {
			assignableUnit.put(unit, base);
		}
		return unit;
	}

	ProcessUnit member(ProcessUnit struct, String memberName) {
		// Only a single struct value has members; a struct array or any other type is rejected.
		ProcessStruct type = null;
		if (struct.getValueType() == ProcessUnit.STRUCT_TYPE && !struct.isArrayType()) {
			type = struct.getStruct();
		}
		if (type == null) {
			if (ScriptProcessor.locale.isJapanese()) {
				throw new CircuitException("「 " + struct.getName() + " 」は構造体ではありません。");
			} else {
				throw new CircuitException("\"" + struct.getName() + "\" is not a struct.");
			}
		}
		ProcessUnit prototype = null;
		// A fresh set of member units from the struct definition serves only to learn the member's
		// type at build time; at run time MemberUnit looks the member up again in the actual
		// value.
		ProcessUnit[] member = type.createMemberVariable(processEngine);
		for (int i = 0; member != null && i < member.length; i++) {
			if (memberName.equals(member[i].getName())) {
				prototype = member[i];
			}
		}
		if (prototype == null) {
			if (ScriptProcessor.locale.isJapanese()) {
				throw new CircuitException("構造体「 " + type.getType() + " 」に、メンバー「 " + memberName + " 」はありません。");
			} else {
				throw new CircuitException("The struct \"" + type.getType() + "\" has no member \"" + memberName + "\".");
			}
		}
		MemberUnit unit = register(new MemberUnit(struct, memberName, prototype, processEngine));
		// As with index, the member inherits the struct's base variable, so "s.m = v" is allowed
		// exactly when s itself may change.
		ProcessUnit base = getBaseVariable(struct);
		if (base != null) {
			assignableUnit.put(unit, base);
		}
		return unit;
	}

	ProcessUnit initialize(final ProcessUnit target) {
		// A non-assignable target gets the generic syntax message quoting the call name. A
		// reference must already have been bound by its declaration.
		if (getBaseVariable(target) == null) {
			throw syntaxError(INITIALIZE);
		}
		if (target instanceof ReferenceUnit && target.getReference() == null) {
			if (ScriptProcessor.locale.isJapanese()) {
				throw new CircuitException("参照「 " + target.getName() + " 」は、宣言の時に変数で初期化して下さい。");
			} else {
				throw new CircuitException("The reference \"" + target.getName() + "\" must be initialized with a variable where it is declared.");
			}
		}
		// The unit initializes the target each time it is processed, not at build time.
		ProcessUnit unit = new ProcessUnit() {
			@Override
			public void process() {
				target.initialize();
			}
		};
		unit.setValueType(target.getValueType());
		return register(unit);
	}

	/**
	 * SYSTEM_PROCESS_ARRAY_INITIALIZER(dimension, lengths..., elements..., "INITIALIZER_CODE=...")
	 * as the decoder writes it for "= { ... }", or ("&lt;ERROR&gt;message&lt;/ERROR&gt; ...").
	 */
	ProcessUnit arrayInitializer(ArrayList<ProcessUnit> argument) {
		// A single string literal argument may carry a message between the markers; for
		// "<ERROR>bad</ERROR>" begin is 0 and end is 10, and the offset 7 (the length of
		// "<ERROR>") makes the message "bad".
		if (argument.size() == 1 && argument.get(0).getValueType() == ProcessUnit.STRING_TYPE && literalUnit.containsKey(argument.get(0))) {
			String text = argument.get(0).stringValue;
			int begin = text.indexOf("<ERROR>");
			int end = text.indexOf("</ERROR>");
			if (0 <= begin && begin < end) {
				throw new CircuitException(text.substring(begin + 7, end));
			}
		}
		try {
			// Dimension and lengths must be integer literals; anything else makes literalValue
			// throw, which ends in the "Incorrect array initializer" message, as does a call with
			// no arguments.
			int dimension = (int) literalValue(argument.get(0));
			int[] length = new int[dimension];
			int capacity = 1;
			// Example: (2, 2, 3, then six elements) gives length {2, 3} and capacity 6, so at
			// least 1 + 2 + 6 = 9 arguments are needed, with the elements at positions 3 to 8.
			for (int i = 0; i < dimension; i++) {
				length[i] = (int) literalValue(argument.get(1 + i));
				capacity *= length[i];
			}
			if (dimension < 1 || argument.size() < 1 + dimension + capacity) {
				throw new IndexOutOfBoundsException();
			}
			ProcessUnit[] node = new ProcessUnit[capacity];
			boolean literalOnly = true;
			for (int i = 0; i < capacity; i++) {
				node[i] = argument.get(1 + dimension + i);
				// Elements must be scalars; an array element makes the initializer invalid.
				if (node[i].isArrayType()) {
					throw new IndexOutOfBoundsException();
				}
				if (!literalUnit.containsKey(node[i])) {
					literalOnly = false;
				}
			}
			ArrayInitializerUnit unit = register(new ArrayInitializerUnit(length, node, processEngine));
			// literalOnly must be set before setElementType, which fills the array at once when
			// every element is a literal.
			unit.literalOnly = literalOnly;
			// This type, guessed from the elements, is replaced by the variable's type if assign
			// receives the initializer.
			unit.setElementType(getBestType(node), getStruct(node));
			return unit;
		} catch (IndexOutOfBoundsException e) {
			if (ScriptProcessor.locale.isJapanese()) {
				throw new CircuitException("配列の初期化子が正しくありません。");
			} else {
				throw new CircuitException("Incorrect array initializer.");
			}
		}
	}

	long literalValue(ProcessUnit unit) {
		// Only an integer literal yields a value; this exception stands for "wrong layout" inside
		// arrayInitializer.
		if (!literalUnit.containsKey(unit) || unit.getValueType() != ProcessUnit.INTEGER_TYPE) {
			throw new IndexOutOfBoundsException();
		}
		return unit.getIntegerValue();
	}

	/** The type all the elements convert to, in the order ProcessUnit.setValueType widens. */
	static int getBestType(ProcessUnit[] node) {
		// The first string, struct or null element met decides the result at once. Otherwise an
		// array only of booleans stays boolean, and numeric types widen. Examples: {1, 2.5} gives
		// the decimal type, {2.5, a BigInteger} the BigDecimal type, {1, true} the integer type,
		// and an empty array the integer type.
		boolean bool = true;
		int type = ProcessUnit.INTEGER_TYPE;
		for (int i = 0; i < node.length; i++) {
			int t = node[i].getValueType();
			if (t != ProcessUnit.BOOLEAN_TYPE) {
				bool = false;
			}
			if (t == ProcessUnit.STRING_TYPE) {
				return ProcessUnit.STRING_TYPE;
			}
			if (t == ProcessUnit.STRUCT_TYPE || t == ProcessUnit.NULL_INTEGER_TYPE) {
				return ProcessUnit.STRUCT_TYPE;
			}
		}
		if (bool && node.length != 0) {
			return ProcessUnit.BOOLEAN_TYPE;
		}
		for (int i = 0; i < node.length; i++) {
			int t = node[i].getValueType();
			if (t == ProcessUnit.DECIMAL_TYPE) {
				type = (type == ProcessUnit.BIGINTEGER_TYPE) ? ProcessUnit.BIGDECIMAL_TYPE : (type == ProcessUnit.INTEGER_TYPE ? ProcessUnit.DECIMAL_TYPE : type);
			} else if (t == ProcessUnit.BIGINTEGER_TYPE) {
				type = (type == ProcessUnit.DECIMAL_TYPE || type == ProcessUnit.BIGDECIMAL_TYPE) ? ProcessUnit.BIGDECIMAL_TYPE : ProcessUnit.BIGINTEGER_TYPE;
			} else if (t == ProcessUnit.BIGDECIMAL_TYPE) {
				type = ProcessUnit.BIGDECIMAL_TYPE;
			}
		}
		return type;
	}

	static ProcessStruct getStruct(ProcessUnit[] node) {
		// The first element that has a struct definition supplies it; null when none does.
		for (int i = 0; i < node.length; i++) {
			if (node[i].getStruct() != null) {
				return node[i].getStruct();
			}
		}
		return null;
	}

	//==================== calls ====================

	ProcessUnit call(String name, String[] generics, ArrayList<ProcessUnit> argumentList) {
		// Macros are skipped here; a kernel that is only private still sets defined, so the final
		// message says that no overload fits rather than that the function is undefined.
		ProcessUnit[] argument = argumentList.toArray(new ProcessUnit[argumentList.size()]);
		FunctionCallKernel[] kernel = getFunctionKernel(name);
		boolean defined = false;
		FunctionCallKernel chosen = null;
		int chosenScore = -1;
		for (int i = 0; kernel != null && i < kernel.length; i++) {
			if (kernel[i] == null || kernel[i] instanceof FunctionMacroKernel) {
				continue;
			}
			defined = true;
			if (!isAccessible(kernel[i])) {
				continue;
			}
			FunctionCallKernel candidate = null;
			// A generic call is checked with its type arguments, and the kernel specialized for
			// them is the candidate.
			if (generics == null) {
				if (kernel[i].isProcessableArgument(argument)) {
					candidate = kernel[i];
				}
			} else if (kernel[i].isProcessableArgument(argument, generics)) {
				candidate = kernel[i].getKernel(generics);
			}
			if (candidate != null) {
				int score = getMatchScore(candidate, argument);
				// The strict comparison keeps the earliest of several equal scores. Starting from
				// -1 lets a candidate with score 0 be chosen.
				if (chosenScore < score) {
					chosen = candidate;
					chosenScore = score;
				}
			}
		}
		if (chosen != null) {
			constOnly = false;
			// The chosen kernel checks the arguments and may report through this circuit.
			chosen.checkArgument(argument, this);
			FunctionCallUnit unit = new FunctionCallUnit(argument, chosen, processEngine);
			unit.parentScope = parentScope;
			unit.functionName = name;
			return register(unit);
		}
		// Connectors are tried only for non-generic calls, and the first one that accepts the name
		// is used.
		if (generics == null && processEngine != null) {
			GeneralProcessConnectionInterface[] connector = processEngine.getAllProcessConnectionInterface();
			for (int i = 0; connector != null && i < connector.length; i++) {
				if (connector[i] != null && connector[i].isProcessable(name)) {
					constOnly = false;
					ProcessConnectionUnit unit = new ProcessConnectionUnit(argument, processEngine);
					unit.setConnectionCommand(name);
					unit.setProcessConnectionInterface(connector[i]);
					unit.setName(name);
					return register(unit);
				}
			}
		}
		if (defined) {
			String type = "";
			// The message lists each argument's type name, with "[]" added for arrays.
			for (int i = 0; i < argument.length; i++) {
				String t = argument[i].valueTypeToString(argument[i].getValueType());
				type += ((i == 0) ? "" : ", ") + t + (argument[i].isArrayType() ? "[]" : "");
			}
			if (ScriptProcessor.locale.isJapanese()) {
				throw new CircuitException("関数「 " + name + " 」に、引数 (" + type + ") を受け付けるものがありません。");
			} else {
				throw new CircuitException("No function \"" + name + "\" accepts the arguments (" + type + ").");
			}
		}
		if (ScriptProcessor.locale.isJapanese()) {
			throw new CircuitException("関数「 " + name + " 」は定義されていません。");
		} else {
			throw new CircuitException("The function \"" + name + "\" is not defined.");
		}
	}

	/** Among the overloads that accept the arguments, the one with the most parameters of the same type wins. */
	static int getMatchScore(FunctionCallKernel kernel, ProcessUnit[] argument) {
		// Types are compared position by position up to the shorter list; a kernel with no scope
		// scores 0. Example: parameters (int, double) against arguments (int, int) score 1.
		FunctionScope scope = kernel.getFunctionScope();
		ProcessUnit[] parameter = (scope == null) ? null : scope.getArgumentUnit();
		int score = 0;
		for (int i = 0; parameter != null && i < parameter.length && i < argument.length; i++) {
			if (parameter[i].getValueType() == argument[i].getValueType()) {
				score++;
			}
		}
		return score;
	}

	FunctionMacroKernel getMacroKernel(String name) {
		// The first accessible macro of the name is returned; macro() then checks its parameter
		// count.
		FunctionCallKernel[] kernel = getFunctionKernel(name);
		for (int i = 0; kernel != null && i < kernel.length; i++) {
			if (kernel[i] instanceof FunctionMacroKernel && isAccessible(kernel[i])) {
				return (FunctionMacroKernel) kernel[i];
			}
		}
		return null;
	}

	/**
	 * A macro call is replaced by the macro's code, with each parameter replaced by the text of its
	 * argument. Code that is one expression (a leading "return" allowed) is compiled in place and
	 * gives its value; code of several statements runs as a block of its own.
	 */
	ProcessUnit macro(FunctionMacroKernel kernel, String[] argumentText) {
		String name = kernel.getFunctionName();
		// The argument count must equal the parameter count exactly; no overloading by count takes
		// place.
		if (kernel.getParameterName().length != argumentText.length) {
			if (ScriptProcessor.locale.isJapanese()) {
				throw new CircuitException("マクロ「 " + name + " 」の引数の数が一致しません。");
			} else {
				throw new CircuitException("The number of the arguments does not match the macro \"" + name + "\".");
			}
		}
		if (MACRO_DEPTH_LIMIT <= macroDepth) {
			if (ScriptProcessor.locale.isJapanese()) {
				throw new CircuitException("マクロ「 " + name + " 」の展開が深すぎます。");
			} else {
				throw new CircuitException("The expansion of the macro \"" + name + "\" is too deep.");
			}
		}
		constOnly = false;
		// Each parameter is replaced by the text of its argument, so an argument's expression is
		// evaluated wherever the macro's code uses it.
		String code = kernel.expand(argumentText).trim();
		macroDepth++;
		try {
			// ";" and "{" count only outside string literals. "return" is removed only as a whole
			// word: "return a + b" becomes " a + b", while "returned" is kept. The new parser
			// works on this circuit, so its units are registered here and names resolve the same
			// way.
			if (indexOfCode(code, ";") < 0 && indexOfCode(code, "{") < 0) {
				if (code.startsWith("return") && (code.length() == 6 || !Character.isJavaIdentifierPart(code.charAt(6)))) {
					code = code.substring(6);
				}
				return new Parser(code).parseExpression();
			}
			return macroBlock(code);
		} finally {
			// The level is restored even when the expansion throws, so a later macro in the same
			// build sees the right depth.
			macroDepth--;
		}
	}

	ProcessUnit macroBlock(String code) {
		// The appended ";" ends the last statement of the code. A scope that cannot be constructed
		// ends the build through the ProcessRuntimeException handler in createCircuit.
		ProcessCodeScopeConstructor constructor = new ProcessCodeScopeConstructor(processEngine, programInstance);
		ScopeCallKernel kernel = constructor.constructScope(new ProcessCodeScopeForm(code + ";"));
		constructor.disposeResource();
		if (kernel == null) {
			throw new ProcessRuntimeException();
		}
		kernel.setProgram(programInstance);
		kernel.setParentScope(parentScope);
		if (processKernel != null) {
			kernel.setLineAddress(processKernel.lineAddressCode);
			kernel.setErrorDetection(processKernel.errorDetection);
		}
		// The block sees selfVariable and then this circuit's table in its own order.
		if (selfVariable != null) {
			kernel.addVariable(selfVariable);
		}
		for (int i = 0; i < variableCounter; i++) {
			kernel.addVariable(variableUnit[i]);
		}
		// The block is prepared before its execution unit is taken and registered like any other
		// unit.
		kernel.ready();
		return register(kernel.getExecutionUnit());
	}

	//==================== text ====================

	static boolean isBlank(String text) {
		// An empty text counts as blank.
		for (int i = 0; i < text.length(); i++) {
			if (!isSpace(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	static boolean isSpace(char c) {
		// Includes the ideographic space, which the tokenizer also skips.
		return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\u3000';
	}

	/** The index of word outside string literals, or -1. */
	static int indexOfCode(String text, String word) {
		// Inside quotes a backslash skips the next character, so an escaped quote does not end the
		// string. Example: for the text "a;b"; and the word ";" the result is 5, the semicolon
		// after the closing quote.
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					quoted = false;
				}
			} else if (c == '"') {
				quoted = true;
			} else if (text.startsWith(word, i)) {
				return i;
			}
		}
		return -1;
	}

	CircuitException syntaxError(String near) {
		// Returns the exception instead of throwing it, so callers write "throw syntaxError(...)".
		if (ScriptProcessor.locale.isJapanese()) {
			return new CircuitException("式の記述が正しくありません（「 " + near + " 」の付近）。");
		} else {
			return new CircuitException("Incorrect expression (near \"" + near + "\").");
		}
	}

	CircuitException unsupportedOperator(String operator) {
		// Used by the parser when it stops at an operator that the tokenizer reads but no unit
		// implements.
		if (ScriptProcessor.locale.isJapanese()) {
			return new CircuitException("演算子「 " + operator + " 」は使用できません。");
		} else {
			return new CircuitException("The operator \"" + operator + "\" is not supported.");
		}
	}

	/**
	 * Token kinds; END marks the end of the formula.
	 */
	static final int NUMBER = 1;
	static final int STRING = 2;
	static final int NAME = 3;
	static final int OPERATOR = 4;
	static final int END = 5;

	/** Operators, the longer first. The ones no unit implements are read only to report them. */
	static final String[] OPERATORS = {
		"**", "++", "--", "==", "<=", ">=", "!=", "&&", "||", "+=", "-=", "*=", "/=", "%=",
		"+", "-", "*", "/", "%", "=", "<", ">", "!", "&", "|", "^", "~", "?", ":",
		"(", ")", "[", "]", "{", "}", ",", ".", ";"
	};

	/** Operators that no unit implements. */
	static final String[] UNSUPPORTED = {
		"!=", "&&", "||", "+=", "-=", "*=", "/=", "%=", "%", "!", "|", "^", "~", "?", ":"
	};

	static class Token {
		/**
		 * start is the character offset of the token in the parsed text; parseArgumentText cuts
		 * raw argument text between these offsets, and the END token's start is the text length.
		 */
		int kind;
		String text;
		int start;

		Token(int kind, String text, int start) {
			this.kind = kind;
			this.text = text;
			this.start = start;
		}
	}

	ArrayList<Token> tokenize(String text) {
		// Spaces are skipped. Any character that does not begin a string, number or name must
		// begin one of OPERATORS, else it is a syntax error.
		ArrayList<Token> list = new ArrayList<Token>();
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			int start = i;
			if (isSpace(c)) {
				i++;
			} else if (c == '"') {
				StringBuilder value = new StringBuilder();
				i++;
				boolean closed = false;
				while (i < n) {
					char d = text.charAt(i);
					// Known escapes are translated; any other escape keeps both characters, e.g.
					// "\q" stays as backslash and q. A final backslash is kept as is, and the
					// string then lacks its closing quote.
					if (d == '\\' && i + 1 < n) {
						char e = text.charAt(i + 1);
						if (e == 'n') value.append('\n');
						else if (e == 't') value.append('\t');
						else if (e == 'r') value.append('\r');
						else if (e == '0') value.append('\0');
						else if (e == '"' || e == '\\' || e == '\'') value.append(e);
						else value.append(d).append(e);
						i += 2;
					} else if (d == '"') {
						closed = true;
						i++;
						break;
					} else {
						value.append(d);
						i++;
					}
				}
				// An unclosed string reports the rest of the text from its opening quote.
				if (!closed) {
					throw syntaxError(text.substring(start));
				}
				list.add(new Token(STRING, value.toString(), start));
			} else if (isDigit(c) || (c == '.' && i + 1 < n && isDigit(text.charAt(i + 1)))) {
				// After a radix prefix all letters and digits are taken, and checking them is left
				// to IntegerUnit.
				if (c == '0' && i + 1 < n && "xXbBoO".indexOf(text.charAt(i + 1)) >= 0) {
					i += 2;
					while (i < n && Character.isLetterOrDigit(text.charAt(i))) {
						i++;
					}
				} else {
					while (i < n && isDigit(text.charAt(i))) {
						i++;
					}
					if (i + 1 < n && text.charAt(i) == '.' && isDigit(text.charAt(i + 1))) {
						i++;
						while (i < n && isDigit(text.charAt(i))) {
							i++;
						}
					}
					// An exponent is taken only if a digit follows the "e" and its optional sign;
					// otherwise the "e" stays unread, and "1e" then fails the check below.
					if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
						int e = i + 1;
						if (e < n && (text.charAt(e) == '+' || text.charAt(e) == '-')) {
							e++;
						}
						if (e < n && isDigit(text.charAt(e))) {
							i = e;
							while (i < n && isDigit(text.charAt(i))) {
								i++;
							}
						}
					}
					if (i + 1 < n && text.startsWith("vf", i)) {
						i += 2;
					}
				}
				// A number must not run into a name character: "3x" is reported as a syntax error
				// near "3x".
				if (i < n && Character.isJavaIdentifierPart(text.charAt(i))) {
					throw syntaxError(text.substring(start, Math.min(n, i + 1)));
				}
				list.add(new Token(NUMBER, text.substring(start, i), start));
			} else if (Character.isJavaIdentifierStart(c) && c != '$') {
				// "$" is excluded from names, so it ends up in the operator search and is rejected
				// there.
				while (i < n && Character.isJavaIdentifierPart(text.charAt(i)) && text.charAt(i) != '$') {
					i++;
				}
				list.add(new Token(NAME, text.substring(start, i), start));
			} else {
				String operator = null;
				for (int k = 0; k < OPERATORS.length; k++) {
					if (text.startsWith(OPERATORS[k], i)) {
						operator = OPERATORS[k];
						break;
					}
				}
				if (operator == null) {
					throw syntaxError(String.valueOf(c));
				}
				i += operator.length();
				list.add(new Token(OPERATOR, operator, start));
			}
		}
		// Every list ends with END, which next() never steps past, so peeking at the end is always
		// within range.
		list.add(new Token(END, "", n));
		return list;
	}

	static boolean isDigit(char c) {
		return '0' <= c && c <= '9';
	}

	//==================== parser ====================

	/**
	 * A recursive descent over the tokens of one formula; a macro's code gets a parser of its own on
	 * the same circuit.
	 */
	class Parser {
		String text;
		/**
		 * The tokens of text, ending with END.
		 */
		ArrayList<Token> token;
		int position = 0;

		Parser(String text) {
			this.text = text;
			this.token = tokenize(text);
		}

		Token peek() {
			return token.get(position);
		}

		Token peek(int offset) {
			// An offset beyond the end yields the END token.
			return token.get(Math.min(position + offset, token.size() - 1));
		}

		boolean isOperator(Token t, String operator) {
			return t.kind == OPERATOR && t.text.equals(operator);
		}

		boolean at(String operator) {
			return isOperator(peek(), operator);
		}

		Token next() {
			// At END the position stays, so repeated calls keep returning END.
			Token t = token.get(position);
			if (t.kind != END) {
				position++;
			}
			return t;
		}

		void expect(String operator) {
			// A missing operator is reported at the token found instead.
			if (!at(operator)) {
				throw unexpected();
			}
			next();
		}

		CircuitException unexpected() {
			// At the end of input the whole formula is quoted. An unimplemented operator gets its
			// own message, and a string token is shown in quotes.
			Token t = peek();
			if (t.kind == END) {
				return syntaxError(text.trim());
			}
			if (t.kind == OPERATOR && !isSupported(t.text)) {
				return unsupportedOperator(t.text);
			}
			return syntaxError(t.kind == STRING ? "\"" + t.text + "\"" : t.text);
		}

		boolean isSupported(String operator) {
			for (int i = 0; i < UNSUPPORTED.length; i++) {
				if (UNSUPPORTED[i].equals(operator)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * A whole statement; for "x = rhs" the constant test of rhs is kept apart.
		 */
		ProcessUnit parseStatement() {
			// The left side is parsed below the assignment level, so the first "=" is handled
			// here, and the right side is parsed by parseAssignment, which makes "a = b = c" bind
			// from the right.
			ProcessUnit unit;
			constOnly = true;
			ProcessUnit left = parseEquality();
			if (at("=")) {
				next();
				// The constant tests of the two sides are kept apart. Example: in "x = 1" with x
				// an ordinary variable, the left clears the test and the right keeps it, so
				// rightHandConstOnly is true and constOnly false.
				boolean leftConst = constOnly;
				constOnly = true;
				ProcessUnit right = parseAssignment();
				rightHandConstOnly = constOnly;
				constOnly = leftConst && constOnly;
				unit = assign(left, right);
			} else {
				unit = left;
				rightHandConstOnly = constOnly;
			}
			// A name, number or string after a complete statement means two statements ran
			// together: "a = 1 b = 2" is reported near "b".
			if (peek().kind == NAME || peek().kind == NUMBER || peek().kind == STRING) {
				// two statements run together
				if (ScriptProcessor.locale.isJapanese()) {
					throw new CircuitException("文の区切りにセミコロン記号「 ; 」が必要です（「 " + peek().text + " 」の付近）。");
				} else {
					throw new CircuitException("Lacking a semicolon between the statements (near \"" + peek().text + "\").");
				}
			}
			if (peek().kind != END) {
				throw unexpected();
			}
			return unit;
		}

		ProcessUnit parseExpression() {
			// Used for a macro's single expression; it leaves the statement's constant tests
			// alone.
			ProcessUnit unit = parseAssignment();
			if (peek().kind != END) {
				throw unexpected();
			}
			return unit;
		}

		ProcessUnit parseAssignment() {
			// Right-associative: the right side is itself an assignment.
			ProcessUnit left = parseEquality();
			if (at("=")) {
				next();
				return assign(left, parseAssignment());
			}
			return left;
		}

		ProcessUnit parseEquality() {
			// A chain "a == b == c" becomes a single unit over all its operands.
			ProcessUnit first = parseRelation();
			if (!at("==")) {
				return first;
			}
			ArrayList<ProcessUnit> operand = new ArrayList<ProcessUnit>();
			operand.add(first);
			while (at("==")) {
				next();
				operand.add(parseRelation());
			}
			return compare("==", operand);
		}

		ProcessUnit parseRelation() {
			// A run of the same operator is one unit; a different operator starts a new unit whose
			// first operand is the previous result. Example: "a < b <= c" gives the "<=" unit over
			// the "<" unit of a and b, and c.
			ProcessUnit unit = parseAdditive();
			while (at("<") || at("<=") || at(">") || at(">=")) {
				String operator = peek().text;
				ArrayList<ProcessUnit> operand = new ArrayList<ProcessUnit>();
				operand.add(unit);
				while (at(operator)) {
					next();
					operand.add(parseAdditive());
				}
				unit = compare(operator, operand);
			}
			return unit;
		}

		ProcessUnit parseAdditive() {
			// Left-associative: "a - b - c" is (a - b) - c.
			ProcessUnit unit = parseMultiplicative();
			while (at("+") || at("-")) {
				String operator = next().text;
				unit = binary(operator, unit, parseMultiplicative());
			}
			return unit;
		}

		ProcessUnit parseMultiplicative() {
			// Left-associative, and binds tighter than "+" and "-".
			ProcessUnit unit = parseUnary();
			while (at("*") || at("/")) {
				String operator = next().text;
				unit = binary(operator, unit, parseUnary());
			}
			return unit;
		}

		ProcessUnit parseUnary() {
			// A sign directly before a number makes a negative literal, unless "**" follows: "-2
			// ** 2" is the negation of 2 ** 2. Prefix operators nest, as in "- -x".
			if (at("-")) {
				next();
				// a number right after the sign is a negative literal (so the smallest int fits)
				if (peek().kind == NUMBER && !isOperator(peek(1), "**")) {
					return numberLiteral(next().text, true);
				}
				return negate(parseUnary());
			} else if (at("++")) {
				next();
				return increment(parseUnary(), true);
			} else if (at("--")) {
				next();
				return decrement(parseUnary(), true);
			} else if (at("&")) {
				next();
				return address(parseUnary());
			}
			return parsePower();
		}

		/**
		 * "a ** b ** c" is one power unit, which works from left to right; an exponent may have a sign.
		 */
		ProcessUnit parsePower() {
			// All exponents of the chain are collected first, then handed to one power unit.
			ProcessUnit unit = parsePostfix();
			if (!at("**")) {
				return unit;
			}
			ArrayList<ProcessUnit> operand = new ArrayList<ProcessUnit>();
			operand.add(unit);
			while (at("**")) {
				next();
				operand.add(parseExponent());
			}
			return power(operand);
		}

		ProcessUnit parseExponent() {
			// An exponent may carry its own sign, without the "**" check of parseUnary: "2 ** -3
			// ** 2" gives the operands 2, -3 and 2.
			if (at("-")) {
				next();
				if (peek().kind == NUMBER) {
					return numberLiteral(next().text, true);
				}
				return negate(parseExponent());
			}
			return parsePostfix();
		}

		ProcessUnit parsePostfix() {
			// Suffixes apply left to right. Consecutive brackets form one index step, so "a[1][2]"
			// is one access with two indices, while "a[1].m[2]" is an index, a member and another
			// index.
			ProcessUnit unit = parsePrimary();
			while (true) {
				if (at("[")) {
					ArrayList<ProcessUnit> index = new ArrayList<ProcessUnit>();
					while (at("[")) {
						next();
						index.add(parseAssignment());
						expect("]");
					}
					unit = index(unit, index);
				} else if (at(".")) {
					next();
					// "." must be followed by a name; stepping back makes the error name the token
					// actually found.
					Token name = next();
					if (name.kind != NAME) {
						if (name.kind != END) {
							position--;
						}
						throw unexpected();
					}
					unit = member(unit, name.text);
				} else if (at("++")) {
					next();
					unit = increment(unit, false);
				} else if (at("--")) {
					next();
					unit = decrement(unit, false);
				} else {
					return unit;
				}
			}
		}

		ProcessUnit parsePrimary() {
			// true, false and null are literals, not variables. A name followed by "(", after
			// optional type arguments, is a call; any other name is a variable.
			Token t = next();
			if (t.kind == NUMBER) {
				return numberLiteral(t.text, false);
			} else if (t.kind == STRING) {
				return literal(new StringUnit(t.text, processEngine), "\"" + t.text + "\"");
			} else if (t.kind == NAME) {
				if (t.text.equals("true") || t.text.equals("false")) {
					return literal(new BooleanUnit(t.text.equals("true"), processEngine), t.text);
				} else if (t.text.equals("null")) {
					return literal(new NullProcessUnit(processEngine), t.text);
				}
				String[] generics = null;
				if (at("<") && isGenericCall(t.text)) {
					generics = parseGenerics();
				}
				if (at("(")) {
					return parseCall(t.text, generics);
				}
				return variable(t.text);
			} else if (isOperator(t, "(")) {
				ProcessUnit unit = parseAssignment();
				expect(")");
				return unit;
			}
			// Stepping back makes the error quote the token that could not start an expression;
			// END was never consumed.
			if (t.kind != END) {
				position--;
			}
			throw unexpected();
		}

		/**
		 * "name&lt;T, U&gt;(" with the name of a generic function; otherwise "&lt;" is a comparison.
		 */
		boolean isGenericCall(String name) {
			// Unless some kernel of the name is generic, "<" is a comparison. Otherwise the tokens
			// up to the matching ">" may only be names, commas, brackets and "&", and "(" must
			// follow: "f<int>(x)" is a call, "a < b" a comparison. The tokenizer has no ">>", so
			// nested arguments close one ">" at a time.
			FunctionCallKernel[] kernel = getFunctionKernel(name);
			boolean generic = false;
			for (int i = 0; kernel != null && i < kernel.length; i++) {
				if (kernel[i] != null && kernel[i].isGeneric()) {
					generic = true;
				}
			}
			if (!generic) {
				return false;
			}
			int depth = 0;
			for (int i = position; i < token.size(); i++) {
				Token t = token.get(i);
				if (isOperator(t, "<")) {
					depth++;
				} else if (isOperator(t, ">")) {
					depth--;
					if (depth == 0) {
						return isOperator(token.get(i + 1), "(");
					}
				} else if (!(t.kind == NAME || isOperator(t, ",") || isOperator(t, "[") || isOperator(t, "]") || isOperator(t, "&"))) {
					return false;
				}
			}
			return false;
		}

		String[] parseGenerics() {
			// Relies on isGenericCall having found the closing ">". Each argument is the text of
			// its tokens joined without spaces, and commas split only at the top level: "<int[],
			// T>" gives "int[]" and "T".
			ArrayList<String> list = new ArrayList<String>();
			next();
			int depth = 1;
			String current = "";
			while (true) {
				Token t = next();
				if (isOperator(t, "<")) {
					depth++;
				} else if (isOperator(t, ">")) {
					depth--;
					if (depth == 0) {
						list.add(current);
						break;
					}
				} else if (isOperator(t, ",") && depth == 1) {
					list.add(current);
					current = "";
					continue;
				}
				current += t.text;
			}
			return list.toArray(new String[list.size()]);
		}

		ProcessUnit parseCall(String name, String[] generics) {
			// Macros apply only to plain calls, and they receive their arguments as raw text
			// instead of parsed units.
			if (generics == null) {
				FunctionMacroKernel macro = getMacroKernel(name);
				if (macro != null) {
					return macro(macro, parseArgumentText());
				}
			}
			ArrayList<ProcessUnit> argument = new ArrayList<ProcessUnit>();
			expect("(");
			if (!at(")")) {
				argument.add(parseAssignment());
				while (at(",")) {
					next();
					argument.add(parseAssignment());
				}
			}
			expect(")");
			// The system initializer call takes exactly one argument, the target to initialize.
			if (generics == null && name.equals(INITIALIZE)) {
				if (argument.size() != 1) {
					throw syntaxError(name);
				}
				return initialize(argument.get(0));
			}
			if (generics == null && name.equals(ARRAY_INITIALIZER)) {
				return arrayInitializer(argument);
			}
			return call(name, generics, argument);
		}

		/** The arguments of a macro call, as they are written. */
		String[] parseArgumentText() {
			// The raw text between top-level commas is cut out using the token offsets, with
			// parentheses and brackets nesting. Example: "m(f(a, b), c[1])" gives "f(a, b)" and
			// "c[1]". Braces do not nest.
			ArrayList<String> list = new ArrayList<String>();
			expect("(");
			if (at(")")) {
				next();
				return new String[0];
			}
			int depth = 0;
			int start = peek().start;
			while (true) {
				Token t = peek();
				if (t.kind == END) {
					throw unexpected();
				}
				if (isOperator(t, "(") || isOperator(t, "[")) {
					depth++;
				} else if (depth == 0 && (isOperator(t, ",") || isOperator(t, ")"))) {
					list.add(text.substring(start, t.start).trim());
					next();
					if (isOperator(t, ")")) {
						break;
					}
					start = peek().start;
					continue;
				} else if (isOperator(t, ")") || isOperator(t, "]")) {
					depth--;
				}
				next();
			}
			return list.toArray(new String[list.size()]);
		}
	}

	/** An error found while the circuit is built. */
	static class CircuitException extends RuntimeException {
		/**
		 * Unchecked, so it travels through every parser level up to the handler in createCircuit.
		 */
		private static final long serialVersionUID = 1L;

		CircuitException(String message) {
			super(message);
		}
	}

	//==================== units of the circuit ====================

	/**
	 * "s.member": a reference that finds the member of the struct value each time it is used, because
	 * a struct gets new member units when it is initialized or set from null.
	 */
	static class MemberUnit extends ReferenceUnit {
		/**
		 * The struct expression is evaluated anew each time the member is used.
		 */
		ProcessUnit structUnit;
		String memberName;
		/**
		 * The member's own struct definition, taken from the prototype, so getStruct answers
		 * without resolving a value.
		 */
		ProcessStruct memberStruct;

		MemberUnit(ProcessUnit structUnit, String memberName, ProcessUnit prototype, ProcessEngine processEngine) {
			// No fixed reference is given; type, array shape and dimension come from the prototype
			// so build-time checks can use them.
			super(null, processEngine);
			this.structUnit = structUnit;
			this.memberName = memberName;
			this.memberStruct = prototype.getStruct();
			name = structUnit.getName() + "." + memberName;
			valueType = prototype.getValueType();
			arrayType = prototype.isArrayType();
			dimension = prototype.getDimension();
		}

		/**
		 * A null struct value is reported and gives false. A name that is no longer found gives
		 * false without a message; member() has already checked it against the definition.
		 */
		@Override
		public boolean checkReference() {
			ProcessUnit struct = structUnit.getStructValue();
			ProcessUnit[] member = (struct == null) ? null : struct.getMemberVariable();
			if (member == null) {
				if (ScriptProcessor.locale.isJapanese()) {
					error("構造体「 " + structUnit.getName() + " 」は null です。メンバー「 " + memberName + " 」を参照できません。");
				} else {
					error("The struct \"" + structUnit.getName() + "\" is null; cannot access its member \"" + memberName + "\".");
				}
				return false;
			}
			for (int i = 0; i < member.length; i++) {
				if (memberName.equals(member[i].getName())) {
					setReference(member[i]);
					return true;
				}
			}
			return false;
		}

		/**
		 * Comes from the definition, so it works at build time before any value exists.
		 */
		@Override
		public ProcessStruct getStruct() {
			return memberStruct;
		}

		/**
		 * Resolves the member first; with no struct value the result is null.
		 */
		@Override
		public ProcessUnit[] getMemberVariable() {
			if (checkReference()) {
				return getReference().getMemberVariable();
			}
			return null;
		}

		/**
		 * False when the struct value is null.
		 */
		@Override
		public boolean isMemberInitialized() {
			if (checkReference()) {
				return getReference().isMemberInitialized();
			}
			return false;
		}
	}

	/**
	 * The value of "= { ... }": an array of the elements, filled again each time it is operated, so
	 * elements that are expressions take their current values.
	 */
	static class ArrayInitializerUnit extends ReferenceUnit {
		/**
		 * Lengths per dimension, e.g. {2, 3} for a 2 by 3 initializer.
		 */
		int[] initializerLength;
		/**
		 * The element units in flat order; their count is the product of the lengths.
		 */
		ProcessUnit[] node;
		/**
		 * Set by arrayInitializer before setElementType, so a literal-only initializer is filled
		 * once at setup.
		 */
		boolean literalOnly = false;

		ArrayInitializerUnit(int[] initializerLength, ProcessUnit[] node, ProcessEngine processEngine) {
			// No backing array exists until setElementType runs; arrayInitializer calls it right
			// after building the unit.
			super(null, processEngine);
			this.initializerLength = initializerLength;
			this.node = node;
			name = "{...}";
			arrayType = true;
			dimension = initializerLength.length;
		}

		/** The array takes the element type of the variable it initializes. */
		void setElementType(int type, ProcessStruct struct) {
			// Every call replaces the backing array, so the call from assign discards the array
			// typed by the elements. Any type not listed, the integer type included, gets an
			// integer array.
			ProcessUnit array;
			if (type == DECIMAL_TYPE) array = new DecimalArrayUnit(processEngine);
			else if (type == BIGINTEGER_TYPE) array = new BigIntegerArrayUnit(processEngine);
			else if (type == BIGDECIMAL_TYPE) array = new BigDecimalArrayUnit(processEngine);
			else if (type == STRING_TYPE) array = new StringArrayUnit(processEngine);
			else if (type == BOOLEAN_TYPE) array = new BooleanArrayUnit(processEngine);
			else if (type == STRUCT_TYPE) array = new StructArrayUnit(struct, processEngine);
			else array = new IntegerArrayUnit(processEngine);
			array.setName(name);
			array.setLength(initializerLength);
			setReference(array);
			// The unit's type follows the backing array, and fill picks its setter by this type.
			valueType = array.getValueType();
			if (literalOnly) {
				fill();
			}
		}

		/**
		 * Each use refills the array, so elements that are expressions give their current values.
		 */
		@Override
		public void operateArray() {
			fill();
		}

		void fill() {
			// The length is set again before each fill, and each element goes to flat index i.
			ProcessUnit array = getReference();
			array.setLength(initializerLength);
			for (int i = 0; i < node.length; i++) {
				array.index = i;
				if (valueType == INTEGER_TYPE) array.setIntegerValue(node[i].getIntegerValue());
				else if (valueType == DECIMAL_TYPE) array.setDecimalValue(node[i].getDecimalValue());
				else if (valueType == BIGINTEGER_TYPE) array.setBigIntegerValue(node[i].getBigIntegerValue());
				else if (valueType == BIGDECIMAL_TYPE) array.setBigDecimalValue(node[i].getBigDecimalValue());
				else if (valueType == STRING_TYPE) array.setStringValue(node[i].getStringValue());
				else if (valueType == BOOLEAN_TYPE) array.setBooleanValue(node[i].getBooleanValue());
				else if (valueType == STRUCT_TYPE) array.setStructValue(node[i].getStructValue());
			}
		}

		/**
		 * Delegates to the backing array, so it is only valid after setElementType has run.
		 */
		@Override
		public ProcessStruct getStruct() {
			return getReference().getStruct();
		}
	}
}
