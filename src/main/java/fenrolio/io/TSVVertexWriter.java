package fenrolio.io;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes a text file line by line, replacing what the file held. Write errors are dropped, so
 * callers need no try block; a file that cannot be opened is simply not written.
 */
public class TSVVertexWriter {
	private BufferedWriter writer;
	private String lineFeedCode = System.getProperty("line.separator");

	public TSVVertexWriter(String path) {
		try {
			// FileWriter replaces the file's content; if it cannot be opened, writer stays null
			// and every later write and close does nothing.
			writer = new BufferedWriter(new FileWriter(path));
		} catch(IOException e) {
		}
	}

	/**
	 * Sets the text written after each line; "" writes none.
	 */
	public void setLineFeedCode(String code) {
		lineFeedCode = code;
	}

	/**
	 * Writes one line and its line feed code, at once, so the file holds it even if close is never
	 * reached.
	 */
	public void write(String line) {
		try {
			// Writes on a file that failed to open are skipped without a message.
			if(writer != null) {
				writer.write(line);
				writer.write(lineFeedCode);
				writer.flush();
			}
		} catch(IOException e) {
		}
	}

	public void close() {
		try {
			if(writer != null) {
				writer.close();
			}
		} catch(IOException e) {
		}
	}
}
