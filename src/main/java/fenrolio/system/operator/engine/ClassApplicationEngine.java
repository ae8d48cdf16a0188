/*
 * Loads a class from a loose .class file or from a path inside a class directory tree. It then
 * runs the class's static OPERATINGCALL_MAIN(String[]), or main(String[]) if that is absent, with
 * arguments typed into a dialog. loadClass stores the result in coreClass, which execute and
 * execute_savemode read, so a successful load must come first. When the plain file name does not
 * load, tryToLoadCore and roopTryToLoadCore call each other, climbing one directory at a time and
 * adding each directory name as a package segment until a class loads or the root is passed. With
 * a kernel set, the kernel's security manager grants exit permission only around the call.
 */
package fenrolio.system.operator.engine;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import fenrolio.system.PinsetOperatorDirectClassLoader;
import fenrolio.system.PinsetOperatorKernel;

public class ClassApplicationEngine {
    /**
     * Set by loadClass, tryToLoadCore and roopTryToLoadCore, and null when every attempt failed;
     * execute and execute_savemode dereference it directly.
     */
    public Class<?> coreClass;
    /**
     * When non-null, execute routes through execute_savemode, which toggles exit permission on
     * this kernel's security manager.
     */
    public PinsetOperatorKernel kernel;

    public Class getCoreClass() {
        return coreClass;
    }

    public ClassApplicationEngine() {

    }

    public ClassApplicationEngine(PinsetOperatorKernel kernel) {
        //=========================
        // 可能なら指定しておく
        //=========================
        this.kernel = kernel;
    }

    public void setKernel(PinsetOperatorKernel kernel) {
        this.kernel = kernel;
    }

    public String[] requestArgs () {
        String[] args;
        String inputArgs = JOptionPane.showInputDialog(null, "引数/arguments:", "");

        // A cancelled dialog (null), "" or a single space yields an empty array; other input is
        // split on single spaces, so "a  b" gives an empty middle element.
        if ((inputArgs != null && !(inputArgs.equals("") || inputArgs.equals(" ")))) {
            args= inputArgs.split(" ");
        } else {
            args = new String[0];
        }

        return args;
    }

    /**
     * Both branches resolve the entry method the same way, so a change to the lookup has to be
     * made in both this method and execute_savemode.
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
                    // getMethod only finds public methods, inherited ones included, so
                    // OPERATINGCALL_MAIN wins whenever both entry points exist.
                    method = this.coreClass.getMethod("OPERATINGCALL_MAIN", String[].class);
                } catch (java.lang.NoSuchMethodException ex) {

                    //=========================
                    // 互換用
                    //=========================
                    try {
                        method = this.coreClass.getMethod("main", String[].class);
                    } catch (java.lang.NoSuchMethodException e) {
                        // After this dialog the method stays null, so nothing is invoked.
                        JOptionPane.showMessageDialog(null, "メソッドコールエラー/NoSuchMethodException > main(String[])", "!", JOptionPane.INFORMATION_MESSAGE);
                    }
                }

                if (method != null) {

                    try {
                        // The array is wrapped in Object[] so that invoke passes it as the single
                        // String[] parameter instead of spreading its elements as separate
                        // arguments. The null receiver means the target is expected to be static.
                        method.invoke(null, new Object[]{args});
                    } catch (java.lang.reflect.InvocationTargetException ex) {
                        // A target that throws is not invoked again; the dialog reports it.
                        JOptionPane.showMessageDialog(null, "メソッド内部エラー/InvocationTargetException > OPERATINGCALL_MAIN(String[])", "!", JOptionPane.INFORMATION_MESSAGE);
                    } catch (java.lang.IllegalArgumentException ex) {
                        JOptionPane.showMessageDialog(null, "引数エラー/IllegalArgumentException > OPERATINGCALL_MAIN(String[])", "!", JOptionPane.INFORMATION_MESSAGE);
                    }

                }

            } catch (java.lang.IllegalAccessException ex) {
            }
        }
    }

    /**
     * Uses the same lookup as execute, but keeps the kernel's exit permission on only while the
     * target runs. An IllegalAccessException is swallowed with no dialog.
     */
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
                    method = coreClass.getMethod("main", String[].class);
                } catch (java.lang.NoSuchMethodException e) {
                    JOptionPane.showMessageDialog(null, "メソッドコールエラー/NoSuchMethodException > main(String[])", "!", JOptionPane.INFORMATION_MESSAGE);
                }

            }

            if (method != null) {

                try {
                    // This is granted just before invoke. The finally block turns it off again
                    // whether invoke returns or throws, including unchecked exceptions not caught
                    // here.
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
     * Example: for an existing "/apps/Foo.class" the loader root is /apps, and it tries
     * "Foo.class" and then "Foo". If neither loads, tryToLoadCore starts climbing. Returns
     * coreClass, which is null if every attempt failed.
     */
    public Class loadClass(String classFilePath) throws MalformedURLException {
        // Cleared first so a failed load returns null rather than the class from an earlier load.
        this.coreClass = null;

        File classapp = new File(classFilePath);
        File loadParent = classapp.getAbsoluteFile().getParentFile();
        String className = classapp.getName();

        //====================================
        // .classファイル上の指定の場合
        //====================================
        if (classapp.exists()) {
            String newclassName = "UNKNOWN";
            Path path = null;
            try {
                path = FileSystems.getDefault().getPath(classapp.getPath());
                // toRealPath resolves symlinks and relative parts; on IOException the unresolved
                // absolute parent from above is kept.
                String filesPath = path.toRealPath().toString();
                classapp = new File(filesPath);
                loadParent = new File(classapp.getParent());
            } catch (IOException ex) {
            }
            URL[] loadClassURLs = new URL[]{loadParent.toURI().toURL()};
            PinsetOperatorDirectClassLoader loader = new PinsetOperatorDirectClassLoader(loadClassURLs);

            try {
                coreClass = loader.loadClass(className);
            } catch (ClassNotFoundException ex) {
                try {
                    // replaceAll removes every ".class" occurrence, so "Foo.class" becomes "Foo".
                    newclassName = className.replaceAll("\\.class", "");
                    coreClass = loader.loadClass(newclassName);
                } catch (ClassNotFoundException e) {
                    tryToLoadCore(loadParent, newclassName);
                } catch (NoClassDefFoundError e) {
                    tryToLoadCore(loadParent, newclassName);
                }
            }

            //=======================================
            // クラスが直接指定されてない場合の処理
            //=======================================
        } else {
            // A path that is not an existing file is treated as a class name under its parent
            // directory, so "/apps/com/x/Foo" tries "Foo" with root /apps/com/x.
            tryToLoadCore(loadParent, className);
        }

        return this.coreClass;
    }

    /**
     * Tries className under the real path of loadParent, then the same name with ".class"
     * stripped. A ClassNotFoundException or NoClassDefFoundError hands the directory and name to
     * roopTryToLoadCore to climb one level.
     */
    public void tryToLoadCore(File loadParent, String className) throws MalformedURLException{
        //.classディレクトリ指定の場合
        Path path = null;
        File loadParentCandidate = loadParent;

        try {
            path = FileSystems.getDefault().getPath(loadParent.getPath());
            String filesPath = path.toRealPath().toString();
            loadParentCandidate = new File(filesPath);
        } catch (IOException ex) {
        }

        URL[] loadClassURLs = new URL[]{loadParentCandidate.toURI().toURL()};
        PinsetOperatorDirectClassLoader loader = new PinsetOperatorDirectClassLoader(loadClassURLs);

        try {
            coreClass = loader.loadClass(className);
        } catch (ClassNotFoundException ex) {
            String newclassName = className.replaceAll("\\.class", "");
            try {
                coreClass = loader.loadClass(newclassName);
            } catch (ClassNotFoundException e) {
                roopTryToLoadCore(loadParentCandidate, newclassName);
            } catch (NoClassDefFoundError e) {
                roopTryToLoadCore(loadParentCandidate, newclassName);
            }
        } catch (NoClassDefFoundError ex) {
            roopTryToLoadCore(loadParentCandidate, className);
        }
    }

    /**
     * Moves one directory up and prepends that directory's own name as a package segment. With
     * /apps/com/x and "Foo" it calls tryToLoadCore(/apps/com, "x.Foo"), and if that fails, then
     * (/apps, "com.x.Foo").
     */
    public void roopTryToLoadCore(File classapp, String className) throws MalformedURLException{
        String fileName = classapp.getName();
        File parent = null;

        Path path = null;

        try {
            // Past the filesystem root getParent returns null and new File(null) throws
            // NullPointerException. The catch below then ends the recursion with coreClass left
            // null.
            String parentName = classapp.getParent();
            parent = new File(parentName);

            try {
                path = FileSystems.getDefault().getPath(parent.getPath());
                String filesPath = path.toRealPath().toString();
                parent = new File(filesPath);
            } catch (IOException ex) {
            }

            tryToLoadCore(parent, fileName + "." + className);
        } catch (NullPointerException ex) {}
    }
}
