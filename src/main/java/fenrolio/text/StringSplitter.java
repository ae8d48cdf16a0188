package fenrolio.text;

import java.util.ArrayList;

/**
 * Splits a text on a separator character, except inside quoted parts and, for the five-argument
 * form, inside brackets. A backslash escapes the next character. Empty pieces are kept, so
 * "a;b;" gives {"a", "b", ""}.
 */
public class StringSplitter {

	public StringSplitter() {
	}

	/**
	 * The text is handed to escapedSplit again, so the splitter keeps nothing of it.
	 */
	public StringSplitter(String text) {
	}

	public String[] escapedSplit(String s, char separator, char quote) {
		// (char)0 turns bracket tracking off.
		return escapedSplit(s, separator, quote, quote, (char)0, (char)0);
	}

	/**
	 * Quoted parts run from quoteOpen to quoteClose. With the same character for both, each quote
	 * toggles the quoted state.
	 */
	public String[] escapedSplit(String s, char separator, char quoteOpen, char quoteClose) {
		return escapedSplit(s, separator, quoteOpen, quoteClose, (char)0, (char)0);
	}

	/**
	 * Also does not split inside open ... close, which may nest: "a=f(1,2),b" split on ',' gives
	 * {"a=f(1,2)", "b"}.
	 */
	public String[] escapedSplit(String s, char separator, char quote, char open, char close) {
		return escapedSplit(s, separator, quote, quote, open, close);
	}

	private String[] escapedSplit(String s, char separator, char quoteOpen, char quoteClose, char open, char close) {
		ArrayList<String> pieces = new ArrayList<String>();
		boolean inQuote = false;
		boolean escaped = false;
		int depth = 0;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// An escaped character and its backslash both stay in the piece; escaping only stops
			// the character acting as separator, quote or bracket.
			if (escaped) {
				escaped = false;
				continue;
			}
			if (c == '\\') {
				escaped = true;
				continue;
			}
			if (inQuote) {
				if (c == quoteClose) {
					inQuote = false;
				}
				// Inside quotes, separators and brackets are ignored.
				continue;
			}
			if (c == quoteOpen) {
				inQuote = true;
				continue;
			}
			if (open != 0 && c == open) {
				depth++;
			} else if (close != 0 && c == close && 0 < depth) {
				depth--;
			} else if (c == separator && depth == 0) {
				pieces.add(s.substring(start, i));
				start = i + 1;
			}
		}
		// The tail after the last separator is always added, so an empty text gives one empty
		// piece.
		pieces.add(s.substring(start));
		return pieces.toArray(new String[pieces.size()]);
	}
}
