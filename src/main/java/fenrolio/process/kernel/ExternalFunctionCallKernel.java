package fenrolio.process.kernel;

import fenrolio.process.ProcessCircuit;
import fenrolio.process.decode.ProcessCodeVariableConstructor;
import fenrolio.process.scope.ProcessScope;
import fenrolio.process.unit.FunctionCallUnit;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.process.unit.SubstitutionUnit;

/**
 * A function implemented in Java and registered by a driver (for example write and writeln of
 * the file I/O driver). A subclass sets argumentUnit, returnUnit and its name in its constructor,
 * and does the work in call(). It has no function scope.
 */
public class ExternalFunctionCallKernel extends FunctionCallKernel {

	/** The argument slots read by call(). */
	public ProcessUnit[] argumentUnit = new ProcessUnit[0];
	/** With true, the caller's argument units themselves become argumentUnit (no copy). */
	public boolean vardirect = false;

	/**
	 * Set through setVariadic. When true, any argument count is accepted and the description
	 * becomes "...".
	 */
	boolean variadic = false;
	/**
	 * Built on first request and then reused; it is not rebuilt if returnUnit is replaced later.
	 */
	ProcessUnit dummyReturnUnit;

	public ExternalFunctionCallKernel() {
		super();
		NATIVE_CALL = true;
		kernelType = FUNCTION_CALL_TYPE;
		// Ready at once, since there is no script body to check.
		ready = true;
	}

	/**
	 * @param variadic true if the function takes any number of arguments
	 */
	public void setVariadic(boolean variadic) {
		this.variadic = variadic;
	}

	/**
	 * The work of the function, done by the subclass on argumentUnit; the result goes to
	 * returnUnit.
	 */
	public void call() {
	}

	@Override
	public boolean isProcessableArgument(ProcessUnit[] units) {
		if (variadic) {
			return true;
		}
		// A null list counts as zero arguments, so a function with no argument slots accepts null.
		int count = (units == null) ? 0 : units.length;
		return count == argumentUnit.length;
	}

	@Override
	public boolean isProcessableArgument(ProcessUnit[] units, String[] generics) {
		// Generic type arguments are never accepted, whatever the units are.
		if (generics != null && generics.length != 0) {
			return false;
		}
		return isProcessableArgument(units);
	}

	/**
	 * No type check is done at this stage.
	 */
	@Override
	public void checkArgument(ProcessUnit[] units, ProcessCircuit circuit) {
	}

	@Override
	public void setFunctionName(String name) {
		functionName = name;
	}

	@Override
	public ProcessUnit getReturnUnit() {
		return returnUnit;
	}

	/**
	 * A second unit of the class of the return unit, which a FunctionCallUnit uses as the
	 * placeholder of a result.
	 */
	@Override
	public ProcessUnit getDummyReturnUnit() {
		// The return unit's class needs an accessible no-argument constructor. On any exception, a
		// plain ProcessUnit with the same value type is used instead.
		if (dummyReturnUnit == null && returnUnit != null) {
			try {
				dummyReturnUnit = returnUnit.getClass().getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				dummyReturnUnit = new ProcessUnit();
				dummyReturnUnit.setValueType(returnUnit.getValueType());
			}
			dummyReturnUnit.setProcessEngine(processEngine);
		}
		// Null while returnUnit is null.
		return dummyReturnUnit;
	}

	@Override
	public boolean isProcessing() {
		return isProcessing;
	}

	@Override
	public void check() {
	}

	@Override
	public void ready() {
		ready = true;
	}

	@Override
	public void setParentScope(ProcessScope parentScope) {
		this.parentScope = parentScope;
	}

	/**
	 * Without a scope, variables are dropped.
	 */
	@Override
	public void addVariable(ProcessUnit unit) {
	}

	@Override
	public String getArgumentDescription() {
		if (variadic) {
			return "...";
		}
		// For example, two scalars and an array give "A, B, C[]", with "?" where a slot is null or
		// its type has no name.
		String description = "";
		for (int i = 0; i < argumentUnit.length; i++) {
			if (0 < i) {
				description += ", ";
			}
			String type = (argumentUnit[i] == null) ? null : argumentUnit[i].valueTypeToString(argumentUnit[i].getValueType());
			description += (type == null) ? "?" : type;
			if (argumentUnit[i] != null && argumentUnit[i].isArrayType()) {
				description += "[]";
			}
		}
		return description;
	}

	@Override
	public FunctionCallKernel createClone() {
		// Every call site shares this one instance with its argumentUnit and returnUnit; the
		// synchronized call methods keep calls from different threads apart.
		return this;
	}

	@Override
	public synchronized ProcessUnit call(ProcessUnit[] units) {
		// No FunctionCallUnit is passed; the body below never reads it.
		return call(units, null);
	}

	/**
	 * Binds the arguments (the units themselves with vardirect, otherwise copies of their values
	 * into argumentUnit), runs call() and returns the return unit.
	 */
	@Override
	public synchronized ProcessUnit call(ProcessUnit[] units, FunctionCallUnit unit) {
		if (units == null) {
			// A null list is treated as a call with no arguments.
			units = new ProcessUnit[0];
		}
		try {
			if (vardirect) {
				for (int i = 0; i < units.length; i++) {
					if (units[i] != null && units[i].isArrayType()) {
						units[i].operateArray();
					}
				}
				// argumentUnit is replaced by the caller's array, so its length is whatever the
				// caller passed, and call() writing to an argument changes the caller's unit.
				argumentUnit = units;
			} else {
				// Every argument is evaluated before any is bound, since an argument that calls this
				// function again binds the same slots.
				ProcessUnit[] value = new ProcessUnit[argumentUnit.length];
				// Units beyond the declared slots are ignored. A slot with no unit keeps the value
				// it had from the previous call.
				for (int i = 0; i < units.length && i < argumentUnit.length; i++) {
					if (argumentUnit[i] != null && units[i] != null) {
						if (argumentUnit[i].getProcessEngine() == null) {
							argumentUnit[i].setProcessEngine(processEngine);
						}
						// A fresh unit with the slot's type, dimension (0 for a scalar) and struct
						// receives the caller's value, so the slot never aliases the caller's
						// unit.
						value[i] = ProcessCodeVariableConstructor.createUnit(argumentUnit[i].getValueType(),
								argumentUnit[i].isArrayType() ? argumentUnit[i].getDimension() : 0, false, argumentUnit[i].getStruct());
						value[i].setProcessEngine(processEngine);
						new SubstitutionUnit(new ProcessUnit[] { value[i], units[i] }, processEngine).process();
					}
				}
				for (int i = 0; i < value.length; i++) {
					if (value[i] != null) {
						new SubstitutionUnit(new ProcessUnit[] { argumentUnit[i], value[i] }, processEngine).process();
					}
				}
			}
			// busy only now: an argument that calls this function again has already run
			isProcessing = true;
			call();
		} finally {
			// Cleared even if call() throws, so the flag never stays set after a failure.
			isProcessing = false;
		}
		// The same returnUnit object on every call, so a caller that keeps it sees it overwritten
		// by the next call.
		return returnUnit;
	}
}
