/*
 * Connects the script's open(path, mode) call to the file I/O driver: the path and mode go to
 * driver.open, whose returned ID becomes the function's integer result, and a negative ID is
 * reported as runtime error 27 with a message in the processor's locale.
 */
package fenrolio.process.io.function;

import fenrolio.process.ProcessSyntaxException;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.driver.FileIOProcessDriver;
import fenrolio.process.kernel.ExternalFunctionCallKernel;
import fenrolio.process.unit.IntegerUnit;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.process.unit.StringUnit;

/**
 * Handles the script's open function: open(path, mode) opens the file in one of the driver's four
 * modes and returns its file ID.
 */
public class Function_open extends ExternalFunctionCallKernel {
	public FileIOProcessDriver driver;
	public Function_open(FileIOProcessDriver driver) {
		super();
		super.argumentUnit = new ProcessUnit[2];
		super.argumentUnit[0] = new StringUnit();
		super.argumentUnit[1] = new IntegerUnit();
		super.setFunctionName("open");
		super.vardirect = true;
		super.returnUnit = new IntegerUnit();
		this.driver = driver;
	}
	@Override
	public boolean isProcessableArgument(ProcessUnit[] units) {
		// Only the count and the non-array shape of the two arguments are checked here; whether
		// the mode value is accepted is left to driver.open.
		return units.length == 2 && !units[0].isArrayType() && !units[1].isArrayType();
	}
	@Override
	public void call() {
		String path = argumentUnit[0].getStringValue();
		int id = driver.open(path, (int) argumentUnit[1].getIntegerValue());
		// Every negative ID is reported as a wrong mode, with the path in the message.
		if(id < 0) {
			String message = null;
			if(ScriptProcessor.locale.isJapanese()) {
				message = "open 関数のモードには、WRITE_FILE, BUFFER_FILE, WRITE_CSV_FILE, BUFFER_CSV_FILE のいずれかを指定してください（" + path + "）。";
			}else {
				message = "The mode of the \"open\" function must be WRITE_FILE, BUFFER_FILE, WRITE_CSV_FILE or BUFFER_CSV_FILE (" + path + ").";
			}
			new ProcessSyntaxException(driver.engine).throwRuntime(27, message);
		}
		returnUnit.setIntegerValue(id);
	}
}
