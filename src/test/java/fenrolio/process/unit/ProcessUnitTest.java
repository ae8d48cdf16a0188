package fenrolio.process.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import fenrolio.process.ProcessEngine;

public class ProcessUnitTest {

	/** A type lock keeps the value writable and refuses a change of type. */
	@Test
	public void lockingTheTypeLeavesTheValueWritable() {
		ProcessEngine engine = new ProcessEngine();
		engine.format();
		ProcessUnit unit = new ProcessUnit();
		unit.setProcessEngine(engine);
		unit.inputUnit = new ProcessUnit[] {new DecimalUnit(1.5, engine)};
		unit.setValueType(ProcessUnit.INTEGER_TYPE);
		unit.lockType();
		assertFalse(unit.isConst());
		unit.setValueType();
		assertEquals(ProcessUnit.INTEGER_TYPE, unit.getValueType());
		assertTrue(engine.hasError());
	}
}
