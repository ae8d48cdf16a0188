package fenrolio.process.decode;

/**
 * Replaces whole identifiers in a code text.
 */
public class ProcessCodeTokenReplacer {

	/**
	 * Replaces every identifier token equal to from[i] by to[i], all in one pass, outside string
	 * literals: replacing T by int in "T x = sizeT;" gives "int x = sizeT;". A null text gives
	 * null.
	 */
	public static String replaceTokens(String text, String[] from, String[] to) {
		if (text == null || from == null || to == null) {
			return text;
		}
		StringBuilder result = new StringBuilder();
		boolean inQuote = false;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (inQuote) {
				result.append(c);
				// An escaped character is copied together with its backslash, so \" does not end
				// the literal.
				if (c == '\\' && i + 1 < text.length()) {
					result.append(text.charAt(i + 1));
					i += 2;
					continue;
				}
				if (c == '"') {
					inQuote = false;
				}
				i++;
			} else if (c == '"') {
				inQuote = true;
				result.append(c);
				i++;
			} else if (Character.isJavaIdentifierStart(c) && c != '$') {
				int start = i;
				while (i < text.length() && Character.isJavaIdentifierPart(text.charAt(i)) && text.charAt(i) != '$') {
					i++;
				}
				String token = text.substring(start, i);
				String replacement = token;
				// For a repeated from entry the first pair wins; pairs beyond the shorter of the
				// two arrays are ignored.
				for (int k = 0; k < from.length && k < to.length; k++) {
					if (token.equals(from[k])) {
						replacement = to[k];
						break;
					}
				}
				result.append(replacement);
			} else if (c == '$') {
				// a line address code "$12@file#" is kept as it is
				int end = text.indexOf('#', i);
				// A code with no closing '#' runs to the end of the text.
				if (end < 0) {
					end = text.length() - 1;
				}
				result.append(text, i, end + 1);
				i = end + 1;
			} else {
				result.append(c);
				i++;
			}
		}
		return result.toString();
	}
}
