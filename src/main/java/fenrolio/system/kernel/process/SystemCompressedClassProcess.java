/*
 * Loads the class named by a jar's manifest Main-Class attribute and runs its static entry point
 * by reflection. loadClass resolves the jar's real path, builds a class loader over the jar's URL,
 * reads the manifest and loads the named class into coreClass, returning null on any failure.
 * execute(String[]) reads coreClass, so a successful load must come first; the path-taking execute
 * overloads do both steps. The entry point is a public OPERATINGCALL_MAIN(String[]), else
 * main(String[]), with errors shown in dialogs.
 */
package fenrolio.system.kernel.process;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;

import fenrolio.system.PinsetOperatorDirectClassLoader;

/**
 * システム内の.jarのメインクラスを実行します。
 */
public class SystemCompressedClassProcess {

    /**
     * 読み込まれたコアクラスを保持します。
     */
    public Class<?> coreClass;
    /**
     * When true, execute(String[]) passes its arguments to execute_savemode instead of running its
     * own body.
     */
    private boolean EXIT_ESCAPE = false;

    /**
     * trueを指定した場合、execute(String[]) は execute_savemode(String[]) で実行されます。
     */
    public void setExitEscape(boolean exitEscape) {
        this.EXIT_ESCAPE = exitEscape;
    }

    /**
     * インスタンスのリソースを破棄します。
     */
    public void dispose() {
        this.disposeResource();
    }

    /**
     * インスタンスのリソースを破棄します。
     */
    public void disposeResource() {

        // execute(String[]) dereferences coreClass, so a new loadClass must succeed before running
        // again.
        this.coreClass = null;

    }

    /**
     * メインスレッドの引数を要求後取得します。
     *
     * @return 要求された引数<br>
     * String[] 型の要求された引数を取得します。
     */
    public String[] requestArgs() {
        String inputStr = JOptionPane.showInputDialog(null, "引数/arguments:", "");

        String[] returnArgs;
        // Cancelling gives null; null, "" and " " all give an empty array, and other text is split
        // at each single space, so "x  y" yields ["x","","y"].
        if (inputStr != null && !inputStr.equals("") && !inputStr.equals(" ")) {
            returnArgs = inputStr.split(" ");
        } else {
            returnArgs = new String[0];
        }
        return returnArgs;
    }

    /**
     * jarファイルのパスからコアクラスを取得し引数を指定せず実行します。
     *
     * @param coreClassSystemPath 読み込まれるjarファイルのパス
     */
    public void execute(String coreClassSystemPath) {

        // A MalformedURLException from turning the jar path into a URL is dropped, so nothing
        // runs.
        try {
            // A null result from loadClass (missing file, no manifest, class not found) leaves
            // coreClass null, so nothing is run.
            if (this.loadClass(coreClassSystemPath) != null) {
                this.execute(new String[0]);
            }

        } catch (MalformedURLException e) {
        }

        return;
    }

    /**
     * jarファイルのパスからコアクラスを取得し引数を指定して実行します。
     *
     * @param coreClassSystemPath 読み込まれるjarファイルのパス
     * @param args 引数など
     */
    public void execute(String coreClassSystemPath, String[] args) {

        try {
            if (this.loadClass(coreClassSystemPath) != null) {
                this.execute(args);
            }

        } catch (MalformedURLException e) {
        }

        return;
    }

    /**
     * ロードされたクラス（コアクラス）を実行します。対応する main(String[]) メソッドが存在する場合主要命令が実行されます。
     * スレッドのメインメソッドを実行します。通常<br>
     * コアクラスの実行には、コアクラスが読み込まれている必要があります。
     */
    public void execute(String[] argStrs) {
        // Checked first, so the flag decides the route for every call, including those from the
        // path-taking overloads.
        if (this.EXIT_ESCAPE) {
            this.execute_savemode(argStrs);
            return;
        }
        // An IllegalAccessException from invoke ends the call without a dialog.
        try {

            Method mainMethod = null;

            try {
                // getMethod sees only public methods, so a non-public OPERATINGCALL_MAIN leads to
                // the main lookup; coreClass must be set before this point.
                mainMethod = this.coreClass.getMethod("OPERATINGCALL_MAIN", String[].class);
            } catch (NoSuchMethodException ex) {
                try {
                    mainMethod = this.coreClass.getMethod("main", String[].class);
                } catch (NoSuchMethodException e) {
                    JOptionPane.showMessageDialog(null,
                            "メソッドコールエラー/NoSuchMethodException > main(String[])",
                            "!", JOptionPane.INFORMATION_MESSAGE);
                }
            }

            if (mainMethod != null) {
                try {
                    try {
                        // Wrapping in Object[] makes the String[] the single argument instead of
                        // spreading it as varargs; the null receiver fits a static method.
                        mainMethod.invoke(null, new Object[]{argStrs});
                    } catch (InvocationTargetException ex) {
                        // When the target throws, it is not run again; the dialog reports it.
                        JOptionPane.showMessageDialog(null,
                                "メソッド内部エラー/InvocationTargetException > OPERATINGCALL_MAIN(String[])",
                                "!", JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (IllegalArgumentException e) {
                    JOptionPane.showMessageDialog(null,
                            "引数エラー/IllegalArgumentException > OPERATINGCALL_MAIN(String[])",
                            "!", JOptionPane.INFORMATION_MESSAGE);
                }
            }

        } catch (IllegalAccessException ex) {
        }
    }

    /**
     * ロードされたクラス（コアクラス）を実行します。対応する main(String[]) メソッドが存在する場合主要命令が実行されます。
     * スレッドのメインメソッドを実行します。通常<br>
     * コアクラスの実行には、コアクラスが読み込まれている必要があります。
     */
    public void execute_savemode(String[] argStrs) {
        // Same lookup order and dialogs as execute(String[]), without the flag check, so it runs
        // the class directly.
        try {

            Method mainMethod = null;

            try {
                mainMethod = this.coreClass.getMethod("OPERATINGCALL_MAIN", String[].class);
            } catch (NoSuchMethodException ex) {
                try {
                    mainMethod = this.coreClass.getMethod("main", String[].class);
                } catch (NoSuchMethodException e) {
                    JOptionPane.showMessageDialog(null,
                            "メソッドコールエラー/NoSuchMethodException > main(String[])",
                            "!", JOptionPane.INFORMATION_MESSAGE);
                }
            }

            if (mainMethod != null) {
                try {
                    try {
                        mainMethod.invoke(null, new Object[]{argStrs});
                    } catch (InvocationTargetException ex) {
                        JOptionPane.showMessageDialog(null,
                                "メソッド内部エラー/InvocationTargetException > OPERATINGCALL_MAIN(String[])",
                                "!", JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (IllegalArgumentException e) {
                    JOptionPane.showMessageDialog(null,
                            "引数エラー/IllegalArgumentException > OPERATINGCALL_MAIN(String[])",
                            "!", JOptionPane.INFORMATION_MESSAGE);
                }
            }

        } catch (IllegalAccessException ex) {
        }
    }

    /**
     * jarファイルのマニフェストに記載された Main-Class を読み込み保持します。
     *
     * @param coreClassSystemPath 読み込まれるjarファイルのパス<br>
     * 絶対パスや相対パスが利用できます。
     * @return 読み込まれたクラス。失敗した場合はnull
     */
    public Class loadClass(String coreClassSystemPath) throws MalformedURLException {

        try {
            // Cleared first so that every failure path returns null and leaves coreClass null.
            coreClass = null;

            File coreClassSystemPathFile = new File(coreClassSystemPath);

            if (coreClassSystemPathFile.exists()) {

                try {

                    // On IOException the path as given is kept.
                    String res = FileSystems.getDefault().getPath(coreClassSystemPathFile.getPath()).toRealPath().toString();
                    coreClassSystemPathFile = new File(res);

                } catch (IOException io) {
                }

                // The jar file itself, not its directory, is the loader's class path entry.
                URL rootJarPathURL = coreClassSystemPathFile.toURI().toURL();
                PinsetOperatorDirectClassLoader classLoader = new PinsetOperatorDirectClassLoader(new URL[]{rootJarPathURL});
                // Opened only to read the manifest; the class itself is loaded through
                // classLoader.
                JarFile targetJar = new JarFile(coreClassSystemPathFile);

                Manifest manifest = targetJar.getManifest();
                if (manifest == null) {
                    return null;
                }
                // The value is a dotted class name such as "app.Main" and is passed to the loader
                // unchanged.
                String name = manifest.getMainAttributes().getValue("Main-Class");
                if (name == null) {
                    // Without Main-Class there is no class to load, as with no manifest.
                    return null;
                }

                try {
                    this.coreClass = classLoader.loadClass(name);
                } catch (ClassNotFoundException ex) {
                    return null;
                }
                return this.coreClass;
            }
            // Reached when the path does not exist.
            return null;
        } catch (IOException e) {
            // Opening or reading a file that is not a readable jar ends here with null.
            return null;
        }
    }

}
