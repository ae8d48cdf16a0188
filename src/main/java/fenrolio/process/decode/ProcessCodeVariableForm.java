package fenrolio.process.decode;

import fenrolio.process.unit.ProcessUnit;

/**
 * The result of parsing one variable declaration (see ProcessCodeVariableConstructor).
 */
public class ProcessCodeVariableForm {

	/** The declared variable, named. */
	public ProcessUnit unit;
	/** True for an array declaration. */
	public boolean array = false;
	/** The number of dimensions of an array. */
	public int dimension = 0;
	/** One length expression per dimension ("0" where no length is written). */
	public String[] lengthFormula = new String[0];
	/** "name = initializer", or "" when no initializer is written. */
	public String initFormula = "";

	/**
	 * The defaults are those of a scalar without an initializer; construct sets every field.
	 */
	public ProcessCodeVariableForm() {
	}
}
