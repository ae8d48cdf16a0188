/*
 * Tests FileIOProcessDriver in two ways: through scripts run by ScriptTestSupport.run in a
 * temporary folder, and directly through open, close and its ioEngine table. The scripts open
 * "OUT/x.tsv", and the tests read x.tsv from the folder root. Rows are written tab-separated.
 * WRITE_FILE output is checked before close, and BUFFER_FILE output only after close.
 */
package fenrolio.process.driver;

import static fenrolio.process.ScriptTestSupport.read;
import static fenrolio.process.ScriptTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fenrolio.process.ScriptProcessor;

public class FileIOProcessDriverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An array argument is written as one row, by writeln and by write. */
    @Test
    public void arrayIsWrittenAsRow() throws Exception {
        // The three string elements and the two integers are written as rows through an opened
        // file id.
        ScriptProcessor sp = run(folder.getRoot(), "row.txt",
            "string row[3] ;\n"
            + "row[0] = \"x\" ; row[1] = \"y\" ; row[2] = \"z\" ;\n"
            + "int n[2] ; n[0] = 1 ; n[1] = 2 ;\n"
            + "int f = open( \"OUT/r.tsv\", WRITE_FILE ) ;\n"
            + "writeln( f, row ) ;\n"
            + "write( f, n ) ; writeln( f, \"end\" ) ;\n"
            + "close( f ) ;\n");
        assertFalse(sp.getErrorMessage(), sp.hasError());
        // writeln ends its row with a newline and write does not, so "end" follows "2" on the same
        // line.
        assertEquals("x\ty\tz\n1\t2end", read(new File(folder.getRoot(), "r.tsv")));
    }

    /** A written line is in the file at once; a buffered file is written at close. */
    @Test
    public void unbufferedLinesAreWrittenAtOnce() throws Exception {
        FileIOProcessDriver driver = new FileIOProcessDriver();
        File written = new File(folder.getRoot(), "w.tsv");
        File buffered = new File(folder.getRoot(), "b.tsv");
        // A WRITE_FILE handle must show its line in the file before close; a BUFFER_FILE handle
        // must not.
        int w = driver.open(written.getPath(), FileIOProcessDriver.WRITE_FILE);
        int b = driver.open(buffered.getPath(), FileIOProcessDriver.BUFFER_FILE);
        driver.ioEngine[w].writeln(new String[] { "1", "2" });
        driver.ioEngine[b].writeln(new String[] { "3" });
        assertEquals("1\t2", read(written));
        // Before close the buffered file may be missing or empty; either case passes.
        assertFalse(buffered.exists() && buffered.length() > 0);
        driver.close(b);
        assertEquals("3", read(buffered));
    }

    /** An unknown mode and a second array argument stop the script with their messages. */
    @Test
    public void scriptErrors() throws Exception {
        // Mode 9 is neither WRITE_FILE nor BUFFER_FILE, and the message must list those two names.
        ScriptProcessor sp = run(folder.getRoot(), "mode.txt", "int f = open( \"OUT/e.tsv\", 9 ) ;\n");
        assertTrue(sp.hasError());
        assertTrue(sp.getErrorMessage(), sp.getErrorMessage().contains("WRITE_FILE, BUFFER_FILE"));
        // writeln with two array arguments is an error whose message names writeln.
        sp = run(folder.getRoot(), "arrays.txt", "int a[2] ; int b[2] ;\n"
            + "int f = open( \"OUT/e.tsv\", WRITE_FILE ) ;\n"
            + "writeln( f, a, b ) ;\n");
        assertTrue(sp.hasError());
        assertTrue(sp.getErrorMessage(), sp.getErrorMessage().contains("writeln"));
    }

    /** IDs: the lowest free one is reused, the tables grow, unknown modes and closed IDs are refused. */
    @Test
    public void fileIds() throws Exception {
        FileIOProcessDriver driver = new FileIOProcessDriver();
        // Ids start at 0 and go up by one; twenty opens go past the first size of the tables.
        for (int i = 0; i < 20; i++) {
            assertEquals(i, driver.open(new File(folder.getRoot(), i + ".tsv").getPath(), FileIOProcessDriver.BUFFER_FILE));
        }
        assertTrue(driver.close(3));
        // A second close of the same id, or a close of an id never opened, returns false.
        assertFalse(driver.close(3));
        assertFalse(driver.close(99));
        // The lowest free id, 3, is given out again.
        assertEquals(3, driver.open(new File(folder.getRoot(), "again.tsv").getPath(), FileIOProcessDriver.WRITE_FILE));
        // Modes 0 and 5 are refused with -1.
        assertEquals(-1, driver.open(new File(folder.getRoot(), "bad.tsv").getPath(), 0));
        assertEquals(-1, driver.open(new File(folder.getRoot(), "bad.tsv").getPath(), 5));
    }
}
