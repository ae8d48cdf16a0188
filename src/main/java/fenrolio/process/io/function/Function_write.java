/*
 * Implements the script function registered as ___writeln, which writes values to an open file as
 * one line. It takes the same two paths as the ___write function: with an ioEngine for the file
 * id, call flattens the arguments and passes them to writeln; otherwise compatible1G joins them
 * with tabs or commas by file mode. Only the line ending differs: the writers' line feed code is
 * not cleared, and buffer modes add driver.LFC after the last value.
 */
package fenrolio.process.io.function;

import fenrolio.process.ProcessSyntaxException;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.driver.FileIOProcessDriver;
import fenrolio.process.kernel.ExternalFunctionCallKernel;
import fenrolio.process.unit.BooleanUnit;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.process.unit.StringArrayUnit;

public class Function_write extends ExternalFunctionCallKernel {
	public FileIOProcessDriver driver;
	public Function_write(FileIOProcessDriver driver) {
		super();
		super.argumentUnit = new ProcessUnit[1];
		super.argumentUnit[0] = new StringArrayUnit();
		super.setFunctionName("___writeln");
		super.setVariadic(true);
		super.vardirect = true;
		super.returnUnit = new BooleanUnit();
		this.driver = driver;
	}
	@Override
	public boolean isProcessableArgument(ProcessUnit[] units) {
		// Argument shape is checked in call instead.
		return true;
	}
	@Override
	public void call() {
		int fileID = (int) argumentUnit[0].getIntegerValue(0);
		// A null ioEngine entry selects the compatible1G path, which takes all values from the
		// single array argument.
		if(driver.ioEngine[fileID] == null) {compatible1G();return;}
		// An array is allowed only at position 1; from position 2 on, any array aborts with
		// MULTIPLE_ARRAY_ARGUMENTS.
		if(argumentUnit.length >= 3) {
			for(int i = 2; i < argumentUnit.length; i++) {
				if(argumentUnit[i].isArrayType()) {
					String message = null;
					if(ScriptProcessor.locale.isJapanese()) {
						message = "write / writeln 関数の引数に、複数個の配列を使用する事はできません。この関数の第2引数以降には、任意個の非配列か、1個の配列のみが使用できます。";
					}else {
						message = "Cannot pass multiple arrays to \"write\" / \"writeln\" functions. For after the first argument of this function, multiple scalars or one array can be specified.";
					}
					new ProcessSyntaxException(driver.engine).throwRuntime(ProcessSyntaxException.MULTIPLE_ARRAY_ARGUMENTS, message);
				}
			}
		}
		// Counts output strings: an array contributes its capacity and a scalar one, so (id, 5,
		// "x") yields 2 and (id, array of capacity 4) yields 4.
		int count = 0;
		for(int i = 1; i < argumentUnit.length; i++) {
			if(argumentUnit[i].isArrayType()) {
				count += argumentUnit[i].getCapacity();
			}else {
				count += 1;
			}
		}
		String[] values = new String[count];
		int position = 0;
		for(int i = 1; i < argumentUnit.length; i++) {
			if(argumentUnit[i].isArrayType()) {
				for(int j = 0; j < argumentUnit[i].getCapacity(); j++) {
					values[position] = argumentUnit[i].getStringValue(j);
					position++;
				}
			}else {
				values[position] = argumentUnit[i].getStringValue();
				position += 1;
			}
		}
		// writeln is used here where the ___write function calls write.
		driver.ioEngine[fileID].writeln(values);
	}
	// writes the values after the file ID, separated by tab or comma depending on the file mode, as one line
	public void compatible1G() {
		 argumentUnit[0].index = 0;
		 argumentUnit[0].setIndexedValue();
		 int fileID = (int) argumentUnit[0].getIntegerValue();
		 // Capacity includes the file id, so [id, "a", "b"] gives limits 3 and writes a and b,
		 // while an id alone (limits 1) writes nothing.
		 int limits = argumentUnit[0].capacity;
		 String buf = "";
		 if(driver.mode[fileID] == FileIOProcessDriver.WRITE_FILE) {
				for(int i=1;i<limits-1;i++){
					argumentUnit[0].index = i;
					argumentUnit[0].setIndexedValue();
					buf += (argumentUnit[0].getStringValue() + "\t");
				}
				if(2 <= limits){
					argumentUnit[0].index = limits - 1;
					argumentUnit[0].setIndexedValue();
					buf += argumentUnit[0].getStringValue();
					// Unlike the ___write path, the writer's line feed code is not cleared before
					// this write.
					driver.writer[fileID].write(buf);
				}
				}else if(driver.mode[fileID] == FileIOProcessDriver.BUFFER_FILE){
				for(int i=1;i<limits-1;i++){
					argumentUnit[0].index = i;
					argumentUnit[0].setIndexedValue();
					driver.buffer[fileID].append(argumentUnit[0].getStringValue() + "\t");
				}
				if(2 <= limits){
					argumentUnit[0].index = limits - 1;
					argumentUnit[0].setIndexedValue();
					// driver.LFC closes the line in buffer modes, where the values go straight
					// into the buffer.
					driver.buffer[fileID].append(argumentUnit[0].getStringValue() + driver.LFC);
				}
			}else if(driver.mode[fileID] == FileIOProcessDriver.WRITE_CSV_FILE){
				for(int i=1;i<limits-1;i++){
					argumentUnit[0].index = i;
					argumentUnit[0].setIndexedValue();
					buf += (argumentUnit[0].getStringValue() + ",");
				}
				if(2 <= limits){
					argumentUnit[0].index = limits - 1;
					argumentUnit[0].setIndexedValue();
					buf += argumentUnit[0].getStringValue();
					// CSV writer path: values joined by commas, with the line feed code left as it
					// is.
					driver.writerCSV[fileID].write(buf);
				}
			}else if(driver.mode[fileID] == FileIOProcessDriver.BUFFER_CSV_FILE){
				for(int i=1;i<limits-1;i++){
					argumentUnit[0].index = i;
					argumentUnit[0].setIndexedValue();
					driver.buffer[fileID].append(argumentUnit[0].getStringValue() + ",");
				}
				if(2 <= limits){
					argumentUnit[0].index = limits - 1;
					argumentUnit[0].setIndexedValue();
					driver.buffer[fileID].append(argumentUnit[0].getStringValue() + driver.LFC);
				}
			}
	}


}
