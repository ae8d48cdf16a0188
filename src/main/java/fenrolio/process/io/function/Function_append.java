package fenrolio.process.io.function;

import fenrolio.process.ProcessSyntaxException;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.driver.FileIOProcessDriver;
import fenrolio.process.kernel.ExternalFunctionCallKernel;
import fenrolio.process.unit.BooleanUnit;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.process.unit.StringArrayUnit;

/**
 * Handles the script's write function: it writes without a line feed. The first argument is the
 * file ID and the remaining arguments are the values.
 */
public class Function_append extends ExternalFunctionCallKernel {
	public FileIOProcessDriver driver;
	public Function_append(FileIOProcessDriver docd) {
		super();
		super.argumentUnit = new ProcessUnit[1];
		super.argumentUnit[0] = new StringArrayUnit();
		super.setFunctionName("___write");
		super.setVariadic(true);
		super.vardirect = true;
		super.returnUnit = new BooleanUnit();
		driver = docd;
	}
	@Override
	public boolean isProcessableArgument(ProcessUnit[] units) {
		return true;
	}
	@Override
	public void call() {
		int fileID = (int) argumentUnit[0].getIntegerValue(0);
		// Files with no I/O engine fall back to the older driver path.
		if(driver.ioEngine[fileID] == null) {compatible1G();return;}
		// Only the second argument may be an array; an array at any later position raises runtime
		// error 26.
		if(argumentUnit.length >= 3) {
			for(int ii = 2; ii < argumentUnit.length; ii++) {
				if(argumentUnit[ii].isArrayType()) {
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
		// First pass counts the output slots, each array adding its capacity and each scalar one,
		// so the second pass can fill an exactly sized array. Example: arguments (id, "a", "b")
		// give 2.
		int ll = 0;
		for(int ii = 1; ii < argumentUnit.length; ii++) {
			if(argumentUnit[ii].isArrayType()) {
				ll += argumentUnit[ii].getCapacity();
			}else {
				ll += 1;
			}
		}
		String[] api = new String[ll];
		int cc = 0;
		for(int ii = 1; ii < argumentUnit.length; ii++) {
			if(argumentUnit[ii].isArrayType()) {
				for(int jj = 0; jj < argumentUnit[ii].getCapacity(); jj++) {
					api[cc] = argumentUnit[ii].getStringValue(jj);
					cc++;
				}
			}else {
				api[cc] = argumentUnit[ii].getStringValue();
				cc += 1;
			}
		}
		driver.ioEngine[fileID].write(api);
	}
	public String lineFeedCode= System.getProperty("line.separator");
	// writes the values after the file ID, separated by tab or comma depending on the file mode, without a line feed
	public void compatible1G() {
		 // In this path the ID and the values are read from one array unit; index 0 holds the ID
		 // and indices 1 to capacity-1 hold the values.
		 argumentUnit[0].index = 0;
		 argumentUnit[0].setIndexedValue();
		 int nn = (int) argumentUnit[0].getIntegerValue();
		 int limits = argumentUnit[0].capacity;
		 String buf = "";
		 if(driver.mode[nn] == FileIOProcessDriver.WRITE_FILE) {
				// Every value except the last is followed by a separator, and the last has none.
				// Example: capacity 4 with values a, b, c gives "a\tb\tc".
				for(int ii=1;ii<limits-1;ii++){
					argumentUnit[0].index = ii;
					argumentUnit[0].setIndexedValue();
					buf += (argumentUnit[0].getStringValue() + "\t");
				}
				// With only the ID present, nothing is written.
				if(2 <= limits){
					argumentUnit[0].index = limits - 1;
					argumentUnit[0].setIndexedValue();
					buf += argumentUnit[0].getStringValue();
					// The line feed is cleared so this write stays on the current line, then
					// restored for later writes through the same writer.
					driver.writer[nn].setLineFeedCode("");
					driver.writer[nn].write(buf);
					driver.writer[nn].setLineFeedCode(lineFeedCode);
				}
				}else if(driver.mode[nn] == FileIOProcessDriver.BUFFER_FILE){
				for(int ii=1;ii<limits-1;ii++){
					argumentUnit[0].index = ii;
					argumentUnit[0].setIndexedValue();
					driver.buffer[nn].append(argumentUnit[0].getStringValue() + "\t");
				}
				if(2 <= limits){
					argumentUnit[0].index = limits - 1;
					argumentUnit[0].setIndexedValue();
					driver.buffer[nn].append(argumentUnit[0].getStringValue());
				}
			}else if(driver.mode[nn] == FileIOProcessDriver.WRITE_CSV_FILE){
				for(int ii=1;ii<limits-1;ii++){
					argumentUnit[0].index = ii;
					argumentUnit[0].setIndexedValue();
					buf += (argumentUnit[0].getStringValue() + ",");
				}
				if(2 <= limits){
					argumentUnit[0].index = limits - 1;
					argumentUnit[0].setIndexedValue();
					buf += argumentUnit[0].getStringValue();
					driver.writerCSV[nn].setLineFeedCode("");
					driver.writerCSV[nn].write(buf);
					driver.writerCSV[nn].setLineFeedCode(lineFeedCode);
				}
			}else if(driver.mode[nn] == FileIOProcessDriver.BUFFER_CSV_FILE){
				for(int ii=1;ii<limits-1;ii++){
					argumentUnit[0].index = ii;
					argumentUnit[0].setIndexedValue();
					driver.buffer[nn].append(argumentUnit[0].getStringValue() + ",");
				}
				if(2 <= limits){
					argumentUnit[0].index = limits - 1;
					argumentUnit[0].setIndexedValue();
					driver.buffer[nn].append(argumentUnit[0].getStringValue());
				}
			}
	}
}
