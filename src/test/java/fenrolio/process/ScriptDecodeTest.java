/*
 * Checks decoder features by running small scripts through output, which wraps each script between
 * an open of o.tsv and its close, fails on any error and returns the file's lines. The expected
 * strings trace each feature: initializers spanning lines, a struct declared after its first use,
 * references of each declared type, a generic with two type parameters, a class block, and an
 * identifier that begins with return.
 */
package fenrolio.process;

import static fenrolio.process.ScriptTestSupport.read;
import static fenrolio.process.ScriptTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the decoder gives the language beyond plain statements: nested initializers, structs
 * declared anywhere, references of each declaration type, generic functions and macros.
 */
public class ScriptDecodeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	String output(String script) throws Exception {
		// The open adds one line at the top, so each script's own line numbers shift down by one
		// inside s.txt.
		ScriptProcessor processor = run(folder.getRoot(), "s.txt", "int f = open(\"OUT/o.tsv\", WRITE_FILE);\n" + script + "\nclose(f);\n");
		assertFalse(processor.getErrorMessage(), processor.hasError());
		return read(new File(folder.getRoot(), "o.tsv"));
	}

	@Test
	public void nestedInitializerFillsEveryDimension() throws Exception {
		assertEquals("6\t1\t4\tb",
				output("int a[][] = {\n  {1, 2, 3},\n  {4, 5, 6}\n};\nstring s[] = {\"a\", \"b\"};\nwriteln(f, a[1][2], a[0][0], a[1][0], s[1]);"));
	}

	@Test
	public void structsAreKnownBeforeFunctionsAndGlobalCode() throws Exception {
		// Point is declared last yet is already used by make. y takes its default of 1.5, and the
		// untouched v[2] prints 0.
		assertEquals("7\t1.5\t9\t0",
				output("Point make(int x) {\n  Point p;\n  p.x = x;\n  return p;\n}\nPoint q = make(7);\nq.v[1] = 9;\n"
						+ "writeln(f, q.x, q.y, q.v[1], q.v[2]);\n"
						+ "struct Point {\n  int x;\n  float y = 1.5;\n  int v[3];\n}"));
	}

	@Test
	public void referencesOfEachDeclarationTypeChangeTheirTarget() throws Exception {
		// Writes through each reference land in its target: l becomes 1 + 2 = 3, s becomes "ab",
		// and rv[1] = 9 changes v[1].
		assertEquals("2\t2.5\t3\tab\t7\t9",
				output("int i = 1; float g = 1.0; long l = 1; string s = \"a\"; int v[2] = {7, 8};\n"
						+ "int& ri = i; float& rg = g; long& rl = l; string& rs = s; int& rv[] = v;\n"
						+ "ri = 2; rg = 2.5; rl = rl + 2; rs = rs + \"b\"; rv[1] = 9;\nwriteln(f, i, g, l, s, v[0], v[1]);"));
	}

	@Test
	public void genericFunctionTakesSeveralTypeParameters() throws Exception {
		// join<string, int> joins "n" and 4 into n4; join<float, int> adds 0.5 + 2 = 2.5.
		assertEquals("n4\t2.5",
				output("A join<A, B>(A a, B b) { return a + b; }\nwriteln(f, join<string, int>(\"n\", 4), join<float, int>(0.5, 2));"));
	}

	@Test
	public void classBlockIsAStructAndSwitchBlockIsNoFunction() throws Exception {
		assertEquals("5", output("class Pair {\n  int x;\n}\nPair p;\np.x = 5;\nwriteln(f, p.x);"));
		// For the switch script only the message is asserted, and it must name switch as
		// unsupported.
		ScriptProcessor processor = run(folder.getRoot(), "w.txt", "int x = 1;\nswitch (x) {\n  x = 2;\n}\n");
		assertTrue(processor.getErrorMessage(), processor.getErrorMessage().contains("The control statement \"switch\" is unsupported."));
	}

	@Test
	public void statementStartingWithReturnIsNoReturnUnlessTheWordIsReturn() throws Exception {
		assertEquals("5", output("int returnCode = 0;\nreturnCode = 5;\nwriteln(f, returnCode);"));
	}
}
