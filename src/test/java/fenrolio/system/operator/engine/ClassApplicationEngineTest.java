package fenrolio.system.operator.engine;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fenrolio.system.kernel.process.SystemClassProcessTest;

public class ClassApplicationEngineTest {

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
        classEngine.execute(new String[] {out.getPath(), "x"});
        assertEquals("op:" + out + ",x", Files.readString(out.toPath()));

        File jarFile = SystemClassProcessTest.jar(classFile, "Hello", new File(folder.getRoot(), "hello.jar"));
        out = new File(folder.getRoot(), "jar.txt");
        CompressedApplicationEngine jarEngine = new CompressedApplicationEngine();
        jarEngine.loadClass(jarFile.getPath());
        jarEngine.execute(new String[] {out.getPath(), "y"});
        assertEquals("op:" + out + ",y", Files.readString(out.toPath()));
    }
}
