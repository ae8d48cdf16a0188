package fenrolio.text;

/**
 * A mutable string buffer used by the script decoder while it cuts blocks out of the program text.
 * It wraps a StringBuilder: open or setString loads a text, the editing methods change it in place.
 */
public class BufferedStringOperator {

	private StringBuilder buffer = new StringBuilder();

	public BufferedStringOperator() {
	}

	public BufferedStringOperator(String text) {
		open(text);
	}

	/**
	 * Loads a text into the buffer. A null text gives an empty buffer.
	 */
	public void open(String text) {
		buffer = new StringBuilder(text == null ? "" : text);
	}

	public void setString(String text) {
		open(text);
	}

	/**
	 * Releases the text. The buffer is empty afterwards.
	 */
	public void close() {
		buffer = new StringBuilder();
	}

	public int length() {
		return buffer.length();
	}

	public char charAt(int index) {
		return buffer.charAt(index);
	}

	public String substring(int start, int end) {
		return buffer.substring(start, end);
	}

	public int lastIndexOf(String str) {
		return buffer.lastIndexOf(str);
	}

	public int lastIndexOf(String str, int fromIndex) {
		return buffer.lastIndexOf(str, fromIndex);
	}

	/**
	 * Replaces the characters from start (inclusive) to end (exclusive) with the given text.
	 */
	public void replace(int start, int end, String text) {
		buffer.replace(start, end, text);
	}

	/**
	 * Replaces every occurrence of from with to in one pass from left to right, as String.replace
	 * does (";;;" with ";;" to ";" gives ";;"), but leaves the text between two quote characters as
	 * it is (a backslash escapes the next character there).
	 */
	public void replaceUnquotedString(String from, String to, char quote) {
		StringBuilder result = new StringBuilder();
		boolean inQuote = false;
		int i = 0;
		while (i < buffer.length()) {
			char c = buffer.charAt(i);
			// Inside quotes a backslash and the next character are copied as a pair, so an escaped
			// quote does not end the quoted part; outside quotes a backslash is ordinary.
			if (inQuote && c == '\\' && i + 1 < buffer.length()) {
				result.append(c).append(buffer.charAt(i + 1));
				i += 2;
				continue;
			}
			if (c == quote) {
				inQuote = !inQuote;
			}
			// Because of c != quote, a match never starts on a quote character itself. Outside
			// quotes a match consumes from.length() characters before the next test.
			if (!inQuote && c != quote && i + from.length() <= buffer.length() && buffer.substring(i, i + from.length()).equals(from)) {
				result.append(to);
				i += from.length();
			} else {
				result.append(c);
				i++;
			}
		}
		// A quote that is never closed leaves the rest of the text unchanged.
		buffer = result;
	}

	public String toString() {
		return buffer.toString();
	}
}
