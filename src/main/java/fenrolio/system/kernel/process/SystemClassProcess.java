/*
 * Loads a class from a path on disk and runs its static entry point by reflection. loadClass first
 * tries the path's parent directory with the file name as the class name, then tries the name
 * without ".class". If both fail, tryToLoadCore and roopTryToLoadCore step up one directory at a
 * time, adding each directory name as a package segment, until a load succeeds or the file system
 * root is passed. The loaded class is kept in coreClass, which execute(String[]) reads, so a load
 * must succeed first; the two path-taking execute overloads do both steps. The entry point is a
 * public OPERATINGCALL_MAIN(String[]), else main(String[]), and failures are shown in dialogs.
 */
package fenrolio.system.kernel.process;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileSystems;

import javax.swing.JOptionPane;

import fenrolio.system.PinsetOperatorDirectClassLoader;

/**
 * システム内の.classを実行します。
 */
public class SystemClassProcess {

    /**
     * 読み込まれたコアクラスを保持します。
     */
    public Class<?> coreClass;
    /**
     * When true, execute(String[]) hands its arguments to execute_savemode instead of running its
     * own body.
     */
    private boolean EXIT_ESCAPE = false;

    /**
     * コアクラスを取得します。
     *
     * @return コアクラス<br>
     * main(String[]) メソッドが含まれるクラスを返します。
     */
    public Class getCoreClass() {
        return this.coreClass;
    }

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

        // execute(String[]) dereferences coreClass, so a new loadClass must succeed before it is
        // called again.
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
        // Cancelling the dialog gives null, which, like "" or a single space, yields an empty
        // array; other text is split at each single space, so "a b" gives ["a","b"] and "a  b"
        // gives ["a","","b"].
        if (inputStr != null && !inputStr.equals("") && !inputStr.equals(" ")) {
            returnArgs = inputStr.split(" ");
        } else {
            returnArgs = new String[0];
        }
        return returnArgs;
    }

    /**
     * システムコアスレッドの管理元のパスからコアクラスを取得し引数を指定せず実行します。
     *
     * @param coreClassSystemPath 読み込まれるクラスのパス
     */
    public void execute(String coreClassSystemPath) {

        // A MalformedURLException from turning the directory into a URL is dropped, so the call
        // returns without running anything.
        try {
            // A failed load returns null and leaves coreClass null, so nothing is run.
            if (this.loadClass(coreClassSystemPath) != null) {
                this.execute(new String[0]);
            }

        } catch (MalformedURLException e) {
        }

        return;
    }

    /**
     * システムコアスレッドの管理元のパスからコアクラスを取得し引数を指定して実行します。
     *
     * @param coreClassSystemPath 読み込まれるクラスのパス
     * @param args 引数など
     */
    public void execute(String coreClassSystemPath, String[] args) {

        try {
            if (this.loadClass(coreClassSystemPath) != null) {
                // Same load-then-run path as the one-argument overload, with args passed through
                // unchanged.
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
        // Checked before anything else, so the flag set by setExitEscape decides the route for
        // every call, including those made by the path-taking overloads.
        if (this.EXIT_ESCAPE) {
            this.execute_savemode(argStrs);
            return;
        }
        // An IllegalAccessException from invoke ends the call without any dialog.
        try {

            Method mainMethod = null;

            try {
                // getMethod sees only public methods, inherited ones included, so a non-public
                // OPERATINGCALL_MAIN falls through to the main lookup; coreClass must be non-null
                // here.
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

            // Null only when both lookups failed and the dialog has already been shown.
            if (mainMethod != null) {
                try {
                    try {
                        // The array is wrapped in an Object[] so invoke passes it as the single
                        // String[] parameter instead of spreading its elements as separate
                        // arguments; the null receiver fits a static method.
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
        // Same lookup order and dialogs as execute(String[]), without the flag check, so calling
        // it directly runs the class at once.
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
     * システムコアスレッドの管理元のパスからコアクラスを読み込み保持します。
     *
     * @param coreClassSystemPath 読み込まれるクラスのパス<br>
     * 絶対パスや相対パスが利用でき、通常クラス名（拡張子付き）とパッケージ名を"."(ピリオド)で区切った状態の文字列をコアクラスのパス名
     * として持ちます。
     */
    public Class loadClass(String coreClassSystemPath) throws MalformedURLException {

        // Cleared first so that a failed attempt returns null rather than a class loaded by an
        // earlier call.
        coreClass = null;

        File coreClassSystemPathFile = new File(coreClassSystemPath);
        // A bare file name such as "Foo.class" has the current directory as its parent.
        File rootPathFile = coreClassSystemPathFile.getAbsoluteFile().getParentFile();
        // The last path element, e.g. "Foo.class" for "bin/pkg/Foo.class", is the first class name
        // tried.
        String classTargetPath = coreClassSystemPathFile.getName();

        if (coreClassSystemPathFile.exists()) {

            try {
                // toRealPath resolves links and "." or ".." parts; if it fails, the absolute
                // parent found above is kept.
                String realPath = FileSystems.getDefault()
                        .getPath(coreClassSystemPathFile.getPath()).toRealPath()
                        .toString();

                File realFile = new File(realPath);
                rootPathFile = new File(realFile.getParent());

            } catch (IOException io) {
            }

            // 親ディレクトリ取得
            URL rootPathURL = rootPathFile.toURI().toURL();

            // The directory is the loader's single class path root, and a new loader is made on
            // every call.
            PinsetOperatorDirectClassLoader classLoader = new PinsetOperatorDirectClassLoader(
                    new URL[]{rootPathURL});

            try {
                this.coreClass = classLoader.loadClass(classTargetPath);

            } catch (ClassNotFoundException ex) {

                // Removes every ".class" (the dot is escaped for the regex), turning "Foo.class"
                // into "Foo".
                String mereClassTargetPath = classTargetPath.replaceAll("\\.class", "");
                try {
                    try {
                        this.coreClass = classLoader.loadClass(mereClassTargetPath);
                    } catch (NoClassDefFoundError nf) {
                        // Either error on the bare name hands over to tryToLoadCore, which starts
                        // the walk up the parent directories.
                        tryToLoadCore(rootPathFile, mereClassTargetPath);
                    }

                } catch (ClassNotFoundException e) {
                    tryToLoadCore(rootPathFile, mereClassTargetPath);
                }

            }

        } else {
            // A path that does not exist is still tried as a name under its parent; stripping
            // ".class" happens inside tryToLoadCore after a first failure.
            tryToLoadCore(rootPathFile, classTargetPath);
        }

        // Null when every attempt failed, including a walk that passed the root.
        return this.coreClass;
    }

    /**
     * Tries classTargetPath under the real path of sampleParentFile, then the name without
     * ".class". A NoClassDefFoundError or ClassNotFoundException on those tries passes the
     * directory to roopTryToLoadCore, so the two methods recurse together, adding one package
     * segment per level. On success coreClass is set and the recursion stops.
     */
    public void tryToLoadCore(File sampleParentFile, String classTargetPath) throws MalformedURLException {

        File rootPathFile;

        rootPathFile = sampleParentFile;

        try {
            rootPathFile = new File(FileSystems.getDefault()
                    .getPath(sampleParentFile.getPath()).toRealPath()
                    .toString());
        } catch (IOException io) {
        }

        URL rootPathURL;
        rootPathURL = rootPathFile.toURI().toURL();

        PinsetOperatorDirectClassLoader classLoader = new PinsetOperatorDirectClassLoader(
                new URL[]{rootPathURL});

        try {
            try {
                this.coreClass = classLoader.loadClass(classTargetPath);
            } catch (NoClassDefFoundError nf) {
                roopTryToLoadCore(rootPathFile, classTargetPath);
            }
        } catch (ClassNotFoundException ex) {

            String mereClassTargetPath = classTargetPath.replaceAll("\\.class", "");
            try {
                try {
                    this.coreClass = classLoader.loadClass(mereClassTargetPath);
                } catch (NoClassDefFoundError nf) {
                    roopTryToLoadCore(rootPathFile, mereClassTargetPath);
                }
            } catch (ClassNotFoundException e) {
                roopTryToLoadCore(rootPathFile, mereClassTargetPath);
            }

        }
    }

    /**
     * 親ディレクトリへ遡り、ディレクトリ名をパッケージ名として付加して読み込みを再試行します。
     */
    public void roopTryToLoadCore(File rootFile, String classTargetPath) throws MalformedURLException {

        // For example, rootFile "/a/b/pkg" with name "Foo" leads to tryToLoadCore("/a/b",
        // "pkg.Foo"), and the next level would try "b.pkg.Foo" under "/a".
        String packageName = rootFile.getName();

        try {
            // At the root getParent returns null and new File(null) throws NullPointerException,
            // which the catch below turns into the end of the walk.
            String parentDir = rootFile.getParent();
            File rootPathFile = new File(parentDir);

            try {
                String res = FileSystems.getDefault()
                        .getPath(rootPathFile.getPath()).toRealPath()
                        .toString();
                rootPathFile = new File(res);
            } catch (IOException io) {
            }

            this.tryToLoadCore(rootPathFile, packageName + "." + classTargetPath);
        } catch (NullPointerException e) {
            // ルートに達した場合は終了
        }
    }

}
