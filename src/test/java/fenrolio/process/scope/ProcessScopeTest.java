/*
 * Checks how ProcessScope.getProgramLines splits a block's text into statements. Splits happen at
 * semicolons outside string literals. A multiple declaration becomes one statement per name, and a
 * final statement without a semicolon gets a marker.
 */
package fenrolio.process.scope;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * How a block's text is cut into statements.
 */
public class ProcessScopeTest {

	@Test
	public void statementsSplitOnSemicolonsOutsideLiterals() {
		// The trailing ";;" gives an empty last statement, and the leading space of " b = 1" is
		// kept.
		assertArrayEquals(new String[] { "a = \"x;;y\"", " b = 1", "" },
				new ProcessScope().getProgramLines("a = \"x;;y\"; b = 1;;"));
	}

	@Test
	public void multipleDeclarationRepeatsConstWithItsType() {
		// Each name gets the line code and "const int" again; the comma inside f(1, 2) does not
		// split.
		assertArrayEquals(new String[] { "$1@f#const int a = 1", "$1@f#const int  b = f(1, 2)" },
				new ProcessScope().getProgramLines("$1@f#const int a = 1, b = f(1, 2);"));
	}

	@Test
	public void missingSemicolonIsMarked() {
		// The marker is appended to the unterminated statement itself.
		assertArrayEquals(new String[] { " a = 1", " b = 2SYSTEM_PROCESS_CAUTION_SEMICOLON_NOT_FOUND" },
				new ProcessScope().getProgramLines(" a = 1; b = 2"));
	}
}
