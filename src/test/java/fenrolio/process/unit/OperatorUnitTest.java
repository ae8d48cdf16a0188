package fenrolio.process.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import fenrolio.process.ProcessEngine;

public class OperatorUnitTest {

	ProcessEngine engine;

	@Before
	public void setUp() {
		engine = new ProcessEngine();
		engine.format();
	}

	ProcessUnit[] pair(ProcessUnit left, ProcessUnit right) {
		return new ProcessUnit[] {left, right};
	}

	/**
	 * Element i holds i * factor: a holds 0, 10, ..., 50 and b holds 0, 1, ..., 5.
	 */
	IntegerArrayUnit array(int[] length, long factor) {
		IntegerArrayUnit array = new IntegerArrayUnit(engine);
		array.setLength(length);
		for (int i = 0; i < array.getCapacity(); i++) {
			array.setIntegerValue(i, i * factor);
		}
		return array;
	}

	/** The comparison units take their input type from their operands when they are built. */
	@Test
	public void comparisonsTakeTheirInputTypeFromTheOperands() {
		assertTrue(new EqualUnit(pair(new IntegerUnit(3, engine), new IntegerUnit(3, engine)), engine).getBooleanValue());
		// 3 and 3.5 are compared as decimals, so they differ; an integer comparison would drop the
		// .5.
		assertFalse(new EqualUnit(pair(new IntegerUnit(3, engine), new DecimalUnit(3.5, engine)), engine).getBooleanValue());
		assertTrue(new EqualUnit(pair(new StringUnit("a", engine), new StringUnit("a", engine)), engine).getBooleanValue());
		// 2 < 2.5 holds only because 2.5 is not cut to an integer.
		assertTrue(new LessThanUnit(pair(new IntegerUnit(2, engine), new DecimalUnit(2.5, engine)), engine).getBooleanValue());
		assertFalse(new LessThanUnit(pair(new IntegerUnit(3, engine), new IntegerUnit(3, engine)), engine).getBooleanValue());
		assertTrue(new LessEqualUnit(pair(new IntegerUnit(3, engine), new IntegerUnit(3, engine)), engine).getBooleanValue());
		assertFalse(engine.hasError());
	}

	/** Every operator unit walks a 2x3 operand as its six elements (the product of the lengths). */
	@Test
	public void arrayOperatorsCoverEveryElementOfATwoDimensionalOperand() {
		IntegerArrayUnit a = array(new int[] {2, 3}, 10);
		IntegerArrayUnit b = array(new int[] {2, 3}, 1);
		ProcessUnit[] operator = {
			new EqualUnit(pair(a, b), engine), new LessThanUnit(pair(b, a), engine),
			new LessEqualUnit(pair(b, a), engine), new MinusUnit(a, engine),
			new SIMDMultiplicationUnit(pair(a, b), engine), new SIMDPowerUnit(pair(a, b), engine),
			new SIMDSubtractionUnit(pair(a, b), engine), new SIMDDivisionUnit(pair(a, b), engine)};
		for (int i = 0; i < operator.length; i++) {
			operator[i].operateArray();
			// 2 * 3 = 6 elements for every unit, the unary MinusUnit included.
			assertEquals(operator[i].getClass().getSimpleName(), 6, operator[i].getCapacity());
		}
		// Subtraction at index 5: 50 - 5 = 45.
		operator[6].index = 5;
		operator[6].setIndexedValue();
		assertEquals(45, operator[6].getIntegerValue());
		// b[0] <= a[0] is 0 <= 0; the boolean is read at the index without setIndexedValue.
		operator[2].index = 0;
		assertTrue(operator[2].getBooleanValue());
	}

	/** A division by an integer zero is reported, on the scalar path as on the array path. */
	@Test
	public void integerDivisionByZeroIsReported() {
		// 7 / 0 is reported and the result is 0 rather than an exception.
		SIMDDivisionUnit quotient = new SIMDDivisionUnit(pair(new IntegerUnit(7, engine), new IntegerUnit(0, engine)), engine);
		quotient.process();
		assertTrue(engine.getErrorMessage(), engine.hasError());
		assertEquals(0, quotient.integerValue);
	}

	/** A negative varfloat constant keeps its type suffix in a formula, so reading it back gives a varfloat. */
	@Test
	public void aNegativeVarfloatConstantKeepsItsSuffixInAFormula() {
		BigDecimalUnit constant = new BigDecimalUnit("-1.5", engine);
		constant.setConst(true);
		// The parentheses keep the minus with the constant, and "vf" marks the type.
		assertEquals("(-1.5vf)", constant.getFormula());
	}

	/** A postfix decrement of a type it cannot step reports a decrement. */
	@Test
	public void postfixDecrementOfAStringReportsADecrement() {
		new SISDPostDecrementUnit(new StringUnit("s", engine), engine).process();
		assertTrue(engine.getErrorMessage().contains("decrement"));
	}
}
