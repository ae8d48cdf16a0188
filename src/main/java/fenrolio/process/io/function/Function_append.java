/*
 * Implements the script function registered as ___write, which writes values to an open file
 * without ending the line. call takes the file id from the first argument and, when the driver has
 * an ioEngine for that file, flattens the remaining arguments into one string array for its write
 * method. Otherwise compatible1G reads the id and the values from the single array argument and
 * writes them through the driver's writer, CSV writer or buffer, according to the file's mode.
 */
package fenrolio.process.io.function;

import fenrolio.process.ProcessSyntaxException;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.driver.FileIOProcessDriver;
import fenrolio.process.kernel.ExternalFunctionCallKernel;
import fenrolio.process.unit.BooleanUnit;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.process.unit.StringArrayUnit;

public class Function_append extends ExternalFunctionCallKernel {
	public FileIOProcessDriver driver;
	public Function_append(FileIOProcessDriver driver) {
		super();
		super.argumentUnit = new ProcessUnit[1];
		super.argumentUnit[0] = new StringArrayUnit();
		super.setFunctionName("___write");
		super.setVariadic(true);
		super.vardirect = true;
		super.returnUnit = new BooleanUnit();
		this.driver = driver;
	}
	@Override
	public boolean isProcessableArgument(ProcessUnit[] units) {
		// Accepts any argument list; call checks the shape itself.
		return true;
	}
	@Override
	public void call() {
		// Element 0 of the first argument is the file id, and it indexes driver.ioEngine directly.
		int fileID = (int) argumentUnit[0].getIntegerValue(0);
		if(driver.ioEngine[fileID] == null) {compatible1G();return;}
		// Only position 1 may hold an array: with three or more arguments, any array from position
		// 2 on raises MULTIPLE_ARRAY_ARGUMENTS.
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
		// Sizes the output: each array adds its capacity and each scalar adds one, e.g. (id, "a",
		// "b") gives 2 and (id, array of capacity 3) gives 3.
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
		driver.ioEngine[fileID].write(values);
	}
	/**
	 * Line feed code put back on the writers after each write in compatible1G.
	 */
	public String lineFeedCode= System.getProperty("line.separator");
	// writes the values after the file ID, separated by tab or comma depending on the file mode, without a line feed
	public void compatible1G() {
		 argumentUnit[0].index = 0;
		 argumentUnit[0].setIndexedValue();
		 int fileID = (int) argumentUnit[0].getIntegerValue();
		 // limits counts the file id too, so the values are elements 1 to limits-1; with limits
		 // below 2 nothing is written.
		 int limits = argumentUnit[0].capacity;
		 String buf = "";
		 if(driver.mode[fileID] == FileIOProcessDriver.WRITE_FILE) {
				// Each element before the last gets a trailing tab, e.g. [id, "a", "b", "c"]
				// builds a, tab, b, tab, c.
				for(int i=1;i<limits-1;i++){
					argumentUnit[0].index = i;
					argumentUnit[0].setIndexedValue();
					buf += (argumentUnit[0].getStringValue() + "\t");
				}
				if(2 <= limits){
					argumentUnit[0].index = limits - 1;
					argumentUnit[0].setIndexedValue();
					buf += argumentUnit[0].getStringValue();
					// Clearing the writer's line feed code keeps this write on the current line;
					// afterwards it is set to lineFeedCode, not to whatever value it held before.
					driver.writer[fileID].setLineFeedCode("");
					driver.writer[fileID].write(buf);
					driver.writer[fileID].setLineFeedCode(lineFeedCode);
				}
				}else if(driver.mode[fileID] == FileIOProcessDriver.BUFFER_FILE){
				// Buffer modes append each value straight to the file's buffer, with no line
				// ending after the last one.
				for(int i=1;i<limits-1;i++){
					argumentUnit[0].index = i;
					argumentUnit[0].setIndexedValue();
					driver.buffer[fileID].append(argumentUnit[0].getStringValue() + "\t");
				}
				if(2 <= limits){
					argumentUnit[0].index = limits - 1;
					argumentUnit[0].setIndexedValue();
					driver.buffer[fileID].append(argumentUnit[0].getStringValue());
				}
			}else if(driver.mode[fileID] == FileIOProcessDriver.WRITE_CSV_FILE){
				// CSV modes use the same layout with commas instead of tabs; a mode matching none
				// of the four branches writes nothing.
				for(int i=1;i<limits-1;i++){
					argumentUnit[0].index = i;
					argumentUnit[0].setIndexedValue();
					buf += (argumentUnit[0].getStringValue() + ",");
				}
				if(2 <= limits){
					argumentUnit[0].index = limits - 1;
					argumentUnit[0].setIndexedValue();
					buf += argumentUnit[0].getStringValue();
					driver.writerCSV[fileID].setLineFeedCode("");
					driver.writerCSV[fileID].write(buf);
					driver.writerCSV[fileID].setLineFeedCode(lineFeedCode);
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
					driver.buffer[fileID].append(argumentUnit[0].getStringValue());
				}
			}
	}
}
