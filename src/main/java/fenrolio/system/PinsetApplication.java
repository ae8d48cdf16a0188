/*
 * Describes one launchable application and starts it. loadCore looks at the core path's extension.
 * Existing .class and .jar cores are loaded into coreClass through the class and jar engines, and
 * any other extension marks the core as native. The generate overloads then either run a native
 * core as a process with Runtime.exec, or call the core class's static
 * OPERATINGCALL_MAIN(String[]) or main(String[]) by reflection. The kernel security manager's exit
 * permission is granted only around that call. loadCore must run before any generate, because
 * nativeCore and coreClass both come from it; the image loaders and getFileFromDialog supply icons
 * and user-chosen files.
 */
package fenrolio.system;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class PinsetApplication {
    /**
     * Shown by the property window in its title and name label.
     */
    public String name = "noname";
    /**
     * File extensions tied to this application; the property window edits them as one slash-joined
     * string and writes the split result back here.
     */
    public String[] extention = {"noextention"};
    /**
     * image is set by loadApplicationImage and image_file by loadFileImage.
     */
    public Image image,image_file;
    public String info = "";
    /**
     * Passed to the core only by generate(PinsetOperatorKernel); the file overloads pass file
     * paths in its place, and native cores never receive it.
     */
    public String[] args = {""};
    /**
     * Set by loadCore only for existing .class or .jar files; a native or missing core leaves
     * whatever value it already held.
     */
    public Class coreClass;
    /**
     * Filled only by generate(File[],...), which instantiates coreClass before calling main.
     */
    public Object coreObject;
    public ExecutableObject importedCore;
    public JFrame coreFrame;
    public String[] defaultArgs;
    public boolean designed = false;
    
    /**
     * Each path pair starts as UNKNOWN; the absolute side holds the resolved real path and the
     * relative side the path exactly as passed to the loader.
     */
    public String corePath_absolute = "UNKNOWN";
    public String corePath_relative = "UNKNOWN";
    public String fileImagePath_absolute = "UNKNOWN";
    public String fileImagePath_relative = "UNKNOWN";
    public String applicationImagePath_absolute = "UNKNOWN";
    public String applicationImagePath_relative = "UNKNOWN";
    
    public boolean desktop = true;
    public String category = "Other";
    public String command = "nullCommand";
    
    /**
     * Chosen by loadCore from the extension and read by every generate overload to pick process
     * launch over reflection; it is false until loadCore marks a core native.
     */
    private boolean nativeCore = false;
    
    private PinsetApplicationPropertyWindow propertyWindow;
    
    public String identificationCode = "";
    
    public void load(){return;}
    
    public boolean isBusy(){return false;}
    
    /**
     * Returns a file URL for the parent directory of the given path, or null when the path does
     * not exist. The real-path lookup falls back to the unresolved path on IOException, and the
     * URL is built from the unresolved parent either way.
     */
    public java.net.URL getBaseURL(String itemPath_relative)
    {
        java.io.File itemFile = new java.io.File(itemPath_relative);
        if (itemFile.exists() != true)
        {
            return null;
        }
        
        
        String itemPath_abstract = itemFile.getPath();
        try{itemPath_abstract = java.nio.file.FileSystems.getDefault()
            .getPath(itemFile.getPath())
            .toRealPath()
            .toString();
        }catch(java.io.IOException e){}
        java.io.File itemFile_Abstract = new java.io.File(itemPath_abstract);
        java.io.File itemParentDirectoryFile = new java.io.File(itemFile_Abstract.getParent());
        
        java.net.URL baseURL;
        try { baseURL = itemParentDirectoryFile.toURI().toURL();}
        catch (java.net.MalformedURLException e){return null;}
        
        return baseURL;
    }
    
    /**
     * Records both forms of the core path and, for an existing .class or .jar file, loads its
     * class through the matching engine.
     */
    public void loadCore(String path)
    throws java.net.MalformedURLException
    {
        java.io.File coreFile = new java.io.File(path);
        String pathFileName = coreFile.getName();
        
        // The last dot-separated part is taken as the extension: tool.jar gives jar, while a name
        // with no dot gives the whole name and so counts as native. Only the all-lower and
        // all-upper spellings match, so Tool.Jar is treated as native.
        String[] nameParts = pathFileName.split("\\.");
        String coreExtention = nameParts[nameParts.length-1];
        
        if ((coreExtention.equals("class") == true)
                ||(coreExtention.equals("CLASS") == true)
                ||(coreExtention.equals("jar") == true)
                ||(coreExtention.equals("JAR") == true))
        {
            nativeCore = false;
        }
        else
        {
            nativeCore = true;
        }
        
        java.io.File corePathFile = new java.io.File(path);
        // Unused here; a path with no directory part has the current directory as its parent.
        java.io.File parentDir = new java.io.File(corePathFile.getAbsoluteFile().getParent());

        String abstractPathStr_corePath = path;
        String relativePathStr_corePath = path;
            String abstructedPathStr_home = abstractPathStr_corePath;
            // toRealPath follows links and throws IOException for a missing file; in that case the
            // absolute path stays equal to the path as given.
            try{abstructedPathStr_home = java.nio.file.FileSystems.getDefault()
                .getPath(coreFile.getPath())
                .toRealPath()
                .toString();}
            catch(java.io.IOException e){}
            
            abstractPathStr_corePath = abstructedPathStr_home;

        
        corePath_absolute = abstractPathStr_corePath;
        
        corePath_relative = relativePathStr_corePath;
        
        // A missing file skips loading entirely, so coreClass may still hold a class from an
        // earlier loadCore.
        if ((coreFile.exists() == true)
            &&(nativeCore == false))
        {
                    // Classファイル
                    if ((pathFileName.endsWith(".class") == true)
                        ||(pathFileName.endsWith(".CLASS") == true))
                    {
                        ClassFileEngine _classFileEngine = new ClassFileEngine();

                        // The resolved path is tried first, and the path as given only when the
                        // engine returns null for it.
                        coreClass = _classFileEngine.loadClass(corePath_absolute);
                        if (coreClass == null)
                        {
                            coreClass = _classFileEngine.loadClass(corePath_relative);
                        }
                    }
                    // JARファイル
                    else if ((pathFileName.endsWith(".jar") == true)
                        ||(pathFileName.endsWith(".JAR") == true))
                    {
                        JarFileEngine _jarFileEngine = new JarFileEngine();
                        
                        coreClass = _jarFileEngine.loadClass(corePath_absolute);
                        if (coreClass == null)
                        {
                            coreClass = _jarFileEngine.loadClass(corePath_relative);
                        }
                    }
        }
    }
    
    public void loadFileImage(String path)
    {
        // Toolkit.getImage returns an image that loads lazily, so a bad path raises no error here.
        image_file = Toolkit.getDefaultToolkit().getImage(path);
        
        String abstractPathStr_fileImagePath = "UNKNOWN";
        String relativePathStr_fileImagePath = path;
        String abstractPathStr_home = relativePathStr_fileImagePath;
        
        java.io.File fileImageFile = new java.io.File(relativePathStr_fileImagePath);
        
        /* 絶対パスに変換可能の場合 */
        try{
            abstractPathStr_home = java.nio.file.FileSystems
                                .getDefault()
                                .getPath(fileImageFile.getPath())
                                .toRealPath()
                                .toString();
            abstractPathStr_fileImagePath = abstractPathStr_home;
        }
        catch(java.io.IOException e){}
        
        // Unlike loadCore, an unresolvable path leaves the absolute path as UNKNOWN instead of
        // copying the given path.
        fileImagePath_absolute = abstractPathStr_fileImagePath;
        
        fileImagePath_relative = relativePathStr_fileImagePath;
    }
    
    public void loadApplicationImage(String path)
    {
        // Same steps as loadFileImage, but filling image and the application image path pair.
        image = Toolkit.getDefaultToolkit().getImage(path);
        
        String abstractPathStr_applicationImagePath = "UNKNOWN";
        String relativePathStr_applicationImagePath = path;
        String abstractPathStr_home = relativePathStr_applicationImagePath;
        
        java.io.File applicationImageFile = new java.io.File(relativePathStr_applicationImagePath);
        
        /* 絶対パスに変換可能の場合 */
        try{
            abstractPathStr_home = java.nio.file.FileSystems
                                .getDefault()
                                .getPath(applicationImageFile.getPath())
                                .toRealPath()
                                .toString();
            abstractPathStr_applicationImagePath = abstractPathStr_home;
        }
        catch(java.io.IOException e){}
        
        applicationImagePath_absolute = abstractPathStr_applicationImagePath;
        
        applicationImagePath_relative = relativePathStr_applicationImagePath;
    }
    
    /**
     * Starts the core with no file. A native core runs with no arguments at all. A class core gets
     * args through OPERATINGCALL_MAIN, or through main when OPERATINGCALL_MAIN is absent. Exec
     * failures and IllegalAccessException are dropped; other failures show a dialog.
     */
    public void generate(PinsetOperatorKernel kernel)
    {
        if (nativeCore == true)
        {
            try
            {
                // The core path is passed as one argument, so a path containing spaces is run as
                // one command.
                Runtime.getRuntime().exec(new String[]{corePath_absolute});
            }catch(java.io.IOException e){}
        }
        else
        {
            // The try blocks are nested so that the innermost finally resets the exit permission
            // before any dialog from the outer catches is shown.
            try
            {
                try
                {
                    try
                    {
                        try
                        {
                    // getMethod sees only public methods, inherited ones included; a missing
                    // method raises NoSuchMethodException, which the outer catch turns into the
                    // main fallback.
                    Method operatingcall_main = coreClass.getMethod("OPERATINGCALL_MAIN",String[].class);

                    // Exit permission is only granted for the span of the call; the finally below
                    // resets it when invoke throws.
                    kernel.pinsetOperatorSecurityManager.setExitPermission(true);
                    
                    // A null target suits only static methods; the cast to Object passes args as
                    // the single String[] parameter instead of spreading it as varargs.
                    operatingcall_main.invoke(null,(Object)(args));
                    
                    return;
                    }
                        catch(IllegalArgumentException e)
                        {javax.swing.JOptionPane.showMessageDialog(null,
                                "引数エラー/IllegalArgumentException > OPERATINGCALL_MAIN(String[])",
                                "!",JOptionPane.INFORMATION_MESSAGE);}
                        finally
                        {kernel.pinsetOperatorSecurityManager.setExitPermission(false);}
                    }
                    catch(InvocationTargetException e)
                    {javax.swing.JOptionPane.showMessageDialog(null,
                            "メソッド内部エラー/InvocationTargetException > OPERATINGCALL_MAIN(String[])",
                            "!",JOptionPane.INFORMATION_MESSAGE);}
                }catch(NoSuchMethodException noSuchMethodException_OPERATINGCALL_MAIN)
                {
                    // OPERATINGCALL_MAIN が無い場合は main を呼ぶ
                    try
                    {
                        try
                        {
                            try
                            {

                        // Reached only when OPERATINGCALL_MAIN is absent; main must likewise be
                        // public and static and take String[].
                        Method main=coreClass.getMethod("main",String[].class);

                        kernel.pinsetOperatorSecurityManager.setExitPermission(true);

                        main.invoke(null,(Object)(args));

                        return;
                            }catch(IllegalArgumentException e)
                            {javax.swing.JOptionPane.showMessageDialog(null,
                                    "引数エラー/IllegalArgumentException > main(String[])",
                                    "!",JOptionPane.INFORMATION_MESSAGE);}
                            finally
                            {kernel.pinsetOperatorSecurityManager.setExitPermission(false);}
                        }catch(InvocationTargetException e)
                        {javax.swing.JOptionPane.showMessageDialog(null,
                                "メソッド内部エラー/InvocationTargetException > main(String[])",
                                "!",JOptionPane.INFORMATION_MESSAGE);}
                    }catch(NoSuchMethodException nSME_main)
                    {
                        javax.swing.JOptionPane.showMessageDialog(null,
                            "メソッドコールエラー/NoSuchMethodException > main(String[])"
                            ,"!",JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
            catch(IllegalAccessException e){}
        }
    }
    
    /**
     * Starts the core on one file, passing that file's path as the only argument.
     */
    public void generate(File file,PinsetOperatorKernel kernel)
    {
        if (nativeCore == true)
        {
            
            // The file path is resolved when possible and otherwise passed as given.
            String filePathStr = file.getPath();
            try
            {
                filePathStr
                    = java.nio.file.FileSystems.getDefault()
                    .getPath(file.getPath())
                    .toRealPath()
                    .toString();
                
            }
            catch(java.io.IOException e){}
            
            String[] parameters = {corePath_absolute,filePathStr};
            try
            {
                // If starting with the resolved core path fails, the path as given to loadCore is
                // tried once more; a second failure is dropped.
                Runtime.getRuntime().exec(parameters);
            }catch(java.io.IOException io)
            {
                try
                {
                    parameters[0] = corePath_relative;
                    Runtime.getRuntime().exec(parameters);
                }catch(java.io.IOException ioe2){}
            }
        }
        else
        {
            try
            {
                try
                {
                    try
                    {
                        try
                        {
                    Method operatingcall_main = coreClass.getMethod("OPERATINGCALL_MAIN",String[].class);

                    try
                    {
                        // The file must exist here: toRealPath throws IOException for a missing
                        // file, which shows a dialog and skips invoke. Exit permission is never
                        // granted in that case, and the finally still clears it.
                        String[] parameters = {java.nio.file.FileSystems.getDefault()
                                .getPath(file.getPath())
                                .toRealPath()
                                .toString()};
                        kernel.pinsetOperatorSecurityManager.setExitPermission(true);
                        operatingcall_main.invoke(null,(Object)(parameters));
                    }catch(java.io.IOException e){javax.swing.JOptionPane.showMessageDialog(null,
                            "ファイルパスエラー/IOException > " + file.getPath(),
                            "!",JOptionPane.INFORMATION_MESSAGE);}
                    finally
                    {kernel.pinsetOperatorSecurityManager.setExitPermission(false);}

                    // Also reached after a path error, so a missing file never falls through to
                    // main.
                    return;
                }
                        catch(IllegalArgumentException e)
                        {javax.swing.JOptionPane.showMessageDialog(null,
                                "引数エラー/IllegalArgumentException > OPERATINGCALL_MAIN(String[])",
                                "!",JOptionPane.INFORMATION_MESSAGE);}
                    }
                    catch(InvocationTargetException e)
                    {javax.swing.JOptionPane.showMessageDialog(null,
                            "メソッド内部エラー/InvocationTargetException > OPERATINGCALL_MAIN(String[])",
                            "!",JOptionPane.INFORMATION_MESSAGE);}
                }catch(NoSuchMethodException noSuchMethodException_OPERATINGCALL_MAIN)
                {
                    // OPERATINGCALL_MAIN が無い場合は main を呼ぶ
                    try
                    {
                        try
                        {
                            try
                            {

                        // Same as the OPERATINGCALL_MAIN branch: the resolved file path is the
                        // only argument.
                        Method main=coreClass.getMethod("main",String[].class);

                        try
                        {
                            String[] parameters = {java.nio.file.FileSystems.getDefault()
                                    .getPath(file.getPath())
                                    .toRealPath()
                                    .toString()};
                            kernel.pinsetOperatorSecurityManager.setExitPermission(true);
                            main.invoke(null,(Object)(parameters));
                        }catch(java.io.IOException e){javax.swing.JOptionPane.showMessageDialog(null,
                                "ファイルパスエラー/IOException > " + file.getPath(),
                                "!",JOptionPane.INFORMATION_MESSAGE);}
                        finally
                        {kernel.pinsetOperatorSecurityManager.setExitPermission(false);}

                        return;
                            }catch(IllegalArgumentException e)
                            {javax.swing.JOptionPane.showMessageDialog(null,
                                    "引数エラー/IllegalArgumentException > main(String[])",
                                    "!",JOptionPane.INFORMATION_MESSAGE);}
                        }catch(InvocationTargetException e)
                        {javax.swing.JOptionPane.showMessageDialog(null,
                                "メソッド内部エラー/InvocationTargetException > main(String[])",
                                "!",JOptionPane.INFORMATION_MESSAGE);}
                    }catch(NoSuchMethodException nSME_main)
                    {
                        javax.swing.JOptionPane.showMessageDialog(null,
                            "メソッドコールエラー/NoSuchMethodException > main(String[])"
                            ,"!",JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
            catch(IllegalAccessException e){}
        }
    }
    
    /**
     * Starts the application on several files. Native cores fall back to the unresolved path for
     * each file that cannot be resolved; class cores only try main, never OPERATINGCALL_MAIN, and
     * all errors but a throwing main are silently dropped.
     */
    public void generate(File[] files,PinsetOperatorKernel kernel)
    {
        if (nativeCore == true)
        {
            // Slot 0 holds the core path and each file sits one place later: files a and b give
            // {core, a, b}. With no files, the core runs alone.
            String[] parameters = new String[files.length + 1];
            parameters[0] = corePath_absolute;
            
            for (int i = 1; i < files.length+1; i++)
            {
                parameters[i] = files[i-1].getPath();
                
                try
                {
                    // An unresolvable file keeps its given path, so one bad file does not stop the
                    // launch.
                    parameters[i]
                        = java.nio.file.FileSystems.getDefault()
                        .getPath(files[i-1].getPath())
                        .toRealPath()
                        .toString();
                
                }catch(java.io.IOException e)
                {
                }
            }
            try
            {
                Runtime.getRuntime().exec(parameters);
            }catch(java.io.IOException io)
            {
                try
                {
                    // Only the core path is swapped for the retry; the file paths stay as already
                    // resolved.
                    parameters[0] = corePath_relative;
                    Runtime.getRuntime().exec(parameters);
                }catch(java.io.IOException ioe2){}
            }
        }
        else
        {
            String[] parameters = new String[files.length];
            
            try
            {
                try
                {
                    // A no-argument constructor must exist and be accessible. Otherwise its
                    // exception falls to the outermost catches, and main is never looked up.
                    coreObject = coreClass.getDeclaredConstructor().newInstance();
                    
                    try
                    {
                        try
                        {
                            try
                            {
                                Method main = coreClass.getMethod("main",String[].class);
                                
                                try
                                {
                                    // Every file must resolve before main runs: the first missing
                                    // file ends the loop with an IOException, which is dropped, so
                                    // main is not called at all. An empty array calls main with
                                    // zero arguments.
                                    for (int i = 0; i < files.length; i++)
                                    {
                                        parameters[i] = java.nio.file.FileSystems.getDefault()
                                            .getPath(files[i].getPath())
                                            .toRealPath()
                                            .toString();
                                    }
                                    
                                    kernel.pinsetOperatorSecurityManager.setExitPermission(true);
                                    
                                    main.invoke(null,(Object)(parameters));
                                }catch(java.io.IOException e)
                                {
                                }
                                finally
                                {
                                    kernel.pinsetOperatorSecurityManager.setExitPermission(false);
                                }
                            }
                            catch(IllegalArgumentException e) {}
                        }
                        catch(InvocationTargetException e)
                        {javax.swing.JOptionPane.showMessageDialog(null,
                                "メソッド内部エラー/InvocationTargetException > main(String[])",
                                "!",JOptionPane.INFORMATION_MESSAGE);}
                    }
                    catch(NoSuchMethodException e) {}
                }catch(NoSuchMethodException | InvocationTargetException | InstantiationException e) {}
            }
            catch(IllegalAccessException e){}
        }
    }
    
    /**
     * Wraps the string and follows the single-file path, so a relative string resolves against the
     * working directory.
     */
    public void generate(String p,PinsetOperatorKernel kernel)
    {
        generate(new File(p),kernel);
    }
    
    /**
     * Keeps order: p[i] becomes files[i], and an empty array reaches generate(File[]) as an empty
     * array.
     */
    public void generate(String[] p,PinsetOperatorKernel kernel)
    {
        File[] files = new File[p.length];
        for (int i = 0; i < p.length; i++)
        {
            files[i] = new File(p[i]);
        }
        generate(files,kernel);
    }
    
    /**
     * Shows an open dialog and returns the chosen file, or null when the dialog reports no
     * directory or no file name, as on cancel.
     */
    public File getFileFromDialog(){
        
        Frame fd_frame = null;
        
        FileDialog fd;
        
        // A parentless FileDialog is tried first; if that throws IllegalArgumentException, a
        // temporary Frame serves as owner and is disposed right away.
        try
        {
            fd = new FileDialog((Frame)null);
        }
        catch(java.lang.IllegalArgumentException e)
        {
            fd_frame = new Frame();
            fd = new FileDialog(fd_frame);
            fd_frame.dispose();
            fd_frame = null;
            
        }
        
        fd.setMode(FileDialog.LOAD);
        fd.setTitle("ファイルを選択してください。 Choose the file to open.");
        // FileDialog is modal by default, so this call blocks until the dialog closes and the
        // reads below see the final choice.
        fd.setVisible(true);
        
        String fileLoadDialogDirectory;
        String fileLoadDialogFileName;
        
        fileLoadDialogDirectory = fd.getDirectory();
        fileLoadDialogFileName = fd.getFile();
        fd.dispose();
        
        if ((fileLoadDialogDirectory == null)
            ||(fileLoadDialogDirectory.length() == 0)
            ||(fileLoadDialogFileName == null)
            ||(fileLoadDialogFileName.length() == 0)
            )
        {
        }
        else if (new File(fileLoadDialogDirectory + fileLoadDialogFileName) != null)
        {
            // Directory and name are joined as plain strings, with no separator added between
            // them.
            return new File(fileLoadDialogDirectory + fileLoadDialogFileName);
        }
        
        return null;
    }

}
