package fenrolio.process.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

import fenrolio.process.ProcessEngine;

public class ProcessUnitTest {

	ProcessEngine engine() {
		ProcessEngine engine = new ProcessEngine();
		engine.format();
		return engine;
	}

	/** A type lock keeps the value writable and refuses a change of type. */
	@Test
	public void lockingTheTypeLeavesTheValueWritable() {
		ProcessEngine engine = new ProcessEngine();
		engine.format();
		ProcessUnit unit = new ProcessUnit();
		unit.setProcessEngine(engine);
		// The input is a decimal, so deriving the type from it would give a decimal.
		unit.inputUnit = new ProcessUnit[] {new DecimalUnit(1.5, engine)};
		unit.setValueType(ProcessUnit.INTEGER_TYPE);
		unit.lockType();
		assertFalse(unit.isConst());
		// After the lock, the derived type is refused with an error and INTEGER_TYPE stays.
		unit.setValueType();
		assertEquals(ProcessUnit.INTEGER_TYPE, unit.getValueType());
		assertTrue(engine.hasError());
	}

	/** A unit has an error only once one is reported on it. */
	@Test
	public void aUnitHasAnErrorOnlyAfterOneIsReported() {
		IntegerUnit unit = new IntegerUnit(1, engine());
		assertFalse(unit.hasError());
		// A scalar has no dimension 1, so asking for its length reports an error on the unit.
		unit.getArrayLength(1);
		assertTrue(unit.hasError());
	}

	/** float and varint meet as varfloat, so 1.5 is not 1. */
	@Test
	public void aFloatAndAVarintCompareAsVarfloat() {
		ProcessEngine engine = engine();
		EqualUnit equal = new EqualUnit(new ProcessUnit[] {new DecimalUnit(1.5, engine), new BigIntegerUnit(BigInteger.ONE, engine)}, engine);
		assertFalse(equal.getBooleanValue());
		assertEquals(ProcessUnit.BIGDECIMAL_TYPE, equal.getInputType());
	}

	/** NaN has no varcomplex value: it is reported, as the varfloat getter reports it. */
	@Test
	public void aNaNReadAsVarcomplexIsReported() {
		ProcessEngine engine = engine();
		// The value read is not used; only the report is checked.
		new DecimalUnit(Double.NaN, engine).getBigComplexValue();
		assertTrue(engine.getErrorMessage(), engine.getErrorMessage().contains("NaN"));
	}
}
