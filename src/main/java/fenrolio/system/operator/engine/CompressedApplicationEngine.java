/*
 * Loads the class named by Main-Class in a jar's manifest and runs its static
 * OPERATINGCALL_MAIN(String[]), or main(String[]) if that is absent, with arguments typed into a
 * dialog. loadClass stores the class in coreClass, which execute reads, so loading must succeed
 * before execute is called. With a kernel set, execute delegates to execute_savemode, which turns
 * on the kernel security manager's exit permission only for the call and resets it in a finally
 * block. Most lookup and invocation failures are reported by dialogs rather than thrown.
 */
package fenrolio.system.operator.engine;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

import fenrolio.system.PinsetOperatorDirectClassLoader;
import fenrolio.system.PinsetOperatorKernel;

public class CompressedApplicationEngine {
    /**
     * Set by loadClass; it is null when the file is missing, the manifest lacks Main-Class, or the
     * class is not found.
     */
    public Class<?> coreClass;
    /**
     * When non-null, execute goes through execute_savemode and its exit-permission handling.
     */
    public PinsetOperatorKernel kernel;

    public CompressedApplicationEngine() {

    }

    public CompressedApplicationEngine(PinsetOperatorKernel kernel) {
        //=========================
        // 可能なら指定しておく
        //=========================
        this.kernel = kernel;
    }

    public void setKernel(PinsetOperatorKernel kernel) {
        this.kernel = kernel;
    }

    public String[] requestArgs() {
        String[] args;
        String inputArgs = JOptionPane.showInputDialog(null, "引数/arguments:", "");

        // A cancelled dialog (null), "" or a single space yields an empty array; other input is
        // split on single spaces.
        if ((inputArgs != null && !(inputArgs.equals("") || inputArgs.equals(" ")))) {
            args = inputArgs.split(" ");
        } else {
            args = new String[0];
        }

        return args;
    }

    /**
     * Both branches share the same entry-method lookup, so changes to it belong in both places.
     */
    public void execute(String[] args) {
        if (kernel != null) {
            //=========================================================================
            // カーネル指定時は終了権限を管理して実行する
            //=========================================================================
            execute_savemode(args);
        } else {
            Method method = null;
            try {

                //=========================
                // カーネル未指定の場合
                //=========================
                try {
                    // getMethod sees only public methods; OPERATINGCALL_MAIN is preferred over
                    // main when both exist.
                    method = this.coreClass.getMethod("OPERATINGCALL_MAIN", new Class[]{String[].class});
                } catch (java.lang.NoSuchMethodException ex) {

                    //=========================
                    // 互換用
                    //=========================
                    try {
                        method = this.coreClass.getMethod("main", String[].class);
                    } catch (java.lang.NoSuchMethodException e) {
                        JOptionPane.showMessageDialog(null, "メソッドコールエラー/NoSuchMethodException > main(String[])", "!", JOptionPane.INFORMATION_MESSAGE);
                    }
                }

                if (method != null) {

                    try {
                        // Wrapping in Object[] makes invoke pass the array as the one String[]
                        // parameter; the null receiver expects a static method.
                        method.invoke(null, new Object[]{args});
                    } catch (java.lang.reflect.InvocationTargetException ex) {
                        // A throwing target is not run again; the dialog reports it.
                        JOptionPane.showMessageDialog(null, "メソッド内部エラー/InvocationTargetException > OPERATINGCALL_MAIN(String[])", "!", JOptionPane.INFORMATION_MESSAGE);
                    } catch (java.lang.IllegalArgumentException ex) {
                        JOptionPane.showMessageDialog(null, "引数エラー/IllegalArgumentException > OPERATINGCALL_MAIN(String[])", "!", JOptionPane.INFORMATION_MESSAGE);
                    }

                }

            } catch (java.lang.IllegalAccessException ex) {
            }
        }
    }

    public void execute_savemode(String[] args) {
        Method method = null;

        try {
            try {
                method = coreClass.getMethod("OPERATINGCALL_MAIN", new Class[]{String[].class});
            } catch (NoSuchMethodException ex) {

                //=========================
                // 互換用
                //=========================
                try {
                    method = coreClass.getMethod("main", new Class[]{String[].class});
                } catch (java.lang.NoSuchMethodException e) {
                    JOptionPane.showMessageDialog(null, "メソッドコールエラー/NoSuchMethodException > main(String[])", "!", JOptionPane.INFORMATION_MESSAGE);
                }

            }

            if (method != null) {

                try {
                    // Permission is on only while the target runs; the finally block clears it
                    // whether invoke returns or throws.
                    kernel.pinsetOperatorSecurityManager.setExitPermission(true);
                    method.invoke(null, new Object[]{args});
                    kernel.pinsetOperatorSecurityManager.setExitPermission(false);
                } catch (java.lang.reflect.InvocationTargetException ex) {
                    JOptionPane.showMessageDialog(null, "メソッド内部エラー/InvocationTargetException > OPERATINGCALL_MAIN(String[])", "!", JOptionPane.INFORMATION_MESSAGE);
                } catch (java.lang.IllegalArgumentException ex) {
                    JOptionPane.showMessageDialog(null, "引数エラー/IllegalArgumentException > OPERATINGCALL_MAIN(String[])", "!", JOptionPane.INFORMATION_MESSAGE);
                } finally {
                    // 失敗時も終了権限を戻す
                    kernel.pinsetOperatorSecurityManager.setExitPermission(false);
                }

            }

        } catch (java.lang.IllegalAccessException ex) {
        }
    }

    /**
     * Example: an existing "app.jar" whose manifest says Main-Class: com.x.App loads com.x.App
     * through a loader rooted at that jar. Returns null for a missing file, an IOException while
     * opening the jar, no Main-Class, or an unknown class name.
     */
    public Class loadClass(String jarFilePath) throws MalformedURLException {
        try {
            // Cleared first so any failed load returns null instead of a stale class.
            this.coreClass = null;

            File classapp = new File(jarFilePath);

            //====================================
            // .jarファイル上の指定の場合
            //====================================
            if (classapp.exists()) {
                Path path = null;
                try {
                    path = FileSystems.getDefault().getPath(classapp.getPath());
                    String filesPath = path.toRealPath().toString();
                    classapp = new File(filesPath);
                } catch (IOException ex) {
                }
                URL[] loadClassURLs = new URL[]{classapp.toURI().toURL()};
                PinsetOperatorDirectClassLoader loader = new PinsetOperatorDirectClassLoader(loadClassURLs);

                // The JarFile is opened only to read the manifest; the classes themselves come
                // through loader, whose single URL is the jar.
                java.util.jar.JarFile jf = new JarFile(classapp);
                // A jar with no manifest, or a manifest with no Main-Class, returns null.
                java.util.jar.Manifest manifest = jf.getManifest();
                String coreClassStr = manifest == null ? null : manifest.getMainAttributes().getValue("Main-Class");
                if (coreClassStr == null) {
                    return null;
                }
                try {
                    coreClass = loader.loadClass(coreClassStr);
                    return coreClass;
                } catch (ClassNotFoundException ex) {
                    return null;
                }
            }

        } catch (IOException ex) {
        }

        // Reached when the path does not exist or opening the jar threw IOException.
        return null;
    }
}
