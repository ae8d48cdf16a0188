package fenrolio.system.kernel.process;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemClassProcessTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A class whose entry points write "name:" and their arguments to the file named by the first one. */
    public static String source(String pkg, String name, boolean operatingCall) {
        String write = "java.nio.file.Files.writeString(java.nio.file.Path.of(a[0]), \"%s:\" + String.join(\",\", a));";
        return (pkg == null ? "" : "package " + pkg + ";\n") + "public class " + name + " {\n"
            + "public static void main(String[] a) throws Exception {" + String.format(write, "main") + "}\n"
            + (operatingCall ? "public static void OPERATINGCALL_MAIN(String[] a) throws Exception {" + String.format(write, "op") + "}\n" : "")
            + "}\n";
    }

    /** Compiles the source into dir/(package path)/name.class and returns that file. */
    public static File compile(File dir, String pkg, String name, String source) throws Exception {
        File java = new File(dir, name + ".java");
        Files.writeString(java.toPath(), source);
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), java.getPath());
        java.delete();
        return new File(dir, (pkg == null ? "" : pkg + "/") + name + ".class");
    }

    /** Packs one top-level class file into a jar whose manifest names it as the Main-Class. */
    public static File jar(File classFile, String name, File jar) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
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
        assertEquals("op:" + out, Files.readString(out.toPath()));
    }
}
