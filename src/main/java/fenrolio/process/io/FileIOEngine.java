package fenrolio.process.io;

import fenrolio.io.TSVVertexWriter;
import fenrolio.process.driver.FileIOProcessDriver;

/**
 * Writes the values of write / writeln to one open file of the FileIOProcessDriver: the values
 * are joined by the separator of the file's mode (a tab, or a comma for CSV) and go to the
 * file's writer, or to its buffer in a BUFFER mode.
 */
public class FileIOEngine {
	FileIOProcessDriver driver;
	/**
	 * An index into the driver's per-file arrays mode, buffer, writer and writerCSV; it must lie
	 * within their length when output runs.
	 */
	int id;

	public FileIOEngine(FileIOProcessDriver driver, int id) {
		this.driver = driver;
		this.id = id;
	}

	/**
	 * Writes the values as the end of a line; no values write an empty line end.
	 */
	public void writeln(String[] values) {
		output(values, true);
	}

	/**
	 * Writes the values without a line feed, so the next write continues the line.
	 */
	public void write(String[] values) {
		output(values, false);
	}

	void output(String[] values, boolean lineFeed) {
		// Writes through the same driver are serialized here, so one write's cleared line feed
		// code is restored before another writes.
		synchronized(driver) {
			int mode = driver.mode[id];
			// For example, values {"1","2"} give "1,2" in a CSV mode and "1", a tab, "2"
			// otherwise. An empty array gives "", and a null element prints as "null".
			String text = String.join(mode == FileIOProcessDriver.WRITE_CSV_FILE || mode == FileIOProcessDriver.BUFFER_CSV_FILE ? "," : "\t", values);
			if(mode == FileIOProcessDriver.BUFFER_FILE || mode == FileIOProcessDriver.BUFFER_CSV_FILE) {
				// In a BUFFER mode nothing goes to a writer here; close writes the buffered text
				// out.
				driver.buffer[id].append(lineFeed ? text + driver.LFC : text);
			}else {
				// Any mode that is neither BUFFER nor WRITE_FILE uses the CSV writer.
				TSVVertexWriter writer = (mode == FileIOProcessDriver.WRITE_FILE) ? driver.writer[id] : driver.writerCSV[id];
				// The writer ends each write with its line feed code, which write clears for this
				// one call.
				if(!lineFeed) {writer.setLineFeedCode("");}
				writer.write(text);
				// Set back on every call, so the writer's code always ends as driver.LFC.
				writer.setLineFeedCode(driver.LFC);
			}
		}
	}
}
