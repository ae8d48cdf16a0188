/*
 * Tests SystemClassProcess on .class files and SystemCompressedClassProcess on .jar files by
 * compiling small classes at run time with the system Java compiler, running them, and reading the
 * files their mains write. The static helpers source, THROWER, compile, jar and closingDialogs are
 * public and are reused by PinsetOperatorApplicationTest. closingDialogs runs a task while a
 * background thread dismisses each option pane it shows and records its message, so error dialogs
 * cannot block a run.
 */
package fenrolio.system.kernel.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemClassProcessTest {

    /**
     * A fresh folder per test, deleted afterwards, so outputs of earlier runs cannot match.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A class whose entry points write "name:" and their arguments to the file named by the first one. */
    public static String source(String pkg, String name, boolean operatingCall) {
        // %s becomes "main" or "op"; a[0] is both the output file and the first joined argument,
        // so {"/t/out", "x", "y"} writes "main:/t/out,x,y", replacing any earlier content.
        String write = "java.nio.file.Files.writeString(java.nio.file.Path.of(a[0]), \"%s:\" + String.join(\",\", a));";
        // A null package writes no package line; OPERATINGCALL_MAIN is added only when
        // operatingCall is true.
        return (pkg == null ? "" : "package " + pkg + ";\n") + "public class " + name + " {\n"
            + "public static void main(String[] a) throws Exception {" + String.format(write, "main") + "}\n"
            + (operatingCall ? "public static void OPERATINGCALL_MAIN(String[] a) throws Exception {" + String.format(write, "op") + "}\n" : "")
            + "}\n";
    }

    /** A class whose main adds a line "ran" to the file named by its first argument, then throws. */
    public static final String THROWER = "public class Thrower {\n"
        + "public static void main(String[] a) throws Exception {"
        + "java.nio.file.Files.writeString(java.nio.file.Path.of(a[0]), \"ran\\n\", java.nio.file.StandardOpenOption.CREATE,"
        + " java.nio.file.StandardOpenOption.APPEND); throw new IllegalStateException(); }\n}\n";

    /** Calls the task, closing each option pane it shows (a closed input dialog gives null); returns their messages. */
    public static List<Object> closingDialogs(Callable<?> task) throws Exception {
        List<Object> messages = new ArrayList<>();
        // Identity set so each pane is handled once even if it is still showing at the next scan.
        Set<JOptionPane> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        AtomicBoolean done = new AtomicBoolean();
        Thread closer = new Thread(() -> {
            while (!done.get()) {
                for (Window w : Window.getWindows()) {
                    // An option pane dialog carries the pane as the first component of its content
                    // pane.
                    if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                        JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        if (seen.add(pane)) {
                            messages.add(pane.getMessage());
                            // Setting the value on the event thread closes the dialog;
                            // CLOSED_OPTION makes an input dialog return null.
                            SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.CLOSED_OPTION));
                        }
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        closer.start();
        try {
            task.call();
        } finally {
            done.set(true);
            closer.join();
        }
        return messages;
    }

    /** Compiles the source into dir/(package path)/name.class and returns that file. */
    public static File compile(File dir, String pkg, String name, String source) throws Exception {
        File java = new File(dir, name + ".java");
        Files.writeString(java.toPath(), source);
        // The compiler's result is not checked; a failed compile shows up later as a missing class
        // file.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), java.getPath());
        java.delete();
        // The returned path follows the package, e.g. pkg "pkg" and name "Tool" give
        // dir/pkg/Tool.class.
        return new File(dir, (pkg == null ? "" : pkg + "/") + name + ".class");
    }

    /** Packs one top-level class file into a jar whose manifest names it as the Main-Class. */
    public static File jar(File classFile, String name, File jar) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            // The entry sits at the jar root as name.class, so this packs only classes without a
            // package.
            out.putNextEntry(new JarEntry(name + ".class"));
            out.write(Files.readAllBytes(classFile.toPath()));
            out.closeEntry();
        }
        return jar;
    }

    /** The main of a .class file and of a .jar file runs with the arguments. */
    @Test
    public void classAndJarRunMain() throws Exception {
        File classFile = compile(folder.newFolder("classes"), null, "Hello", source(null, "Hello", false));
        File out = new File(folder.getRoot(), "class.txt");
        new SystemClassProcess().execute(classFile.getPath(), new String[] {out.getPath(), "x", "y"});
        // The class file run writes "main:" followed by its output path, x and y.
        assertEquals("main:" + out + ",x,y", Files.readString(out.toPath()));

        File jarFile = jar(classFile, "Hello", new File(folder.getRoot(), "hello.jar"));
        out = new File(folder.getRoot(), "jar.txt");
        new SystemCompressedClassProcess().execute(jarFile.getPath(), new String[] {out.getPath(), "z"});
        assertEquals("main:" + out + ",z", Files.readString(out.toPath()));
    }

    /** A class in a package is found by climbing to its root, and OPERATINGCALL_MAIN comes before main. */
    @Test
    public void packagedClassRunsOperatingCallMain() throws Exception {
        File classFile = compile(folder.newFolder("classes"), "pkg", "Tool", source("pkg", "Tool", true));
        File out = new File(folder.getRoot(), "tool.txt");
        new SystemClassProcess().execute(classFile.getPath(), new String[] {out.getPath()});
        // "op:" proves OPERATINGCALL_MAIN was called rather than main, and that the class inside
        // pkg was found and loaded.
        assertEquals("op:" + out, Files.readString(out.toPath()));
    }

    /** A main that throws runs once, in both modes, and its failure is shown once. */
    @Test
    public void throwingMainRunsOnce() throws Exception {
        File classFile = compile(folder.newFolder("classes"), null, "Thrower", THROWER);
        File jarFile = jar(classFile, "Thrower", new File(folder.getRoot(), "thrower.jar"));
        File out = new File(folder.getRoot(), "ran.txt");
        String[] args = {out.getPath()};
        List<Object> messages = closingDialogs(() -> {
            // Four runs in all: each of the two exit-escape settings with both the class and the
            // jar process.
            for (boolean exitEscape : new boolean[] {false, true}) {
                SystemClassProcess classProcess = new SystemClassProcess();
                classProcess.setExitEscape(exitEscape);
                classProcess.execute(classFile.getPath(), args);
                SystemCompressedClassProcess jarProcess = new SystemCompressedClassProcess();
                jarProcess.setExitEscape(exitEscape);
                jarProcess.execute(jarFile.getPath(), args);
            }
            return null;
        });
        // THROWER appends, so four lines show that every run called main exactly once.
        assertEquals("ran\nran\nran\nran\n", Files.readString(out.toPath()));
        // One dialog per failed run, all four with the same message.
        assertEquals(Collections.nCopies(4, "メソッド内部エラー/InvocationTargetException > OPERATINGCALL_MAIN(String[])"), messages);
    }

    /** A missing class, a bare missing name, a missing jar and a jar without Main-Class load nothing and run nothing. */
    @Test
    public void missingClassOrJarRunsNothing() throws Exception {
        SystemClassProcess classProcess = new SystemClassProcess();
        classProcess.execute(new File(folder.getRoot(), "Missing.class").getPath(), new String[0]);
        // A missing .class file leaves no core class, and loading a bare name that does not exist
        // returns null.
        assertNull(classProcess.getCoreClass());
        assertNull(classProcess.loadClass("Missing.class"));

        SystemCompressedClassProcess jarProcess = new SystemCompressedClassProcess();
        jarProcess.execute(new File(folder.getRoot(), "missing.jar").getPath(), new String[0]);
        assertNull(jarProcess.coreClass);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        File noMain = new File(folder.getRoot(), "nomain.jar");
        // A jar whose manifest has no Main-Class and no entries.
        new JarOutputStream(new FileOutputStream(noMain), manifest).close();
        jarProcess.execute(noMain.getPath(), new String[0]);
        assertNull(jarProcess.coreClass);
    }
}
