package fenrolio.process.decode;

/**
 * The parts of a function declaration (or of the global code) handed to
 * ProcessCodeScopeConstructor: "int[] add(int a, int b) { ... }" gives type "int", dimension 1,
 * name "add", argument "int a, int b" and the body in program.
 */
public class ProcessCodeScopeForm {

	/** The return type without the name, possibly with an access modifier and const, or "macro". */
	public String type = "";
	/** The function name, with "<T,...>" for a generic function. */
	public String name = "";
	/** The parameter list without the parentheses, or null. */
	public String argument = null;
	/** The body without the braces, with its line address codes. */
	public String program = "";
	/** The array dimension of the return type. */
	public int dimension = 0;

	public ProcessCodeScopeForm() {
	}

	/**
	 * A form with only a body, as for the global code: type and name stay "" and argument stays
	 * null.
	 */
	public ProcessCodeScopeForm(String program) {
		this.program = program;
	}

	/**
	 * Every field is a String or an int, so copying the fields gives a form that can be changed
	 * without touching this one.
	 */
	public ProcessCodeScopeForm createClone() {
		ProcessCodeScopeForm clone = new ProcessCodeScopeForm();
		clone.type = type;
		clone.name = name;
		clone.argument = argument;
		clone.program = program;
		clone.dimension = dimension;
		return clone;
	}
}
