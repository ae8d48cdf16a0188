/*
 * Compiles single statements into a ProcessCircuit over four named units, then checks the values
 * left after processing, the const-only analysis and the compile errors. setUp forces the English
 * locale and records whether Japanese was active, so tearDown can put it back. Every test shares
 * the one engine formatted in setUp. circuit registers x, c, b and s before createCircuit, so a
 * formula can name only those four; run processes the root unit and fails on any engine error.
 */
package fenrolio.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import fenrolio.process.unit.BooleanUnit;
import fenrolio.process.unit.IntegerUnit;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.process.unit.StringUnit;

/**
 * The rules of the expression compiler, on circuits built from statement text with a formatted engine.
 */
public class ProcessCircuitTest {

	/**
	 * One engine per test, formatted in setUp; every unit and circuit below is built on it.
	 */
	ProcessEngine engine;
	IntegerUnit x;
	IntegerUnit c;
	BooleanUnit b;
	StringUnit s;
	boolean japanese;

	@Before
	public void setUp() {
		// Recorded before switching, so tearDown restores Japanese only if it was active; the
		// error fragments asserted below are English.
		japanese = ScriptProcessor.locale.isJapanese();
		ScriptProcessor.locale.setLocale("en");
		engine = new ProcessEngine();
		engine.format();
		x = variable(new IntegerUnit(engine), "x");
		// c starts at 3 and is locked. The const-only checks rely on it, and the error cases
		// expect assigning or stepping it to fail.
		c = variable(new IntegerUnit(3, engine), "c");
		c.lockValue();
		b = variable(new BooleanUnit(engine), "b");
		s = variable(new StringUnit(engine), "s");
	}

	@After
	public void tearDown() {
		ScriptProcessor.locale.setLocale(japanese ? "ja" : "en");
	}

	<T extends ProcessUnit> T variable(T unit, String name) {
		unit.setName(name);
		return unit;
	}

	ProcessCircuit circuit(String formula) {
		ProcessCircuit circuit = new ProcessCircuit("", 1024, 0, 0, engine);
		circuit.addVariable(x);
		circuit.addVariable(c);
		circuit.addVariable(b);
		circuit.addVariable(s);
		circuit.createCircuit(formula);
		return circuit;
	}

	/**
	 * Processes the root unit once; the engine's message is passed to assertFalse so a failure
	 * shows its cause.
	 */
	void run(String formula) {
		circuit(formula).getRootProcessUnit().process();
		assertFalse(engine.getErrorMessage(), engine.hasError());
	}

	@Test
	public void precedenceAndAssociativity() {
		// 2 + 3 * 4 - 10 / 5 is 2 + 12 - 2 = 12, so * and / bind before + and -.
		run("x = 2 + 3 * 4 - 10 / 5");
		assertEquals(12, x.getIntegerValue());
		run("x = (2 + 3) * 4");
		assertEquals(20, x.getIntegerValue());
		// -2 ** 2 gives -4, so ** binds tighter than unary minus.
		run("x = -2 ** 2");
		assertEquals(-4, x.getIntegerValue());
		// 64 is (2 ** 3) ** 2, so a chain of ** groups from the left; grouping from the right
		// would give 512.
		run("x = 2 ** 3 ** 2");
		assertEquals(64, x.getIntegerValue());
		// 2 ** -1 is 0.5 before the multiply, and 0.5 * 8 = 4 lands in x.
		run("x = 2 ** -1 * 8");
		assertEquals(4, x.getIntegerValue());
		// + runs left to right: "a" + 1 makes "a1", then "a12", while in the next formula 1 + 2
		// adds to 3 before meeting "a".
		run("s = \"a\" + 1 + 2");
		assertEquals("a12", s.getStringValue());
		run("s = 1 + 2 + \"a\"");
		assertEquals("3a", s.getStringValue());
		// Assignment groups from the right: s takes "7", and x takes that string converted to 7.
		run("x = s = \"7\"");
		assertEquals(7, x.getIntegerValue());
	}

	@Test
	public void prefixAndPostfixSteps() {
		// Trace from 5: x++ yields 5 and leaves 6, ++x yields 7, x-- yields 7 and leaves 6, --x
		// yields 5.
		x.setIntegerValue(5);
		run("s = x++");
		assertEquals("5", s.getStringValue());
		run("s = ++x");
		assertEquals("7", s.getStringValue());
		run("s = x--");
		assertEquals("7", s.getStringValue());
		run("s = --x");
		assertEquals("5", s.getStringValue());
		assertEquals(5, x.getIntegerValue());
	}

	@Test
	public void greaterComparisonsSwapTheirOperands() {
		// Each expected value matches comparing neighbours pairwise. For example, 1 < 3 < 2 is
		// false because 3 < 2 fails, and 1 + 2 == c == 3 reads as 3 == 3 == 3.
		String[][] cases = {
			{ "b = 5 > 3", "true" }, { "b = 3 > 5", "false" }, { "b = 3 > 3", "false" },
			{ "b = 3 >= 3", "true" }, { "b = 2 >= 3", "false" },
			{ "b = 3 > 2 > 1", "true" }, { "b = 1 < 3 < 2", "false" }, { "b = 2 <= 2 <= 3", "true" },
			{ "b = c == 3", "true" }, { "b = 1 + 2 == c == 3", "true" },
		};
		for (int i = 0; i < cases.length; i++) {
			run(cases[i][0]);
			assertEquals(cases[i][0], Boolean.parseBoolean(cases[i][1]), b.getBooleanValue());
		}
	}

	@Test
	public void literals() {
		// 0x1F = 31, 0b101 = 5 and 0o17 = 15, which sum to 51.
		run("x = 0x1F + 0b101 + 0o17");
		assertEquals(51, x.getIntegerValue());
		// 1e3 + 2.5 * 2 = 1000 + 5 = 1005.
		run("x = 1e3 + 2.5 * 2");
		assertEquals(1005, x.getIntegerValue());
		// A 20-digit integer beyond long range plus a vf literal keeps every digit:
		// 99999999999999999999 + 1.25 = 100000000000000000000.25.
		run("s = 1.25vf + 99999999999999999999");
		assertEquals("100000000000000000000.25", s.getStringValue());
		run("s = \"t\\\"\\tq\"");
		assertEquals("t\"\tq", s.getStringValue());
		// The magnitude alone exceeds Long.MAX_VALUE by one, yet the negated literal must come out
		// as exactly Long.MIN_VALUE.
		run("x = -9223372036854775808");
		assertEquals(Long.MIN_VALUE, x.getIntegerValue());
	}

	@Test
	public void constOnlyAnalysis() {
		// x is assigned, so the whole circuit is not const-only, but its right side reads only the
		// locked c.
		ProcessCircuit circuit = circuit("x = c * 2 + 1");
		assertFalse(circuit.isConstOnly());
		assertTrue(circuit.isRightHandConstOnly());
		circuit = circuit("x = x + 1");
		assertFalse(circuit.isRightHandConstOnly());
		assertTrue(circuit("c + 1 == 4").isConstOnly());

		// the declared variable itself does not count, and a const declaration locks it
		IntegerUnit d = variable(new IntegerUnit(engine), "d");
		circuit = new ProcessCircuit("", 1024, 0, 0, engine);
		circuit.addVariable(c);
		circuit.addVariable(d, true);
		circuit.setConst(true);
		circuit.createCircuit("d = c * 2");
		assertTrue(circuit.isConstOnly());
		assertTrue(d.isConst());
	}

	/**
	 * Formats the engine before each formula, as setUp does before a test. Even after an error,
	 * the circuit must keep a root unit, and processing that root must not throw.
	 */
	void assertError(String formula, String expected) {
		engine.format();
		ProcessCircuit circuit = circuit(formula);
		assertTrue(formula, engine.hasError());
		assertTrue(engine.getErrorMessage(), engine.getErrorMessage().contains(expected));
		assertNotNull(circuit.getRootProcessUnit());
		circuit.getRootProcessUnit().process();
	}

	@Test
	public void errorsAreReported() {
		// x is set to 5 so the last check can show that none of the rejected circuits, although
		// processed, changed it.
		x.setIntegerValue(5);
		assertError("x = y + 1", "y");
		assertError("x = undefinedFunction(1)", "undefinedFunction");
		assertError("b = x != 1", "!=");
		assertError("b = x > 1 && x < 3", "&&");
		assertError("x = x % 2", "%");
		assertError("c = 4", "c");
		assertError("c++", "c");
		assertError("3 = x", "=");
		assertError("x[0] = 1", "x");
		// Each fragment names what the message must point to: the unknown name, the operator, the
		// locked c, a missing semicolon, or the unclosed text as written.
		assertError("x = 1SYSTEM_PROCESS_CAUTION_SEMICOLON_NOT_FOUND", "semicolon");
		assertError("x = 1 x = 2", "semicolon");
		assertError("x = (1 + 2", "(1 + 2");
		assertEquals(5, x.getIntegerValue());
	}
}
