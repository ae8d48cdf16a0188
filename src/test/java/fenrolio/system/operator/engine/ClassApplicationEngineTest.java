/*
 * Tests that ClassApplicationEngine runs a compiled .class file and CompressedApplicationEngine
 * runs a jar, each through loadClass and then execute. Fixture classes are compiled into the
 * temporary folder by SystemClassProcessTest helpers. Each run gets an output file path as its
 * first argument, and the test reads back what the entry point wrote there. Runs that may open
 * dialogs go through closingDialogs, and the test checks the messages it collects.
 */
package fenrolio.system.operator.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fenrolio.system.PinsetOperatorKernel;
import fenrolio.system.kernel.process.SystemClassProcessTest;

public class ClassApplicationEngineTest {

    /**
     * Each test gets a fresh directory, so the repeated newFolder("classes") calls in different
     * tests do not collide.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Without a kernel, both engines run the entry point of a .class file and of a .jar file with the arguments. */
    @Test
    public void classAndJarRunMain() throws Exception {
        File classFile = SystemClassProcessTest.compile(folder.newFolder("classes"), null, "Hello",
            SystemClassProcessTest.source(null, "Hello", true));
        File out = new File(folder.getRoot(), "class.txt");
        ClassApplicationEngine classEngine = new ClassApplicationEngine();
        classEngine.loadClass(classFile.getPath());
        // The loaded class must be set by loadClass before execute can run it.
        classEngine.execute(new String[] {out.getPath(), "x"});
        // The entry point writes "op:" and then its arguments joined by commas, so {out, "x"}
        // gives "op:<out>,x".
        assertEquals("op:" + out + ",x", Files.readString(out.toPath()));

        // The same compiled class is packed into a jar so that both engines run identical code.
        File jarFile = SystemClassProcessTest.jar(classFile, "Hello", new File(folder.getRoot(), "hello.jar"));
        out = new File(folder.getRoot(), "jar.txt");
        CompressedApplicationEngine jarEngine = new CompressedApplicationEngine();
        jarEngine.loadClass(jarFile.getPath());
        jarEngine.execute(new String[] {out.getPath(), "y"});
        assertEquals("op:" + out + ",y", Files.readString(out.toPath()));
    }

    /** A throwing entry point runs once, without and with a kernel; exit permission ends off. */
    @Test
    public void throwingMainRunsOnce() throws Exception {
        File classFile = SystemClassProcessTest.compile(folder.newFolder("classes"), null, "Thrower", SystemClassProcessTest.THROWER);
        File jarFile = SystemClassProcessTest.jar(classFile, "Thrower", new File(folder.getRoot(), "thrower.jar"));
        File out = new File(folder.getRoot(), "ran.txt");
        String[] args = {out.getPath()};
        // The kernel is created outside the try so that the finally block can always dispose of
        // it, even when an assertion fails.
        PinsetOperatorKernel kernel = new PinsetOperatorKernel();
        try {
            List<Object> messages = SystemClassProcessTest.closingDialogs(() -> {
                // The null pass covers the kernel-less constructors, and the second pass repeats
                // all four runs under the shared kernel.
                for (PinsetOperatorKernel k : new PinsetOperatorKernel[] {null, kernel}) {
                    ClassApplicationEngine classEngine = new ClassApplicationEngine(k);
                    classEngine.loadClass(classFile.getPath());
                    classEngine.execute(args);
                    CompressedApplicationEngine jarEngine = new CompressedApplicationEngine(k);
                    jarEngine.loadClass(jarFile.getPath());
                    jarEngine.execute(args);
                }
                return null;
            });
            // Two passes times two engines gives four runs, and each appends one "ran" line, so a
            // retried entry point would show up as an extra line.
            assertEquals("ran\nran\nran\nran\n", Files.readString(out.toPath()));
            // One dialog message is expected per throwing run.
            assertEquals(4, messages.size());
            assertFalse(kernel.pinsetOperatorSecurityManager.getExitPermission());
        } finally {
            // Disposal runs on the Swing event thread, and invokeAndWait blocks until it finishes
            // before the test returns.
            SwingUtilities.invokeAndWait(() -> kernel.dispose());
        }
    }

    /** A cancelled argument dialog gives no arguments. */
    @Test
    public void cancelledArgumentsAreEmpty() throws Exception {
        // The lambda cannot assign local variables, so the results go into array slots.
        String[][] args = new String[2][];
        List<Object> messages = SystemClassProcessTest.closingDialogs(() -> {
            args[0] = new ClassApplicationEngine().requestArgs();
            args[1] = new CompressedApplicationEngine().requestArgs();
            return null;
        });
        assertEquals(0, args[0].length);
        assertEquals(0, args[1].length);
        // Each engine shows the same prompt once before its cancelled dialog yields an empty
        // array.
        assertEquals(Arrays.asList("引数/arguments:", "引数/arguments:"), messages);
    }

    /** A bare missing class name and a jar without Main-Class load nothing. */
    @Test
    public void missingClassOrMainClassLoadsNull() throws Exception {
        assertNull(new ClassApplicationEngine().loadClass("Missing.class"));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        File noMain = new File(folder.getRoot(), "nomain.jar");
        // Closing at once writes a jar whose manifest holds only a version, with no Main-Class.
        new JarOutputStream(new FileOutputStream(noMain), manifest).close();
        assertNull(new CompressedApplicationEngine().loadClass(noMain.getPath()));
    }
}
