/*
 * Checks that escapedSplit cuts only at delimiters outside quotes and brackets, keeping the
 * quotes, escapes and empty pieces.
 */
package fenrolio.text;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StringSplitterTest {

	@Test
	public void splitsOutsideQuotesAndBracketsAndKeepsEmptyPieces() {
		StringSplitter splitter = new StringSplitter();
		// The trailing ';' yields a final empty piece, and the escaped quote does not end the
		// quoted run.
		assertArrayEquals(new String[] { "a", " \"b;\\\"c\"", "" }, splitter.escapedSplit("a; \"b;\\\"c\";", ';', '"', '"'));
		assertArrayEquals(new String[] { "int a=f(1,(2,3))", "b=\"x,y\"" }, splitter.escapedSplit("int a=f(1,(2,3)),b=\"x,y\"", ',', '"', '(', ')'));
		assertArrayEquals(new String[] { "$1@f", "a=\"#\"" }, splitter.escapedSplit("$1@f#a=\"#\"", '#', '"'));
	}
}
