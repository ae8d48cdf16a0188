package fenrolio.process.decode;

/**
 * Helpers on the text of one statement.
 */
public class ProcessCodeConstructor {

	/**
	 * The index of the last character before the assignment "=" of a statement, outside quotes
	 * and brackets: "a[i] = 3" gives 4, so substring(0, 5) is the left-hand side "a[i] ". The
	 * comparisons ==, <=, >= and != are not assignments. Without an assignment the length of
	 * the statement is returned.
	 */
	public static int getLHSEndIndex(String statement) {
		boolean inQuote = false;
		int depth = 0;
		for (int i = 0; i < statement.length(); i++) {
			char c = statement.charAt(i);
			if (c == '\\' && inQuote) {
				i++;
				continue;
			}
			if (c == '"') {
				inQuote = !inQuote;
				continue;
			}
			if (inQuote) {
				continue;
			}
			if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if (c == ')' || c == ']' || c == '}') {
				depth--;
			} else if (c == '=' && depth == 0) {
				char before = (0 < i) ? statement.charAt(i - 1) : ' ';
				char after = (i + 1 < statement.length()) ? statement.charAt(i + 1) : ' ';
				// Skips the second '=' of "==", so a comparison is never taken for an assignment.
				if (after == '=') {
					i++;
					continue;
				}
				// A '=' right after <, >, ! or = belongs to a comparison.
				if (before == '<' || before == '>' || before == '!' || before == '=') {
					continue;
				}
				// For "a+=1" this returns 1, so substring(0, 2) keeps the operator in "a+". A
				// statement starting with "=" gives -1.
				return i - 1;
			}
		}
		return statement.length();
	}
}
