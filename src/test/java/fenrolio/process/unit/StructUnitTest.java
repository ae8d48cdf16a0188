/*
 * Checks StructUnit and StructArrayUnit with a Point struct of an int, a float[2] and a string.
 * setUp makes a with x = 3 and m[1] = 2.5, and b with default members. Structs are compared member
 * by member and against NullProcessUnit. The helpers wrap EqualUnit and SubstitutionUnit, so each
 * check goes through the same units a script uses.
 */
package fenrolio.process.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.ProcessRuntimeException;
import fenrolio.process.object.ProcessStruct;

public class StructUnitTest {

	ProcessEngine engine;
	ProcessStruct point;
	StructUnit a;
	StructUnit b;

	@Before
	public void setUp() {
		engine = new ProcessEngine();
		engine.format();
		// Each member is given as a declaration string, and initialize must run before
		// getMemberVariable is indexed.
		point = new ProcessStruct("Point", new String[] {"int x", "float m[2]", "string s"}, new ProcessProgram("test", engine));
		a = new StructUnit(point, engine);
		a.initialize();
		a.getMemberVariable()[0].setIntegerValue(3);
		a.getMemberVariable()[1].setDecimalValue(1, 2.5);
		b = new StructUnit(point, engine);
		b.initialize();
	}

	boolean equal(ProcessUnit left, ProcessUnit right) {
		// Builds a fresh EqualUnit each time, so every call compares the current members.
		return new EqualUnit(new ProcessUnit[] {left, right}, engine).getBooleanValue();
	}

	void assign(ProcessUnit target, ProcessUnit source) {
		new SubstitutionUnit(new ProcessUnit[] {target, source}, engine).process();
	}

	@Test
	public void structsCompareByMembersAndWithNull() {
		assertFalse(equal(a, b));
		// After assigning a to b, all members match.
		assign(b, a);
		assertTrue(equal(a, b));
		b.getMemberVariable()[1].setDecimalValue(0, 1.0);
		// Changing b's m[0] makes them differ, so b did not share a's m array after the copy.
		assertFalse(equal(a, b));
		NullProcessUnit nullValue = new NullProcessUnit(engine);
		assertFalse(equal(a, nullValue));
		// Assigning null leaves b with no member array, and such a struct equals null but not a.
		assign(b, nullValue);
		assertNull(b.getMemberVariable());
		assertTrue(equal(b, nullValue));
		assertFalse(equal(a, b));
		// A null struct takes members again when a struct is assigned.
		assign(b, a);
		assertTrue(equal(b, a));
	}

	@Test
	public void structArrayElementsAreIndexedAssignedAndCompared() {
		StructArrayUnit array = new StructArrayUnit(point, engine);
		array.setName("p");
		array.setLength(new int[] {2});
		// Accesses element 1 of a two-element struct array, through an index unit.
		ArrayAccessUnit second = new ArrayAccessUnit(engine);
		second.setIndexUnit(new ProcessUnit[] {new IntegerUnit(1, engine)});
		second.setArrayUnit(array);
		assertFalse(equal(second, a));
		assign(second, a);
		assertTrue(equal(second, a));
		assertEquals(3, array.getStructValue(1).getMemberVariable()[0].getIntegerValue());
		// Freeing through the access empties element 1 only; element 0 keeps its members.
		second.free();
		assertTrue(equal(second, new NullProcessUnit(engine)));
		assertFalse(array.getStructValue(0).getMemberVariable() == null);
		ArrayAccessUnit third = new ArrayAccessUnit(engine);
		// Index 2 is past the end of a length-2 array, and the message names "[2]".
		third.setIndexUnit(new ProcessUnit[] {new IntegerUnit(2, engine)});
		third.setArrayUnit(array);
		third.getMemberVariable();
		assertTrue(engine.getErrorMessage().contains("[2]"));
	}

	/** A struct that is no struct unit (here through a reference) gets the message, not a cast error. */
	@Test
	public void aStructAssignedToAStructArrayIsReportedWithItsType() {
		StructArrayUnit array = new StructArrayUnit(point, engine);
		array.setLength(new int[] {2});
		try {
			// A reference to a struct is not itself a StructUnit, so the assignment throws
			// ProcessRuntimeException and the message starts with the struct name.
			assign(array, new ReferenceUnit(a, engine));
			fail();
		} catch (ProcessRuntimeException expected) {
		}
		assertTrue(engine.getErrorMessage().startsWith("Point : "));
	}

	/** An indexed read through a reference leaves the element the reference writes to. */
	@Test
	public void anIndexedStructReadThroughAReferenceKeepsItsElement() {
		StructArrayUnit array = new StructArrayUnit(point, engine);
		array.setLength(new int[] {2});
		ReferenceUnit reference = new ReferenceUnit(array, engine);
		// Reading element 1 gives the very object stored there, and the read does not move the
		// reference's write target: setStructValue still fills element 0.
		assertSame(array.array[1], reference.getStructValue(1));
		reference.setStructValue(a);
		assertEquals(3, array.getStructValue(0).getMemberVariable()[0].getIntegerValue());
	}

	@Test
	public void aStructTypeNameGivesTheStructType() {
		// The struct is registered through a program added to the engine before stringToValueType
		// resolves "Point".
		ProcessProgram program = new ProcessProgram("types", engine);
		program.addStruct(point);
		engine.addProgram(program);
		assertEquals(ProcessUnit.STRUCT_TYPE, a.stringToValueType("Point", false));
	}
}
