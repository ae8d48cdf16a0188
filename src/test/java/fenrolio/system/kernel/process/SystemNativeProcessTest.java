/*
 * Tests SystemNativeProcess on host commands: captured standard output and error, the exit value
 * and listener callbacks, delivery of the same events to a script's handlers through
 * ScriptTestSupport, and input queued before the process starts. Each test calls start and then
 * waitFor before it asserts, so all output has arrived by then.
 */
package fenrolio.system.kernel.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fenrolio.process.ScriptProcessor;
import fenrolio.process.ScriptTestSupport;

public class SystemNativeProcessTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Two output lines, one error line and exit value 3; each process gets a clone so the shared
     * array is never handed over.
     */
    private static final String[] COMMAND = {"sh", "-c", "echo out; echo more; echo err 1>&2; exit 3"};

    /** A host command's output, error output and exit value come back; the end is reported once. */
    @Test
    public void outputErrorAndExitValue() {
        AtomicInteger ends = new AtomicInteger();
        AtomicInteger outputs = new AtomicInteger();
        SystemNativeProcess process = new SystemNativeProcess(COMMAND.clone());
        process.addSystemNativeProcessListener(new SystemNativeProcessListener() {
            public void systemNativeProcessTerminated(SystemNativeProcessEvent e) { ends.incrementAndGet(); }
            public void systemNativeProcessStandardError(SystemNativeProcessEvent e) { }
            public void systemNativeProcessStandardOutput(SystemNativeProcessEvent e) { outputs.incrementAndGet(); }
        });
        process.start();
        process.waitFor();
        String nl = System.getProperty("line.separator");
        assertEquals("out" + nl + "more" + nl, process.getOutput());
        assertEquals("err" + nl, process.getError());
        assertEquals(3, process.getExitValue());
        // The output listener fires once per line, twice here, and the end is reported exactly
        // once.
        assertEquals(2, outputs.get());
        assertEquals(1, ends.get());
        process.dispose();
    }

    /** With a script's engine and an id set, the script's three handlers get the id and the text. */
    @Test
    public void scriptHandlers() throws Exception {
        // Each output line goes to its own file named after its text, so "out" and "more" land in
        // out-out.tsv and out-more.tsv; "OUT/" resolves to the folder root, as the reads below
        // show.
        ScriptProcessor sp = ScriptTestSupport.run(folder.getRoot(), "handlers.txt",
            "void onProcessOutput( int id, string text ) {\n"
            + "    int f = open( \"OUT/out-\" + text + \".tsv\", WRITE_FILE ) ; writeln( f, id, text ) ; close( f ) ;\n"
            + "}\n"
            + "void onProcessError( int id, string text ) {\n"
            + "    int f = open( \"OUT/err.tsv\", WRITE_FILE ) ; writeln( f, id, text ) ; close( f ) ;\n"
            + "}\n"
            + "void onProcessEnd( int id ) {\n"
            + "    int f = open( \"OUT/end.tsv\", WRITE_FILE ) ; writeln( f, id ) ; close( f ) ;\n"
            + "}\n");
        SystemNativeProcess process = new SystemNativeProcess(COMMAND.clone());
        // The script's engine and id are set directly before start; the handlers receive that id.
        process.engine = sp.engine;
        process.id = 7;
        process.start();
        process.waitFor();
        // The script must have run without error, or the file checks below would mean nothing.
        assertFalse(sp.getErrorMessage(), sp.hasError());
        // writeln separates id and text with a tab, e.g. "7\tout".
        assertEquals("7\tout", ScriptTestSupport.read(new File(folder.getRoot(), "out-out.tsv")));
        assertEquals("7\tmore", ScriptTestSupport.read(new File(folder.getRoot(), "out-more.tsv")));
        assertEquals("7\terr", ScriptTestSupport.read(new File(folder.getRoot(), "err.tsv")));
        assertEquals("7", ScriptTestSupport.read(new File(folder.getRoot(), "end.tsv")));
    }

    /** Input given before start is sent once the process runs. */
    @Test
    public void inputBeforeStart() {
        // head -n 1 prints only the first input line, so the output shows the queued input reached
        // the process.
        SystemNativeProcess process = new SystemNativeProcess(new String[] {"head", "-n", "1"});
        process.standardInput("first\n");
        process.start();
        process.waitFor();
        assertEquals("first" + System.getProperty("line.separator"), process.getOutput());
    }
}
