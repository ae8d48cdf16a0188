package fenrolio.process.io.function;

import fenrolio.process.driver.FileIOProcessDriver;
import fenrolio.process.kernel.ExternalFunctionCallKernel;
import fenrolio.process.unit.BooleanUnit;
import fenrolio.process.unit.IntegerUnit;
import fenrolio.process.unit.ProcessUnit;

/**
 * Handles the script's close function: close(id) closes the file, writing out a buffered file's
 * text, and returns false if the ID was not open.
 */
public class Function_close extends ExternalFunctionCallKernel {
	public FileIOProcessDriver driver;
	public Function_close(FileIOProcessDriver driver) {
		super();
		super.argumentUnit = new ProcessUnit[1];
		super.argumentUnit[0] = new IntegerUnit();
		super.setFunctionName("close");
		// The caller's argument unit is used directly rather than copied.
		super.vardirect = true;
		super.returnUnit = new BooleanUnit();
		this.driver = driver;
	}
	@Override
	public boolean isProcessableArgument(ProcessUnit[] units) {
		// Exactly one scalar argument; an array is refused before call runs.
		return units.length == 1 && !units[0].isArrayType();
	}
	@Override
	public void call() {
		// The integer value is narrowed to int, so only its low 32 bits reach the driver.
		returnUnit.setBooleanValue(driver.close((int) argumentUnit[0].getIntegerValue()));
	}
}
