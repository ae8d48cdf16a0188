package fenrolio.process;

/**
 * Tells whether the C compatibility mode is on. In that mode the decoder tolerates what C
 * accepts and this language does not, such as octal literals written as 010, and text in front
 * of a control statement.
 */
public class ProcessCompatibilityException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** The compatibility mode of every engine in this JVM. Off by default. */
	public static volatile boolean compatible = false;

	public ProcessCompatibilityException() {
		super();
	}

	/**
	 * @return true when the C compatibility mode tolerates the case, false when the caller
	 * reports it as an error
	 */
	public boolean alert() {
		// Reads the one static flag, so every instance gives the same answer, and a change reaches
		// all engines in this JVM at once.
		return compatible;
	}
}
