/*
 * Checks the decoder's text helpers on small inputs: where an assignment's left side ends,
 * whole-token replacement, splitting of generic parameters and array initializers, finding scopes
 * and conditions, and identifier checks. Every helper is expected to skip text inside string
 * literals. Each faulty input must give an error flag or an info text, never a result.
 */
package fenrolio.process.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import fenrolio.text.BufferedStringOperator;

/**
 * Rules of the decoder's text helpers.
 */
public class ProcessCodeRuleTest {

	@Test
	public void leftHandSideEndsBeforeTheAssignmentOnly() {
		// "==" is no assignment, so the left side ends at 4, the space before the single "=".
		assertEquals(4, ProcessCodeConstructor.getLHSEndIndex("a[i] = b == c"));
		assertEquals(0, ProcessCodeConstructor.getLHSEndIndex("s=\"x=y\""));
		// "<=" is a comparison, and the result 6 is the whole length.
		assertEquals(6, ProcessCodeConstructor.getLHSEndIndex("a <= b"));
		assertEquals(0, ProcessCodeConstructor.getLHSEndIndex(""));
	}

	@Test
	public void tokensAreReplacedWholeAndOutsideLiterals() {
		// Only the whole token T is replaced; sizeT and the literal "T" stay.
		assertEquals("int x = sizeT + int(\"T\");", ProcessCodeTokenReplacer.replaceTokens("T x = sizeT + T(\"T\");",
				new String[] { "T" }, new String[] { "int" }));
		// The replacements are simultaneous: a becomes (b) and that b is not turned into (a)
		// again.
		assertEquals("(b) * (a)", ProcessCodeTokenReplacer.replaceTokens("a * b", new String[] { "a", "b" }, new String[] { "(b)", "(a)" }));
		// Splits only at commas of the outermost angle brackets, so Map<K,V> stays whole.
		assertArrayEquals(new String[] { "Map<K,V>", "T" }, ProcessCodeGenericsTokenizer.getTopLevelParameters("f<Map<K,V>, T>"));
	}

	@Test
	public void arrayBlocksAreRectangularAndRowMajor() {
		ProcessCodeArrayBlockConstructor constructor = new ProcessCodeArrayBlockConstructor();
		// Commas inside f(2,3) and inside the string literal do not split elements; two rows of
		// three give lengths {2, 3}.
		ProcessCodeArrayBlockForm form = constructor.getArrayBlockForm("{1, f(2,3), \"a,}\"}, {4, 5, 6}", null);
		assertFalse(constructor.hasError());
		assertEquals(2, form.dimension);
		assertArrayEquals(new int[] { 2, 3 }, form.length);
		assertArrayEquals(new String[] { "1", "f(2,3)", "\"a,}\"", "4", "5", "6" }, form.node);
		// A ragged row, a bare value among blocks, empty text and an empty element are each an
		// error, and toBracketString then gives the input back unchanged.
		String[] faulty = { "{1, 2}, {3}", "{1, 2}, 3", "", "1,,2" };
		for (int i = 0; i < faulty.length; i++) {
			constructor = new ProcessCodeArrayBlockConstructor();
			form = constructor.getArrayBlockForm(faulty[i], null);
			assertTrue(faulty[i], constructor.hasError());
			assertEquals(faulty[i], form.toBracketString());
		}
	}

	@Test
	public void nestedInitializerIsTakenFromItsOutermostBlock() {
		BufferedStringOperator text = new BufferedStringOperator("if (x) { int a[][] = { {1,2}, {3,4} }; }");
		// The returned pair holds start and end indices; for a nested initializer the outer braces
		// are taken, not {1,2}.
		int[] block = new ProcessCodeScopeDetector().getBottomScopeIndex(text);
		assertEquals("{ {1,2}, {3,4} }", text.substring(block[0], block[1]));
		text = new BufferedStringOperator("if (x) { y = 1; { z = 2; } }");
		// A plain nested block is the innermost one, { z = 2; }.
		block = new ProcessCodeScopeDetector().getBottomScopeIndex(text);
		assertEquals("{ z = 2; }", text.substring(block[0], block[1]));
	}

	@Test
	public void conditionScanSkipsStringLiteralsAfterAnEscapedQuote() {
		// The script text holds "a\"b", whose escaped quote must not end the literal early;
		// scanning back from the final "{" skips the ")" inside "x)".
		BufferedStringOperator text = new BufferedStringOperator("t = \"a\\\"b\"; if (t == \"x)\") {");
		int[] argument = new ProcessCodeScopeDetector().getScopeArgumentIndex(text, text.length() - 1);
		assertEquals("(t == \"x)\")", text.substring(argument[0], argument[1]));
	}

	@Test
	public void namesAreIdentifiersThatAreNoKeyword() {
		// Letters, underscore, digits after the first character and non-ASCII letters are allowed.
		assertTrue(ProcessCodeNameFilter.filtering("_count2"));
		assertTrue(ProcessCodeNameFilter.filtering("数"));
		String[] faulty = { "", "2a", "a-b", "while" };
		for (int i = 0; i < faulty.length; i++) {
			assertFalse(faulty[i], ProcessCodeNameFilter.filtering(faulty[i]));
			// Each refused name gets a non-empty reason from getInfo.
			assertTrue(ProcessCodeNameFilter.getInfo(faulty[i]).length() != 0);
		}
	}
}
