package fenrolio.process.decode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

/**
 * Reads a script source and prepares its text for the decoder: it chooses the character set
 * (the "coding X ;" statement at the top, else a byte order mark, else UTF-8 when the bytes are
 * valid UTF-8, else Shift_JIS), removes the coding statement and the comments, and puts a line
 * address code "$line@file#" in front of the first token of each line. The lines are joined
 * into one text without line breaks.
 * <p>
 * A line address code is not put on a blank line, nor in front of a brace: a line such as
 * "} else {" gets it after the brace, and a line with only "}" gets none. Otherwise the code
 * would be read as a statement without a semicolon at the end of the block. Inside parentheses
 * (a condition or parameter list over several lines) no code is put.
 */
public class ProcessCodeLoader {

	/** Placeholders for '$' and '#' inside string literals while line address codes are removed. */
	static final char ESCAPED_DOLLAR = '\uE024';
	static final char ESCAPED_HASH = '\uE023';

	/**
	 * Recognized only at the very start of the text, after blanks. The name may use letters,
	 * digits, '_', '-', '.' and ':'.
	 */
	static final Pattern CODING = Pattern.compile("\\A\\s*coding\\s+([A-Za-z0-9_\\-\\.:]+)\\s*;");

	ProcessEngine engine;
	String errorMessage = null;

	public ProcessCodeLoader() {
	}

	public void setProcessEngine(ProcessEngine engine) {
		this.engine = engine;
	}

	public void dispose() {
		engine = null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	// ##### reading #####

	/**
	 * Reads a whole stream and returns the prepared text, or null on an error (see
	 * getErrorMessage).
	 */
	public String load(InputStream in, String fileName) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads to the end of the stream; closing it is left to the caller.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return load(out.toByteArray(), fileName);
	}

	public String load(byte[] bytes, String fileName) {
		String text = decodeText(bytes);
		if (text == null) {
			return null;
		}
		return prepare(text, fileName);
	}

	/**
	 * Turns the bytes into text, by the coding statement, a byte order mark or detection. The
	 * coding statement is blanked out, so the line numbers stay.
	 */
	String decodeText(byte[] bytes) {
		// ISO-8859-1 maps each byte to one char, so the ASCII coding statement can be found before
		// the real character set is known.
		String ascii = new String(bytes, StandardCharsets.ISO_8859_1);
		Matcher matcher = CODING.matcher(ascii);
		if (matcher.find()) {
			String name = matcher.group(1);
			Charset charset;
			try {
				// An illegal or unsupported name throws here. Either case ends the load with
				// errorMessage set and null returned.
				charset = Charset.forName(name);
			} catch (RuntimeException e) {
				if (ScriptProcessor.locale.isJapanese()) {
					errorMessage = "coding 文で指定された文字コード「 " + name + " 」はサポートされていません。";
				} else {
					errorMessage = "The character set \"" + name + "\" named by the coding statement is not supported.";
				}
				return null;
			}
			String text = new String(bytes, charset);
			// Matched again on the decoded text, because byte offsets need not equal character
			// offsets in the chosen set. If it no longer matches, the statement stays in the text.
			Matcher decoded = CODING.matcher(text);
			if (decoded.find()) {
				text = blank(text.substring(0, decoded.end())) + text.substring(decoded.end());
			}
			return text;
		}
		// The UTF-8 byte order mark is cut off as bytes. The other marks are decoded with their
		// character set, and a leading U+FEFF is stripped afterwards.
		if (3 <= bytes.length && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
			return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
		}
		// The UTF-32 marks are checked before UTF-16, because FF FE 00 00 also starts with the
		// UTF-16LE mark.
		if (4 <= bytes.length && bytes[0] == 0 && bytes[1] == 0 && (bytes[2] & 0xFF) == 0xFE && (bytes[3] & 0xFF) == 0xFF) {
			return stripBOM(new String(bytes, Charset.forName("UTF-32BE")));
		}
		if (4 <= bytes.length && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE && bytes[2] == 0 && bytes[3] == 0) {
			return stripBOM(new String(bytes, Charset.forName("UTF-32LE")));
		}
		if (2 <= bytes.length && (((bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) || ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE))) {
			return stripBOM(new String(bytes, StandardCharsets.UTF_16));
		}
		try {
			// The strict decoder throws on any invalid sequence, and only that sends the text to
			// Shift_JIS. Plain ASCII and valid UTF-8 are always read as UTF-8.
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, Charset.forName("Shift_JIS"));
		}
	}

	static String stripBOM(String text) {
		return (0 < text.length() && text.charAt(0) == '\uFEFF') ? text.substring(1) : text;
	}

	/**
	 * The same text with every character except line breaks replaced by a space.
	 */
	static String blank(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			result.append((c == '\n' || c == '\r') ? c : ' ');
		}
		return result.toString();
	}

	/**
	 * Removes the comments, puts the line address codes and joins the lines (see the class
	 * comment). A statement that begins after ";", "{" or "}" in the middle of a line (outside
	 * parentheses and string literals) gets the code of its line too.
	 */
	public String prepare(String text, String fileName) {
		text = removeComment(text);
		// '$', '#' and '@' delimit a line address code, so they are replaced in the file part:
		// "a$b.txt" becomes "a_b.txt".
		String place = fileName.replace('$', '_').replace('#', '_').replace('@', '_');
		// CRLF and a lone CR become LF first, so each break style counts as one line. Limit -1
		// keeps trailing empty lines, so the line count matches the source.
		String[] line = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		StringBuilder result = new StringBuilder();
		// depth counts open parentheses across lines and never drops below zero. A condition
		// spread over several lines therefore gets a code only on its first line.
		int depth = 0;
		for (int i = 0; i < line.length; i++) {
			String code = "$" + (i + 1) + "@" + place + "#";
			String content = line[i];
			// The quote state restarts on every line, so a string literal never carries over to
			// the next line here.
			boolean inQuote = false;
			boolean statementStart = true;
			for (int j = 0; j < content.length(); j++) {
				char c = content.charAt(j);
				// The code goes before the first character of a statement that is not a blank, a
				// brace or ';'. Those characters end the previous statement instead, so the code
				// lands after them.
				if (statementStart && depth == 0 && !Character.isWhitespace(c) && c != '}' && c != ';' && c != '{') {
					result.append(code);
				}
				if (!Character.isWhitespace(c)) {
					statementStart = false;
				}
				result.append(c);
				if (inQuote) {
					// An escaped character is copied together with its backslash, so \" does not
					// end the string.
					if (c == '\\' && j + 1 < content.length()) {
						result.append(content.charAt(++j));
					} else if (c == '"') {
						inQuote = false;
					}
				} else if (c == '"') {
					inQuote = true;
				} else if (c == '(') {
					depth++;
				} else if (c == ')') {
					depth = Math.max(0, depth - 1);
				} else if ((c == ';' || c == '{' || c == '}') && depth == 0) {
					statementStart = true;
				}
			}
			// A space stands in for each line break, so tokens on adjacent lines stay apart once
			// the lines are joined.
			result.append(' ');
		}
		return result.toString();
	}

	/**
	 * Replaces "//" comments and block comments outside string literals with spaces; the line
	 * breaks inside a block comment stay, so the line numbers do not move.
	 */
	public static String removeComment(String text) {
		StringBuilder result = new StringBuilder(text.length());
		boolean inQuote = false;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			char next = (i + 1 < text.length()) ? text.charAt(i + 1) : 0;
			if (inQuote) {
				result.append(c);
				if (c == '\\' && i + 1 < text.length()) {
					result.append(next);
					i += 2;
					continue;
				}
				// A line break also ends a string, so an unclosed quote cannot hide comments on
				// later lines.
				if (c == '"' || c == '\n') {
					inQuote = false;
				}
				i++;
			} else if (c == '"') {
				inQuote = true;
				result.append(c);
				i++;
			} else if (c == '/' && next == '/') {
				// The comment becomes spaces up to the line break, and the break itself is kept.
				while (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r') {
					result.append(' ');
					i++;
				}
			} else if (c == '/' && next == '*') {
				int end = text.indexOf("*/", i + 2);
				// An unclosed block comment runs to the end of the text.
				end = (end < 0) ? text.length() : end + 2;
				result.append(blank(text.substring(i, end)));
				i = end;
			} else {
				result.append(c);
				i++;
			}
		}
		return result.toString();
	}

	// ##### line address codes #####

	/**
	 * Replaces '$' and '#' inside string literals by placeholders, so removeLineAddressCode cannot
	 * take them for a line address code. unescape restores them.
	 */
	public void escape(StringBuffer text) {
		boolean inQuote = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// The character after a backslash inside a string is skipped, so an escaped quote does
			// not toggle the quote state.
			if (inQuote && c == '\\') {
				i++;
				continue;
			}
			if (c == '"') {
				inQuote = !inQuote;
			} else if (inQuote && c == '$') {
				text.setCharAt(i, ESCAPED_DOLLAR);
			} else if (inQuote && c == '#') {
				text.setCharAt(i, ESCAPED_HASH);
			}
		}
	}

	public void unescape(StringBuffer text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ESCAPED_DOLLAR) {
				text.setCharAt(i, '$');
			} else if (c == ESCAPED_HASH) {
				text.setCharAt(i, '#');
			}
		}
	}

	/**
	 * Deletes every line address code "$...#" of the text in place.
	 */
	public void removeLineAddressCode(StringBuffer text) {
		String result = removeLineAddressCode(text.toString());
		text.setLength(0);
		text.append(result);
	}

	/**
	 * The text without its line address codes "$...#"; string literals are kept as they are.
	 */
	public static String removeLineAddressCode(String text) {
		// Text without any '$' is returned as it is.
		if (text == null || text.indexOf('$') < 0) {
			return text;
		}
		StringBuilder result = new StringBuilder(text.length());
		boolean inQuote = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (inQuote) {
				result.append(c);
				if (c == '\\' && i + 1 < text.length()) {
					result.append(text.charAt(++i));
				} else if (c == '"') {
					inQuote = false;
				}
			} else if (c == '"') {
				inQuote = true;
				result.append(c);
			} else if (c == '$') {
				// A code runs from '$' to the next '#'. A '$' with no later '#' is kept as an
				// ordinary character.
				int end = text.indexOf('#', i);
				if (end < 0) {
					result.append(c);
				} else {
					// i lands on the '#' and the loop's i++ moves past it, so the '#' is dropped
					// as well.
					i = end;
				}
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * The first line address code of the text (with its '$' and '#'), when the text starts with
	 * one after blanks, else "".
	 */
	public static String getLineAddressCode(String text) {
		if (text == null) {
			return "";
		}
		String trimmed = text.trim();
		if (trimmed.startsWith("$") && 0 < trimmed.indexOf('#')) {
			return trimmed.substring(0, trimmed.indexOf('#') + 1);
		}
		return "";
	}
}
