package fenrolio.process.decode;

import fenrolio.process.ScriptProcessor;

/**
 * Checks the names of variables and functions.
 */
public class ProcessCodeNameFilter {

	static final String[] RESERVED = {
		"int", "long", "float", "double", "varint", "varfloat", "complex", "varcomplex", "string", "bool", "boolean",
		"void", "const", "public", "private", "protected", "struct", "class", "macro",
		"if", "else", "for", "while", "return", "break", "continue", "true", "false", "null",
		"import", "include", "coding"
	};

	/**
	 * @return true if the name may name a variable or function: a letter or "_" first, then
	 * letters, digits or "_", and not a keyword or type name
	 */
	public static boolean filtering(String name) {
		return getReason(name) == 0;
	}

	/**
	 * Reason codes: 0 valid, 1 null or empty, 2 bad first character, 3 bad later character, 4
	 * reserved word. The checks run in this order, so a reserved word is only reported for a name
	 * that is otherwise well formed.
	 */
	static int getReason(String name) {
		if (name == null || name.length() == 0) {
			return 1;
		}
		// Character.isLetter accepts any Unicode letter, so a name in Japanese letters passes as
		// well as an English one.
		if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_') {
			return 2;
		}
		for (int i = 1; i < name.length(); i++) {
			if (!Character.isLetterOrDigit(name.charAt(i)) && name.charAt(i) != '_') {
				return 3;
			}
		}
		for (int i = 0; i < RESERVED.length; i++) {
			// The match is case-sensitive: "Int" or "IF" is not reserved.
			if (RESERVED[i].equals(name)) {
				return 4;
			}
		}
		return 0;
	}

	/**
	 * The reason why the name was rejected.
	 */
	public static String getInfo(String name) {
		int reason = getReason(name);
		boolean ja = ScriptProcessor.locale.isJapanese();
		if (reason == 1) {
			return ja ? "名前（識別子）が記述されていません。" : "No name (identifier) is written.";
		} else if (reason == 2) {
			return ja ? "名前「 " + name + " 」は、英字または _ で始める必要があります。"
					: "The name \"" + name + "\" must begin with a letter or _.";
		} else if (reason == 3) {
			return ja ? "名前「 " + name + " 」に、使用できない記号が含まれています。"
					: "The name \"" + name + "\" contains a character that cannot be used in a name.";
		} else if (reason == 4) {
			return ja ? "名前「 " + name + " 」は予約語のため、使用できません。"
					: "The name \"" + name + "\" is a reserved word and cannot be used.";
		}
		// Reached only for reason 0, so a valid name has an empty message.
		return "";
	}
}
