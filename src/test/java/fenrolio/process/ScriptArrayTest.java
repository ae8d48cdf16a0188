/*
 * Runs array scripts end to end through ScriptTestSupport.run, which writes main.txt into the
 * temporary folder and points OUT/ at it, then compares the written file with the expected
 * tab-separated lines. One long script covers declaration, indexing, whole-array assignment and
 * arithmetic, and passing and returning arrays. Other tests check that main sees globals set
 * earlier, a varfloat power applied to each element, and the error for an index out of range.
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
 * The arrays of a script, run through ScriptProcessor.
 */
public class ScriptArrayTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void declaresIndexesSlicesAssignsComputesAndPassesArrays() throws Exception {
		// Trace: a ends as 1 2 3 after the loop, and a[1]++ and --a[2] make it 1 3 2. m[0] = a
		// puts those into floats, so m[0][2] prints 2.0. init[1] = 9 fills the whole row, so
		// init[1][0] is 9, while init[0], taken from row, is 40 5 6.
		ScriptProcessor processor = run(folder.getRoot(),
			"main.txt",
			"int[] grow(int a[], int n) {\n"
			+ "    int r[n];\n"
			+ "    for (int i = 0; i < n; i++) { r[i] = a[0] * 10 + i; }\n"
			+ "    return r;\n"
			+ "}\n"
			+ "float total(float v[]) { return v[0] + v[1]; }\n"
			+ "int f = open(\"OUT/out.txt\", WRITE_FILE);\n"
			+ "int n = 3;\n"
			+ "int a[n];\n"
			+ "float m[2][n];\n"
			+ "varint vi[2] = {12345678901234567890, 2};\n"
			+ "varfloat vf[2][1] = {{0.5vf}, {1.25vf}};\n"
			+ "string s[] = {\"x\", \"y\" + n};\n"
			+ "bool ok[2][2] = {{true, false}, {false, n == 3}};\n"
			+ "for (int i = 0; i < n; i++) { a[i] = i + 1; m[1][i] = i * 0.5; }\n"
			+ "a[1]++;\n"
			+ "--a[2];\n"
			+ "m[0] = a;\n"
			+ "writeln(f, a);\n"
			+ "writeln(f, m[1]);\n"
			+ "writeln(f, m[0][2], vi[0] + vi[1], vf[1][0] * 2, s[1], ok[1][1], ok[0][1]);\n"
			+ "int init[][] = {{1, 2, 3}, {4, 5, 6}};\n"
			+ "int row[] = init[1];\n"
			+ "row[0] = 40;\n"
			+ "init[0] = row;\n"
			+ "init[1] = 9;\n"
			+ "writeln(f, init[0][0], init[1][0], init[0][2]);\n"
			+ "int b[5];\n"
			+ "b = a;\n"
			+ "int c[] = b * 2 - 1;\n"
			+ "float d[] = c / 2.0;\n"
			+ "writeln(f, c);\n"
			+ "writeln(f, d);\n"
			+ "writeln(f, -a ** 2);\n"
			+ "writeln(f, c < 4);\n"
			+ "a = 7;\n"
			+ "int g[] = grow(a, 4);\n"
			+ "writeln(f, g);\n"
			+ "writeln(f, total(m[1]), b[2]);\n"
			+ "close(f);\n");
		assertFalse(processor.getErrorMessage(), processor.hasError());
		// b = a leaves b with three elements, so c is 1 5 3 and b[2] is 2. -a ** 2 squares before
		// negating, so 1 3 2 becomes -1.0 -9.0 -4.0. a = 7 sets every element, so grow writes 7 *
		// 10 + i for i from 0 to 3. vf[1][0] * 2 prints 2.50, keeping the two decimals of 1.25vf.
		assertEquals(
			"1\t3\t2\n"
			+ "0.0\t0.5\t1.0\n"
			+ "2.0\t12345678901234567892\t2.50\ty3\ttrue\tfalse\n"
			+ "40\t9\t6\n"
			+ "1\t5\t3\n"
			+ "0.5\t2.5\t1.5\n"
			+ "-1.0\t-9.0\t-4.0\n"
			+ "true\tfalse\ttrue\n"
			+ "70\t71\t72\t73\n"
			+ "0.5\t2",
			read(new File(folder.getRoot(), "out.txt")));
	}

	/** main runs after the global code, which leaves the global arrays and structs in place. */
	@Test
	public void mainReadsTheGlobalArraysAndStructs() throws Exception {
		// Global code sets a to 1 2 and p.x to 3, then main raises a[1] to 3.
		ScriptProcessor processor = run(folder.getRoot(),
			"main.txt",
			"struct P { int x; }\n"
			+ "int a[2] = {1, 2};\n"
			+ "P p;\n"
			+ "p.x = 3;\n"
			+ "void main() {\n"
			+ "    a[1]++;\n"
			+ "    int f = open(\"OUT/out.txt\", WRITE_FILE);\n"
			+ "    writeln(f, a[0], a[1], p.x);\n"
			+ "    close(f);\n"
			+ "}\n");
		assertFalse(processor.getErrorMessage(), processor.hasError());
		assertEquals("1\t3\t3", read(new File(folder.getRoot(), "out.txt")));
	}

	/** A varfloat power takes a whole exponent written with a scale, on every element of a 2x3 array. */
	@Test
	public void aVarfloatPowerTakesAWholeExponentWithAScale() throws Exception {
		ScriptProcessor processor = run(folder.getRoot(),
			"main.txt",
			"varfloat m[2][3] = {{1.5vf, 2vf, 3vf}, {0.5vf, 1vf, 4vf}};\n"
			+ "int f = open(\"OUT/out.txt\", WRITE_FILE);\n"
			+ "writeln(f, m ** 2.0vf);\n"
			+ "close(f);\n");
		assertFalse(processor.getErrorMessage(), processor.hasError());
		// Each element is squared: 1.5 becomes 2.25 and 0.5 becomes 0.25, while whole results such
		// as 4 and 16 print without a decimal point.
		assertEquals("2.25\t4\t9\t0.25\t1\t16", read(new File(folder.getRoot(), "out.txt")));
	}

	@Test
	public void anIndexOutOfRangeStopsWithItsLine() throws Exception {
		ScriptProcessor processor = run(folder.getRoot(),
			"main.txt",
			"int a[2][3];\n"
			+ "int i = 1;\n"
			+ "a[i][i + 2] = 5;\n");
		assertTrue(processor.hasError());
		assertTrue(processor.getErrorMessage(), processor.getErrorMessage().contains("main.txt : Near the line 3"));
		assertTrue(processor.getErrorMessage(), processor.getErrorMessage().contains("out of range"));
	}
}
