/*
 * Runs whole scripts, either through ScriptTestSupport.run or in a separate JVM started on the
 * ScriptProcessor main class, and checks output files, exit codes and error text. One long script
 * covers functions, recursion, an import, loops with break and continue, big-number types and four
 * output modes. Other tests pin the file and line named in each error, the help text printed in
 * both locales after a decode error, and exit stopping a script that never ends.
 */
package fenrolio.process;

import static fenrolio.process.ScriptTestSupport.read;
import static fenrolio.process.ScriptTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs of the script engine through its host API and its command.
 */
public class ScriptProcessorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runsFunctionsLoopsConditionsImportAndFileOutput() throws Exception {
		// lib.txt is written beside main.txt by the same run call, so import lib finds it.
		ScriptProcessor processor = run(folder.getRoot(),
			"main.txt",
			"coding UTF-8;\n"
			+ "import lib;\n"
			+ "/* block\n comment */\n"
			+ "int fact(int n) {\n"
			+ "    if (n <= 1) { return 1; }\n"
			+ "    return n * fact(n - 1);   // recursion\n"
			+ "}\n"
			+ "string name(int i) { return \"n\" + i; }\n"
			+ "int tsv = open(\"OUT/a.tsv\", WRITE_FILE);\n"
			+ "int csv = open(\"OUT/a.csv\", BUFFER_CSV_FILE);\n"
			+ "int btsv = open(\"OUT/b.tsv\", BUFFER_FILE);\n"
			+ "int ucsv = open(\"OUT/u.csv\", WRITE_CSV_FILE);\n"
			+ "writeln(tsv, fact(5), twice(21), name(3) + \";;\" + 1.5);\n"
			+ "varint big = 2;\n"
			+ "for (int i = 0; i < 6; i++) { big = big * big; }\n"
			+ "varfloat third = 1.0vf;\n"
			+ "third = third / 3;\n"
			+ "writeln(tsv, big, third);\n"
			+ "float x = 1.5;\n"
			+ "x = -x * 2 - 0.5;\n"
			+ "bool ok = 3 < 4;\n"
			+ "if (ok == false) { writeln(csv, \"no\"); } else if (x >= -3.5) { writeln(csv, x, 2 ** 10, 7 / 2); } else { writeln(csv, \"?\"); }\n"
			+ "int c = 0;\n"
			+ "while (c < 10) {\n"
			+ "    c++;\n"
			+ "    if (c > 7) { break; }\n"
			+ "    if (c > 3) { continue; }\n"
			+ "    write(btsv, c);\n"
			+ "}\n"
			+ "writeln(btsv, \"end\");\n"
			+ "const int a = 1, b = 2;\n"
			+ "writeln(ucsv, a, b, --c, c--, c, 2 <= 1, \"s\" == \"s\");\n"
			+ "close(tsv); close(csv); close(btsv); close(ucsv);\n",
			"lib.txt", "int twice(int x) {\n    return 2 * x;\n}\n");
		assertFalse(processor.getErrorMessage(), processor.hasError());
		File root = folder.getRoot();
		// fact(5) = 120 and twice(21) = 42. big is 2 squared six times, which is 2 ** 64 =
		// 18446744073709551616. third keeps 34 threes after 1.0vf is divided by 3.
		assertEquals("120\t42\tn3;;1.5\n18446744073709551616\t0.3333333333333333333333333333333333", read(new File(root, "a.tsv")));
		// x = -1.5 * 2 - 0.5 = -3.5, which passes x >= -3.5. 2 ** 10 prints as 1024.0, while 7 / 2
		// truncates to 3, and the CSV mode joins the values with commas.
		assertEquals("-3.5,1024.0,3", read(new File(root, "a.csv")));
		// write adds no separator. c = 1 to 3 print, 4 to 7 continue, and 8 breaks, after which
		// end follows.
		assertEquals("123end", read(new File(root, "b.tsv")));
		// Arguments run left to right from c = 8: --c gives 7, c-- gives 7 and leaves 6, and then
		// c prints 6.
		assertEquals("1,2,7,7,6,false,true", read(new File(root, "u.csv")));
	}

	@Test
	public void commandRunsScriptAndExitsWithOneAfterAnError() throws Exception {
		File root = folder.getRoot();
		ScriptTestSupport.write(new File(root, "ok.txt"), "int f = open(\"" + ScriptTestSupport.path(root) + "/ok.tsv\", WRITE_FILE);\nwriteln(f, \"hi\");\nclose(f);\n");
		ScriptTestSupport.write(new File(root, "bad.txt"), "int a = 1;\nint b = a + zz;\n");
		// The child exits with 0 on success and 1 after an error, and prints the file and line to
		// standard error.
		assertEquals(0, command(root, "ok.txt").waitFor());
		assertEquals("hi", read(new File(root, "ok.tsv")));
		Process bad = command(root, "bad.txt");
		// Standard error is read to its end before waitFor, so a full pipe can't stall the child.
		String error = new String(bad.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, bad.waitFor());
		assertTrue(error, error.contains("bad.txt : Near the line 2"));
	}

	@Test
	public void breakLeavesAForLoopBeforeItsEndExpression() throws Exception {
		// Had break run the end expression i++, i would print 4; the expected 3 rules that out.
		ScriptProcessor processor = run(folder.getRoot(), "for.txt",
			"int f = open(\"OUT/for.tsv\", WRITE_FILE);\n"
			+ "int i = 0;\n"
			+ "for (i = 0; i < 10; i++) { if (i == 3) { break; } }\n"
			+ "writeln(f, i);\n"
			+ "close(f);\n");
		assertFalse(processor.getErrorMessage(), processor.hasError());
		assertEquals("3", read(new File(folder.getRoot(), "for.tsv")));
	}

	Process command(File root, String script) throws Exception {
		// Uses the java binary of the running JVM and the test class path. The English locale
		// properties fix the message language, and the folder is the working directory so the bare
		// script name resolves.
		String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
		ProcessBuilder builder = new ProcessBuilder(java, "-Duser.language=en", "-Duser.country=US",
				"-cp", System.getProperty("java.class.path"), "fenrolio.process.ScriptProcessor", script);
		builder.directory(root);
		return builder.start();
	}

	@Test
	public void errorsNameTheFileAndLine() throws Exception {
		String[][] script = {
			{ "undefined.txt", "int a = 1;\nint b = a + zz;\n", "undefined.txt : Near the line 2" },
			{ "semicolon.txt", "int a = 1;\nif (a == 1) {\n    a = 2\n}\n", "semicolon.txt : Near the line 3" },
			{ "condition.txt", "int a[2];\nint i = 7;\n\nwhile (a[i] == 0) {\n    i = 0;\n}\n", "condition.txt : Near the line 4" },
			{ "function.txt", "int f(int x) {\n    int d[2];\n    return d[x];\n}\nint r = f(5);\n", "function.txt : Near the line 3" },
			{ "import.txt", "import other;\nint r = g(1);\n", "other.txt : Near the line 2" },
			{ "header.txt", "int 9f(int x) {\n    return x;\n}\n", "header.txt : Near the line 1" },
			{ "literal.txt", "int a = 1;\nstring s = \"abc;\nint b = 2;\nint c = 3;\n", "literal.txt : Near the line 2" },
		};
		ScriptTestSupport.write(new File(folder.getRoot(), "other.txt"), "int g(int x) {\n    int d[1]; return d[x + 3];\n}\n");
		for (int i = 0; i < script.length; i++) {
			ScriptProcessor processor = run(folder.getRoot(), script[i][0], script[i][1]);
			assertTrue(script[i][0], processor.hasError());
			assertTrue(processor.getErrorMessage(), processor.getErrorMessage().contains(script[i][2]));
		}
	}

	@Test
	public void errorsOfAVariableOrAnInitializerArePrintedWithTheirLine() throws Exception {
		// These run in a child JVM and the error is read from its standard error. In each script,
		// the named line holds a value that can't become an int.
		String[][] script = {
			{ "convert.txt", "string s = \"abc\";\nint q = 1;\nint z = s;\n", "convert.txt : Near the line 3" },
			{ "initializer.txt", "int q = 1;\nint b[2] = {1, \"x\"};\n", "initializer.txt : Near the line 2" },
		};
		for (int i = 0; i < script.length; i++) {
			ScriptTestSupport.write(new File(folder.getRoot(), script[i][0]), script[i][1]);
			Process process = command(folder.getRoot(), script[i][0]);
			String error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(1, process.waitFor());
			assertTrue(error, error.contains(script[i][2]));
			assertTrue(error, error.contains("Cannot convert to an int type value"));
		}
	}

	@Test
	public void decodeErrorPrintsItsHelpText() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.err is swapped for a UTF-8 buffer; it is restored in finally, along with the
		// locale, even if a step throws.
		System.setErr(new PrintStream(buffer, true, "UTF-8"));
		try {
			run(folder.getRoot(), "open.txt", "int a = 1;\nif (a == 1) {\n    a = 2;\n");
			ScriptProcessor.locale.setLocale("ja");
			// The failed run happens under en; this call is the only one made under ja, so the
			// Japanese text must come from it.
			new ScriptProcessor().outputDecodeErrorMessage();
		} finally {
			ScriptProcessor.locale.setLocale("en");
			System.setErr(err);
		}
		String text = buffer.toString("UTF-8");
		assertTrue(text, text.contains("unclosed block"));
		assertTrue(text, text.contains("Failed to parse the program code because its global structure is incorrect."));
		assertTrue(text, text.contains("プログラムコードの全体的な構造が正常でなかったため"));
	}

	@Test(timeout = 60000)
	public void exitFromAnotherThreadStopsAnEndlessLoop() throws Exception {
		// loop.txt spins inside a function called from a global loop; empty.txt has an empty loop
		// body and runs three times in a row.
		ScriptTestSupport.write(new File(folder.getRoot(), "loop.txt"),
				"int f(int n) {\n    while (true) { n = n + 1; }\n    return n;\n}\nint i = 0;\nwhile (true) { i = f(i); }\n");
		ScriptTestSupport.write(new File(folder.getRoot(), "empty.txt"), "while (true) { }\n");
		for (String script : new String[] { "loop.txt", "empty.txt", "empty.txt", "empty.txt" }) {
			final ScriptProcessor processor = new ScriptProcessor();
			processor.init();
			processor.load(script, folder.getRoot());
			processor.ready();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					processor.process(new String[0]);
				}
			});
			thread.start();
			// The script runs for 300 ms before exit is called from this thread; the runner thread
			// must then end within the 5 s join.
			Thread.sleep(300);
			processor.exit();
			thread.join(5000);
			assertFalse(script, thread.isAlive());
		}
	}
}
