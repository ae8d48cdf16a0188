/*
 * Drives ScriptProcessor as a host program would. processor() sets English and calls init; scripts
 * are then loaded, and runLoaded calls ready, then process with no arguments, and fails on any
 * error. Host functions are ExternalFunctionCallKernel objects whose argumentUnit and returnUnit
 * are set in an instance initializer; a GeneralProcessConnectionInterface answers a named command.
 * The tests cover batch loading with a shared import, an internal library with main arguments, a
 * host function called inside its own argument, and a direct FunctionCallUnit after an exception.
 */
package fenrolio.process;

import static fenrolio.process.ScriptTestSupport.path;
import static fenrolio.process.ScriptTestSupport.read;
import static fenrolio.process.ScriptTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fenrolio.process.connection.GeneralProcessConnectionInterface;
import fenrolio.process.kernel.ExternalFunctionCallKernel;
import fenrolio.process.unit.FunctionCallUnit;
import fenrolio.process.unit.IntegerUnit;
import fenrolio.process.unit.ProcessUnit;

/**
 * The public calls of ScriptProcessor that a host program makes.
 */
public class ScriptHostTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	ScriptProcessor processor() {
		ScriptProcessor.locale.setLocale("en");
		ScriptProcessor processor = new ScriptProcessor();
		processor.init();
		return processor;
	}

	void runLoaded(ScriptProcessor processor) {
		processor.ready();
		processor.process(new String[0]);
		assertFalse(processor.getErrorMessage(), processor.hasError());
	}

	@Test
	public void hostFunctionAndHostCommandAreCalledFromTheScript() throws Exception {
		// The space in the folder name stays in both paths: the script opens its output through
		// path(dir), and the processor loads the script by a URL built with toURI, which encodes
		// the space.
		File dir = folder.newFolder("my dir");
		write(new File(dir, "host.txt"), "int f = open(\"" + path(dir) + "/o.tsv\", WRITE_FILE);\n"
				+ "writeln(f, greet(\"Ann\"), twice(21));\nclose(f);\n");
		ScriptProcessor processor = processor();
		// twice takes one IntegerUnit and returns it doubled, so twice(21) in the script must come
		// back as 42.
		processor.addFunctionProcessKernel(new ExternalFunctionCallKernel() {
			{
				argumentUnit = new ProcessUnit[] { new IntegerUnit() };
				returnUnit = new IntegerUnit();
				setFunctionName("twice");
			}
			public void call() {
				returnUnit.setIntegerValue(argumentUnit[0].getIntegerValue() * 2);
			}
		});
		// Only the command greet is claimed. Its one result string becomes the call's value, so
		// greet("Ann") writes Hello Ann.
		processor.addProcessConnectionInterface(new GeneralProcessConnectionInterface() {
			public boolean isProcessable(String command) {
				return command.equals("greet");
			}
			public String[] process(String command, String[] arguments) {
				return new String[] { "Hello " + arguments[0] };
			}
		});
		processor.load(new File(dir, "host.txt").toURI().toURL());
		runLoaded(processor);
		assertEquals("Hello Ann\t42", read(new File(dir, "o.tsv")));
		// After dispose the engine is gone, and exit followed by another process call must still
		// return without throwing.
		processor.dispose();
		assertNull(processor.getProcessEngine());
		processor.exit();
		processor.process(new String[0]);
	}

	@Test
	public void batchLoadDecodesEachImportOnceAndSystemLibraryBesideTheProgramWins() throws Exception {
		File dir = folder.getRoot();
		// ANSWER is defined only in this System.txt beside the programs, so 84 in a.tsv shows the
		// file was read.
		write(new File(dir, "System.txt"), "const int WRITE_FILE = 1;\nconst int ANSWER = 42;\n");
		write(new File(dir, "lib.txt"), "int twice(int x) { return 2 * x; }\n");
		write(new File(dir, "a.txt"), "import lib;\nint f = open(\"" + path(dir) + "/a.tsv\", WRITE_FILE);\nwriteln(f, twice(ANSWER));\nclose(f);\n");
		write(new File(dir, "b.txt"), "import lib;\nint g = open(\"" + path(dir) + "/b.tsv\", WRITE_FILE);\nwriteln(g, twice(2));\nclose(g);\n");
		ScriptProcessor processor = processor();
		// Both programs import lib, yet afterwards the engine must hold exactly one twice kernel.
		processor.load(new String[] { "a.txt", "b.txt" }, dir, new String[] { "A", "B" });
		runLoaded(processor);
		assertEquals("84", read(new File(dir, "a.tsv")));
		assertEquals("4", read(new File(dir, "b.tsv")));
		assertEquals(1, processor.getProcessEngine().getAllFunctionCallKernel("twice").length);
	}

	@Test
	public void internalLibraryAndMainFunctionTakeTheirArguments() throws Exception {
		File dir = folder.getRoot();
		write(new File(dir, "tools.txt"), "string tag(string s) { return \"<\" + s + \">\"; }\n");
		write(new File(dir, "m.txt"), "void main(string args[]) {\n  int f = open(\"" + path(dir) + "/m.tsv\", WRITE_FILE);\n"
				+ "  writeln(f, tag(args[1]));\n  close(f);\n}\n");
		ScriptProcessor processor = processor();
		// tools is loaded as an internal library before m.txt. process passes x and y to main, so
		// args[1] is y and tag wraps it as <y>.
		processor.loadInternalLibrary("tools", dir);
		processor.load("m.txt", dir);
		// ready and process are called directly because runLoaded always passes an empty argument
		// array.
		processor.ready();
		processor.process(new String[] { "x", "y" });
		assertFalse(processor.getErrorMessage(), processor.hasError());
		assertEquals("<y>", read(new File(dir, "m.tsv")));
	}

	/**
	 * The inner add(2, 3) runs through the same kernel object and its one argumentUnit array, yet
	 * the outer call must still add 1 to 5 and give 6. The timeout fails the test if the nested
	 * call waits forever.
	 */
	@Test(timeout = 20000)
	public void aHostFunctionCalledInItsOwnArgumentKeepsTheOtherArguments() throws Exception {
		File dir = folder.getRoot();
		write(new File(dir, "nest.txt"), "int f = open(\"" + path(dir) + "/n.tsv\", WRITE_FILE);\n"
				+ "writeln(f, add(1, add(2, 3)));\nclose(f);\n");
		ScriptProcessor processor = processor();
		processor.addFunctionProcessKernel(new ExternalFunctionCallKernel() {
			{
				argumentUnit = new ProcessUnit[] { new IntegerUnit(), new IntegerUnit() };
				returnUnit = new IntegerUnit();
				setFunctionName("add");
			}
			public void call() {
				returnUnit.setIntegerValue(argumentUnit[0].getIntegerValue() + argumentUnit[1].getIntegerValue());
			}
		});
		processor.load("nest.txt", dir);
		runLoaded(processor);
		assertEquals("6", read(new File(dir, "n.tsv")));
	}

	/** A host function that throws leaves its call free, so the next call runs instead of waiting. */
	@Test(timeout = 20000)
	public void aHostFunctionThatThrowsCanBeCalledAgain() {
		ScriptProcessor processor = processor();
		// half throws on odd values; the call below is built directly on the engine, with no
		// script.
		ExternalFunctionCallKernel half = new ExternalFunctionCallKernel() {
			{
				argumentUnit = new ProcessUnit[] { new IntegerUnit() };
				returnUnit = new IntegerUnit();
				setFunctionName("half");
			}
			public void call() {
				long value = argumentUnit[0].getIntegerValue();
				if (value % 2 != 0) {
					throw new IllegalArgumentException("odd: " + value);
				}
				returnUnit.setIntegerValue(value / 2);
			}
		};
		processor.addFunctionProcessKernel(half);
		ProcessEngine engine = processor.getProcessEngine();
		IntegerUnit argument = new IntegerUnit(3, engine);
		FunctionCallUnit call = new FunctionCallUnit(new ProcessUnit[] { argument }, half, engine);
		// With 3 the kernel throws IllegalArgumentException, and process must report it as
		// ProcessRuntimeException.
		try {
			call.process();
			fail();
		} catch (ProcessRuntimeException expected) {
		}
		// Without an explicit process call, getIntegerValue must run the call again with 8 and
		// return 4.
		argument.setIntegerValue(8);
		assertEquals(4, call.getIntegerValue());
	}
}
