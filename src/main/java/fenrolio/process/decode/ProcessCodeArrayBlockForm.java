package fenrolio.process.decode;

/**
 * An array initializer block such as {{1,2,3},{4,5,6}}: dimension 2, length {2,3} and the
 * elements in row-major order.
 */
public class ProcessCodeArrayBlockForm {

	public int dimension = 0;
	public int[] length = new int[0];
	public String[] node = new String[0];
	/** The text between the outer braces, as written. */
	public String text = "";

	public ProcessCodeArrayBlockForm() {
	}

	/**
	 * The block without its outer braces, as written (for messages): "{1,2},{3,4}".
	 */
	public String toBracketString() {
		// The line address codes are removed, so the message shows only what was written, without
		// surrounding blanks.
		return ProcessCodeLoader.removeLineAddressCode(text).trim();
	}
}
