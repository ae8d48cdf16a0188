/*
 * Checks that choosing entries in a SelectAreaMount list calls the script function
 * onSelectAreaClick with the mount's id and the chosen values. The script writes both to a file in
 * the temporary folder, and the test reads it back. The Swing work runs on the event thread, and
 * the frame is disposed there even if a step fails.
 */
package fenrolio.process.graphics.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fenrolio.process.ScriptProcessor;
import fenrolio.process.ScriptTestSupport;

public class SelectAreaMountTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Selecting two entries of a shown list runs the script's onSelectAreaClick with the mount id and both values. */
    @Test
    public void selectionCallsScriptHandler() throws Exception {
        // The handler writes the id as one row and the values array as one tab-separated row.
        ScriptProcessor sp = ScriptTestSupport.run(folder.getRoot(), "list.txt",
            "void onSelectAreaClick( int id, string values[] ) {\n"
            + "    int f = open( \"OUT/selected.tsv\", WRITE_FILE ) ; writeln( f, id ) ; writeln( f, values ) ; close( f ) ;\n"
            + "}\n");

        SelectAreaMount mount = new SelectAreaMount();
        // The id and engine link the mount to the script, and EVENT_ENABLED is set so selections
        // raise the event.
        mount.id = 5;
        mount.engine = sp.engine;
        mount.EVENT_ENABLED = true;
        JFrame frame = new JFrame();
        try {
            // Everything runs in one invokeAndWait, so the file is read only after the selection
            // has been handled on the event thread.
            SwingUtilities.invokeAndWait(() -> {
                mount.setList(new String[] {"apple", "banana", "cherry"});
                frame.setLayout(null);
                frame.add(mount.getComponent());
                mount.setBounds(0, 0, 200, 100);
                frame.setSize(240, 160);
                frame.setVisible(true);
                // Indices 0 and 2 choose apple and cherry.
                mount.box.setSelectedIndices(new int[] {0, 2});
            });
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
        assertFalse(sp.getErrorMessage(), sp.hasError());
        assertEquals("5\napple\tcherry", ScriptTestSupport.read(new File(folder.getRoot(), "selected.tsv")));
    }
}
