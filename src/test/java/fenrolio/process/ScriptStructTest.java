/*
 * Runs struct, reference, generic and macro scripts through ScriptTestSupport.run, then either
 * compares the output file or checks the error text and line for misuse. The long script's
 * expected lines trace struct assignment and null checks, arrays of structs, references bound to
 * scalars and to an array element, generic calls with int and string, and macros. The shorter
 * tests cover a member written through null, a struct passed by reference, and a literal passed to
 * a reference parameter.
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
 * Structs, references, generic functions and macros of a script, run through ScriptProcessor.
 */
public class ScriptStructTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void structsReferencesGenericsAndMacros() throws Exception {
		// make(3, "p") gives x = 3 and w[1] = 3 / 2.0 = 1.5. After q = p, q.w[0]++ makes it 1.0,
		// and q == p prints false.
		ScriptProcessor processor = run(folder.getRoot(),
			"main.txt",
			"struct Point {\n"
			+ "    int x;\n"
			+ "    float w[2];\n"
			+ "    string name;\n"
			+ "}\n"
			+ "Point make(int x, string name) {\n"
			+ "    Point p;\n"
			+ "    p.x = x;\n"
			+ "    p.w[1] = x / 2.0;\n"
			+ "    p.name = name;\n"
			+ "    return p;\n"
			+ "}\n"
			+ "T twice<T>(T v) { return v + v; }\n"
			+ "macro square(v) { v * v; }\n"
			+ "macro swap(a, b) { int t = a; a = b; b = t; }\n"
			+ "int f = open(\"OUT/out.txt\", WRITE_FILE);\n"
			+ "Point p = make(3, \"p\");\n"
			+ "Point q;\n"
			+ "Point none = null;\n"
			+ "q = p;\n"
			+ "q.w[0]++;\n"
			+ "writeln(f, q.x, q.w[0], q.w[1], q.name, q == p, p == null, none == null);\n"
			+ "Point all[2];\n"
			+ "all[1] = make(9, \"nine\");\n"
			+ "all[0].x = all[1].x + make(1, \"\").x;\n"
			+ "writeln(f, all[0].x, all[1].name, make(4, \"m\").w[1]);\n"
			+ "int i = 1;\n"
			+ "float v[3];\n"
			+ "string s = \"a\";\n"
			+ "int& ri = i;\n"
			+ "float& rv = v[2];\n"
			+ "string& rs = s;\n"
			+ "ri = ri + 10;\n"
			+ "rv = 2.5;\n"
			+ "rv++;\n"
			+ "rs = rs + \"b\";\n"
			+ "writeln(f, i, v[2], s);\n"
			+ "writeln(f, twice<int>(21), twice<string>(\"ab\"), square(i - 8), square(2) + 1);\n"
			+ "int m = 1;\n"
			+ "int n = 2;\n"
			+ "swap(m, n);\n"
			+ "writeln(f, m, n);\n"
			+ "close(f);\n");
		assertFalse(processor.getErrorMessage(), processor.hasError());
		// all[0].x = 9 + 1 = 10. ri raises i to 11, rv, bound to v[2], goes from 2.5 to 3.5, and
		// rs appends b. square(i - 8) gives 9, that is (11 - 8) * (11 - 8) rather than 11 - 8 * 11
		// - 8. swap leaves the caller's m and n as 2 and 1.
		assertEquals(
			"3\t1.0\t1.5\tp\tfalse\tfalse\ttrue\n"
			+ "10\tnine\t2.0\n"
			+ "11\t3.5\tab\n"
			+ "42\tabab\t9\t5\n"
			+ "2\t1",
			read(new File(folder.getRoot(), "out.txt")));
	}

	@Test
	public void aMemberOfANullStructStopsWithItsLine() throws Exception {
		ScriptProcessor processor = run(folder.getRoot(),
			"main.txt",
			"struct P { int x; }\n"
			+ "P p = null;\n"
			+ "p.x = 1;\n");
		assertTrue(processor.hasError());
		assertTrue(processor.getErrorMessage(), processor.getErrorMessage().contains("main.txt : Near the line 3"));
		assertTrue(processor.getErrorMessage(), processor.getErrorMessage().contains("null"));
	}

	@Test
	public void aStructReferenceParameterChangesTheCallersStruct() throws Exception {
		// move changes p.x through the reference, so the caller's a.x goes from 1 to 2.
		ScriptProcessor processor = run(folder.getRoot(),
			"main.txt",
			"struct P { int x; int y; }\n"
			+ "void move(P& p) { p.x = p.x + 1; }\n"
			+ "P a; a.x = 1; move(a);\n"
			+ "int f = open(\"OUT/out.txt\", WRITE_FILE); writeln(f, a.x); close(f);\n");
		assertFalse(processor.getErrorMessage(), processor.hasError());
		assertEquals("2", read(new File(folder.getRoot(), "out.txt")));
	}

	@Test
	public void aReferenceParameterRefusesALiteral() throws Exception {
		ScriptProcessor processor = run(folder.getRoot(),
			"main.txt",
			"void show(int& r, int f) { r++; writeln(f, r); }\n"
			+ "int f = open(\"OUT/out.txt\", WRITE_FILE);\n"
			+ "for (int i = 0; i < 3; i++) { show(4, f); }\n"
			+ "close(f);\n");
		assertTrue(processor.hasError());
		assertTrue(processor.getErrorMessage(), processor.getErrorMessage().contains("main.txt : Near the line 3"));
		assertTrue(processor.getErrorMessage(), processor.getErrorMessage().contains("The reference \"r\" must be bound to a variable"));
	}
}
