package fenrolio.process.decode;

import java.util.ArrayList;

import fenrolio.process.ScriptProcessor;

/**
 * Parses the inside of an array initializer block: "1, 2, 3" gives dimension 1, length {3};
 * "{1,2,3},{4,5,6}" gives dimension 2, length {2,3} and the six elements in row-major order.
 * Every row of one level must have the same length.
 */
public class ProcessCodeArrayBlockConstructor {

	String errorMessage = null;

	public ProcessCodeArrayBlockConstructor() {
	}

	public boolean hasError() {
		return errorMessage != null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param blockBody the text between the outer braces
	 * @return the form; on an error (see hasError) it holds the text only
	 */
	public ProcessCodeArrayBlockForm getArrayBlockForm(String blockBody, ProcessCodeScopeConstructor constructor) {
		ProcessCodeArrayBlockForm form = new ProcessCodeArrayBlockForm();
		form.text = blockBody;
		ArrayList<Integer> length = new ArrayList<Integer>();
		ArrayList<String> node = new ArrayList<String>();
		// Line address codes are removed first so they are not taken as element text. kind
		// records, per level, whether that level's elements are blocks.
		parse(ProcessCodeLoader.removeLineAddressCode(blockBody), 0, length, new ArrayList<Boolean>(), node);
		// A block without any value, such as {} or {{}}, yields no elements and is an error.
		if (errorMessage == null && node.size() == 0) {
			errorMessage = ScriptProcessor.locale.isJapanese() ? "配列の初期化子が空です。" : "The array initializer is empty.";
		}
		if (errorMessage != null) {
			return form;
		}
		// dimension is the number of levels seen. For example, "{1,2},{3,4}" gives length {2,2}
		// and four nodes.
		form.dimension = length.size();
		form.length = new int[length.size()];
		for (int i = 0; i < form.length.length; i++) {
			form.length[i] = length.get(i);
		}
		form.node = node.toArray(new String[node.size()]);
		return form;
	}

	/**
	 * Parses one level: its elements are either all blocks (the next level) or all values.
	 */
	void parse(String body, int level, ArrayList<Integer> length, ArrayList<Boolean> kind, ArrayList<String> node) {
		if (errorMessage != null) {
			return;
		}
		String[] element = split(body);
		// split of an empty body returns one empty string. It is treated as zero elements, so {}
		// gives length 0, not 1.
		if (element.length == 1 && element[0].trim().length() == 0) {
			element = new String[0];
		}
		// The first row to reach a level fixes that level's length and kind. Every later row of
		// the level is checked against them.
		if (length.size() <= level) {
			length.add(element.length);
			kind.add(0 < element.length && element[0].trim().startsWith("{"));
		} else if (length.get(level) != element.length) {
			errorMessage = ScriptProcessor.locale.isJapanese()
					? "配列の初期化子で、同じ次元の要素数が揃っていません。"
					: "The rows of the array initializer do not have the same number of elements.";
			return;
		}
		for (int i = 0; i < element.length && errorMessage == null; i++) {
			String e = element[i].trim();
			// An element is a block only with both braces. "{1" sets its level's kind to blocks
			// without being one, so it gives the mixed message.
			boolean block = e.startsWith("{") && e.endsWith("}");
			if (block != kind.get(level)) {
				errorMessage = mixedMessage();
			} else if (block) {
				parse(e.substring(1, e.length() - 1), level + 1, length, kind, node);
			} else if (e.length() == 0) {
				errorMessage = ScriptProcessor.locale.isJapanese() ? "配列の初期化子に空の要素があります。"
						: "The array initializer has an empty element.";
			} else {
				node.add(e);
			}
		}
	}

	static String mixedMessage() {
		return ScriptProcessor.locale.isJapanese() ? "配列の初期化子で、ブロックと値が混在しています。"
				: "The array initializer mixes blocks and values on one level.";
	}

	/**
	 * Splits on the commas outside quotes, brackets and braces.
	 */
	String[] split(String body) {
		ArrayList<String> list = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		boolean inQuote = false;
		for (int i = 0; i < body.length(); i++) {
			char c = body.charAt(i);
			if (inQuote) {
				// The backslash skips the next character, so \" does not end the quote.
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inQuote = false;
				}
				continue;
			}
			if (c == '"') {
				inQuote = true;
			} else if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if (c == ')' || c == ']' || c == '}') {
				depth--;
			} else if (c == ',' && depth == 0) {
				list.add(body.substring(start, i));
				start = i + 1;
			}
		}
		// Unbalanced brackets or an open quote only set the error and the split is still returned;
		// parse stops at its next errorMessage check.
		if (depth != 0 || inQuote) {
			errorMessage = ScriptProcessor.locale.isJapanese() ? "配列の初期化子の括弧が対応していません。"
					: "The brackets of the array initializer do not match.";
		}
		list.add(body.substring(start));
		return list.toArray(new String[list.size()]);
	}
}
