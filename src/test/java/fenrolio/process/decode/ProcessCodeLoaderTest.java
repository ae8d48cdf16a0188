/*
 * Checks the text ProcessCodeLoader gives the decoder. Each statement gets a "$line@file#" code.
 * Comments are dropped while the statements after them keep their real line numbers. A leading
 * coding statement picks the charset used to read the bytes. The last test runs escape,
 * removeLineAddressCode and unescape on one buffer in that order.
 */
package fenrolio.process.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.charset.Charset;

import org.junit.Test;

/**
 * The text the loader hands to the decoder: line address codes, comments, character sets.
 */
public class ProcessCodeLoaderTest {

	/**
	 * Trims and squeezes runs of spaces to one, so the expected strings need not match the
	 * loader's exact spacing.
	 */
	String prepare(String text) {
		return new ProcessCodeLoader().prepare(text, "f.txt").trim().replaceAll(" +", " ");
	}

	@Test
	public void lineAddressCodesTouchEachStatementButNoBraceOrBlankLine() {
		assertEquals("$1@f.txt#if (a == 1) { $2@f.txt#b = 2; $2@f.txt#c = 3; } $3@f.txt#else { }",
				prepare("if (a == 1) {\n  b = 2; c = 3;\n} else {\n\n}"));
		// The semicolons inside the for header do not split it, so the two-line header keeps only
		// its first line's code.
		assertEquals("$1@f.txt#for (i = 0; i < 3; i++) { }", prepare("for (i = 0; i < 3;\n i++) {\n}"));
		// A semicolon and braces inside a string literal end no statement.
		assertEquals("$1@f.txt#s = \"a; {b}\"; $1@f.txt#t = 1;", prepare("s = \"a; {b}\"; t = 1;"));
	}

	@Test
	public void commentsGoButLinesKeepTheirNumbers() {
		assertEquals("$1@f.txt#a = 1; $4@f.txt#b = \"//x/*y*/\";",
				prepare("a = 1; // one\n/* two\n three */\nb = \"//x/*y*/\";"));
	}

	@Test
	public void codingStatementChoosesTheCharacterSet() {
		ProcessCodeLoader loader = new ProcessCodeLoader();
		byte[] sjis = "coding Shift_JIS;\ns = \"日本\";".getBytes(Charset.forName("Shift_JIS"));
		assertEquals("$2@f.txt#s = \"日本\";", loader.load(sjis, "f.txt").trim());
		assertEquals("$1@f.txt#s = \"日本\";", loader.load("s = \"日本\";".getBytes(Charset.forName("UTF-8")), "f.txt").trim());
		// An unknown charset name gives null and leaves an error message.
		assertNull(loader.load("coding NO_SUCH_SET;".getBytes(), "f.txt"));
		assertNotNull(loader.getErrorMessage());
	}

	@Test
	public void lineAddressCodesAreRemovedOutsideStringLiteralsOnly() {
		assertEquals("x = \"$1@a#\" + y", ProcessCodeLoader.removeLineAddressCode("$3@f#x = \"$1@a#\" + $3@f#y"));
		StringBuffer text = new StringBuffer("$3@f#s = \"$9 #\";");
		ProcessCodeLoader loader = new ProcessCodeLoader();
		// Escaping first keeps the "$9 #" inside the literal from being read as a code, and
		// unescape restores it afterwards.
		loader.escape(text);
		loader.removeLineAddressCode(text);
		loader.unescape(text);
		assertEquals("s = \"$9 #\";", text.toString());
	}
}
