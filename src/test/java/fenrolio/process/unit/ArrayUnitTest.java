/*
 * Checks array units against a fresh ProcessEngine. Elements are stored row-major, and the index
 * field chooses which element the scalar getters read. Each typed array stores values through
 * SubstitutionUnit. An assignment reshapes a freed array, writes can go through a ReferenceUnit,
 * and a copy evaluates a host command first. Errors are checked through the engine's hasError and
 * getErrorMessage.
 */
package fenrolio.process.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;

import org.junit.Before;
import org.junit.Test;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.connection.GeneralProcessConnectionInterface;

public class ArrayUnitTest {

	ProcessEngine engine;

	@Before
	public void setUp() {
		// Each test gets its own engine, and format is called before any unit uses it.
		engine = new ProcessEngine();
		engine.format();
	}

	/**
	 * Fills elements with 1 to capacity in storage order; for {2, 3} that is 1 to 6.
	 */
	IntegerArrayUnit array(int[] length) {
		IntegerArrayUnit array = new IntegerArrayUnit(engine);
		array.setName("a");
		array.setLength(length);
		for (int i = 0; i < array.getCapacity(); i++) {
			array.setIntegerValue(i, i + 1);
		}
		return array;
	}

	@Test
	public void elementsAreStoredRowMajorAndReadThroughTheIndex() {
		IntegerArrayUnit a = new IntegerArrayUnit(engine);
		a.setLength(new int[] {2, 3});
		// Capacity is the product of the lengths: 2 * 3 = 6.
		assertEquals(6, a.getCapacity());
		// Index {1, 2} maps to 1 * 3 + 2 = 5, and setIntegerValue then writes element 5.
		a.setIndex(new int[] {1, 2});
		a.setIntegerValue(7);
		a.index = 5;
		// setIndexedValue loads element 5 into the unit's scalar value; element 4 was never
		// written and reads 0.
		a.setIndexedValue();
		assertEquals(7, a.getIntegerValue());
		a.index = 4;
		a.setIndexedValue();
		assertEquals(0, a.getIntegerValue());
		// a reader that only moves the index, as FunctionCallUnit does with its return unit
		a.index = 5;
		assertEquals("7", a.getStringValue());
		try {
			// Index 6 equals the capacity and must throw.
			a.index = 6;
			a.setIndexedValue();
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		try {
			// The second coordinate 3 is not below its length 3, so it throws even though 0 * 3 +
			// 3 would lie inside the storage.
			a.setIndex(new int[] {0, 3});
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void arrayLengthsAreNumberedFromOne() {
		IntegerArrayUnit a = array(new int[] {2, 3});
		// Dimensions are numbered from 1; asking for dimension 0 gives 0 and flags an engine
		// error.
		assertEquals(2, a.getArrayLength(1));
		assertEquals(3, a.getArrayLength(2));
		assertEquals(0, a.getArrayLength(0));
		assertTrue(engine.hasError());
	}

	/** Each array class stores through the setter of its own type, which SubstitutionUnit calls. */
	@Test
	public void everyArrayTypeStoresWhatItsOwnSetterWrites() {
		// Each row pairs an array unit with a scalar of the matching type, given in the order
		// target, source.
		ProcessUnit[][] arrayAndValue = {
			{new IntegerArrayUnit(engine), new IntegerUnit(-4, engine)},
			{new DecimalArrayUnit(engine), new DecimalUnit(2.5, engine)},
			{new BigIntegerArrayUnit(engine), new BigIntegerUnit(new BigInteger("123456789012345678901234567890"), engine)},
			{new BigDecimalArrayUnit(engine), new BigDecimalUnit("1.25", engine)},
			{new StringArrayUnit(engine), new StringUnit("s", engine)},
			{new BooleanArrayUnit(engine), new BooleanUnit(true, engine)}};
		for (int i = 0; i < arrayAndValue.length; i++) {
			ProcessUnit array = arrayAndValue[i][0];
			array.setLength(new int[] {3});
			new SubstitutionUnit(arrayAndValue[i], engine).process();
			// Comparing string forms lets one assert cover all six types; element 2 is the last of
			// three.
			assertEquals(arrayAndValue[i][1].getStringValue(), array.getStringValue(2));
		}
		assertFalse(engine.hasError());
	}

	/** An assignment reshapes the target; a freed array (as a scope frees it) allocates again. */
	@Test
	public void assignmentAdoptsTheSourceLengthAndAFreedArrayAllocatesAgain() {
		IntegerArrayUnit target = array(new int[] {2});
		IntegerArrayUnit source = array(new int[] {4});
		// The target holds 2 elements and the source 4; after the assignment the target's element
		// 3 is 4.
		new SubstitutionUnit(new ProcessUnit[] {target, source}, engine).process();
		assertEquals(4, target.getIntegerValue(3));
		// free leaves no storage and capacity 0, and the next assignment must allocate again.
		target.free();
		assertTrue(target.isArrayNull());
		assertEquals(0, target.getCapacity());
		new SubstitutionUnit(new ProcessUnit[] {target, source}, engine).process();
		assertFalse(target.isArrayNull());
		assertEquals(4, target.getIntegerValue(3));
		assertFalse(engine.hasError());
	}

	@Test
	public void anIndexedWriteThroughAReferenceLandsOnThatElement() {
		IntegerArrayUnit a = array(new int[] {3});
		ReferenceUnit reference = new ReferenceUnit(a, engine);
		// The indexed write through the reference changes a[2] only, so a[0] keeps its 1.
		reference.setIntegerValue(2, 9);
		assertEquals(9, a.getIntegerValue(2));
		assertEquals(1, a.getIntegerValue(0));
	}

	/** A copy evaluates an array source first: here a host command, whose result has one element. */
	@Test
	public void aCopyEvaluatesItsArraySourceFirst() {
		// The command has one string argument, and the interface answers "greet" with "Hello "
		// plus that argument, one element.
		ProcessConnectionUnit command = new ProcessConnectionUnit(new ProcessUnit[] {new StringUnit("Ann", engine)}, engine);
		command.setConnectionCommand("greet");
		command.setProcessConnectionInterface(new GeneralProcessConnectionInterface() {
			public boolean isProcessable(String name) {
				return name.equals("greet");
			}
			public String[] process(String name, String[] argument) {
				return new String[] {"Hello " + argument[0]};
			}
		});
		StringUnit greeting = new StringUnit(engine);
		// The command result is evaluated before the copy into the plain string unit.
		new SubstitutionUnit(new ProcessUnit[] {greeting, command}, engine).process();
		assertEquals("Hello Ann", greeting.getStringValue());
	}

	/** A shape mismatch is reported with its own text. */
	@Test
	public void aDimensionMismatchIsReportedWithItsText() {
		// A 1-dimensional target and a 2-dimensional source; the expected message prefix depends
		// on the locale.
		new SubstitutionUnit(new ProcessUnit[] {array(new int[] {2}), array(new int[] {2, 2})}, engine).process();
		String message = engine.getErrorMessage();
		assertTrue(message, message.startsWith(ScriptProcessor.locale.isJapanese() ? "1次元" : "Cannot assign (=) 2-dimensional"));
	}
}
