package fenrolio.process;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

import fenrolio.process.connection.GeneralProcessConnectionInterface;
import fenrolio.process.decode.ProcessCodeImporter;
import fenrolio.process.decode.ProcessDecoder;
import fenrolio.process.driver.FileIOProcessDriver;
import fenrolio.process.driver.FileProcessDriver;
import fenrolio.process.driver.GUIProcessDriver;
import fenrolio.process.driver.Graph2DProcessDriver;
import fenrolio.process.driver.Graph3DProcessDriver;
import fenrolio.process.driver.GraphProcessDriver;
import fenrolio.process.driver.GraphProcessDriverDetector;
import fenrolio.process.driver.Graphics2DProcessDriver;
import fenrolio.process.driver.Graphics3DProcessDriver;
import fenrolio.process.driver.GraphicsProcessDriver;
import fenrolio.process.driver.NativeProcessDriver;
import fenrolio.process.driver.SoundProcessDriver;
import fenrolio.process.driver.StringProcessDriver;
import fenrolio.process.driver.SystemProcessDriver;
import fenrolio.process.driver.ThreadProcessDriver;
import fenrolio.process.driver.TimeProcessDriver;
import fenrolio.process.kernel.FunctionCallKernel;

/**
 * This class represents a script-processor of the VACATION Script
 *
 */
public class ScriptProcessor {
    /**
     * Locale information manager instance
     */
    public static volatile LocaleManager locale = new LocaleManager();
    /**
     * The system class path
     */
    private static String sysClassPath = System.getProperty("java.class.path");
    /**
     * The directory in which the jar file is located
     */
    private static File jarLocationDir ;
    
    /* Definition of the basis information of VACATION */
    
    /**
     * The name of the category containing the VACATION Script.
     */
    public static String MODEL_ID ;
    /**
     * The name of the VACATION Script.
     */
    public static String MODEL_NAME ;
    /**
     * The name of the architecture of the VACATION Script.
     */
    public static String ARCHITECTURE_NAME ;
    /**
     * The name of the processor of the VACATION Script.
     */
    public static String PROGRAM_PROCESSOR_NAME ;
    /**
     * The name of the graphics processor of the VACATION Script.
     */
    public static String GRAPHICS_PROCESSOR_NAME ;
    /**
     * The name of the decoder of the VACATION Script.
     */
    public static String DECODE_PROCESSOR_NAME ;    
    /**
     * The version of the VACATION Script.
     */
    public static String SCRIPT_VERSION ;
    /**
     * The revision of the VACATION Script.
     */
    public static String SCRIPT_REVISION ;
    /**
     * The limited usage area of the VACATION Script.
     */
    public static String SCRIPT_LIMITED ;    
    
    /* initializer */
    static {
        // Picks the directory used by load(String) and loadInternalLibrary(String). A class path
        // with several entries (one containing ';' or ':') falls back to the working directory.
        // The jar check below runs afterwards and overrides this choice.
        jarLocationDir =  new File(sysClassPath);
        if( true == sysClassPath.contains(";") || true == sysClassPath.contains(":")) {
            jarLocationDir = new File(".");
        }
        // A class path ending in ".jar" resolves to the jar's directory. For example,
        // "/opt/app/run.jar" gives "/opt/app", and "C:\apps\run.jar" gives "C:\apps" even though
        // the ':' check above first chose ".". A bare "run.jar" with no separator gives ".".
        if( true == sysClassPath.endsWith(".jar")) {
            if( true == sysClassPath.contains(System.getProperty("file.separator"))) {
                jarLocationDir = new File(sysClassPath.substring(0,sysClassPath.lastIndexOf(System.getProperty("file.separator"))));
            } else {
                jarLocationDir = new File(".");
            }
        }
        MODEL_ID = "VCSSL Engine R4700A" ;
        MODEL_NAME = "Magic Hour" ;
        ARCHITECTURE_NAME = "VACATION Canonical Compatibility Enhanced" ;
        PROGRAM_PROCESSOR_NAME = "GARNet  Ver.2.3.22" ;
        GRAPHICS_PROCESSOR_NAME = "SD-MIKS  Ver.1.2.2" ;
        DECODE_PROCESSOR_NAME = "SlipStream  Ver.3.2.20" ;
        SCRIPT_VERSION = "3.4" ;
        SCRIPT_REVISION = "50" ;
        // SCRIPT_LIMITED stays null, so readers of it must handle null.
        SCRIPT_LIMITED = null ;
    }
    
    /**
     * Runs a script file from the command line:
     * <pre>java -cp target/classes fenrolio.process.ScriptProcessor script.txt [arguments...]</pre>
     * The arguments after the file name are handed to the script. Errors are printed to the
     * standard error output, and the exit status is 1 after an error.
     *
     * @param args the script file, then its arguments
     */
    public static void main( String[] args ) {
        if( args.length < 1 ) {
            if( locale.isJapanese() ) {
                System.err.println("使い方: java fenrolio.process.ScriptProcessor スクリプトファイル [引数...]") ;
            } else {
                System.err.println("Usage: java fenrolio.process.ScriptProcessor script-file [arguments...]") ;
            }
            System.exit(2) ;
        }
        File file = new File(args[0]).getAbsoluteFile() ;
        String[] arguments = new String[args.length - 1] ;
        System.arraycopy(args, 1, arguments, 0, arguments.length) ;
        
        ScriptProcessor processor = new ScriptProcessor() ;
        processor.init() ;
        processor.load( file.getName(), file.getParentFile() ) ;
        if( !processor.hasError() ) {
            processor.ready() ;
        }
        if( !processor.hasError() ) {
            processor.mainArgument = arguments ;
            processor.process( arguments ) ;
        }
        boolean failed = processor.hasError() ;
        processor.dispose() ;
        System.exit( failed ? 1 : 0 ) ;
    }
    
    /**
     * Fixed placeholder name for a program that has no file name.
     */
    public static String getUntitledProgramName() {
        return ("(EDITOR)") ;
    }
    
    /**
     * One shared instance lives in the static locale field, so setLocale on it changes the message
     * language for every ScriptProcessor in the JVM. The flag is volatile so a change made on one
     * thread is seen by the others.
     */
    public static final class LocaleManager {
        private volatile boolean isJapanese ;
        
        /**
         * The constructor of this class
         */
        public LocaleManager () {
            super();
            // Japanese if either the language is "ja" or the country is "JP". For example, a
            // default locale of en_JP also counts as Japanese.
            this.isJapanese = ( (null != Locale.getDefault().getLanguage() && true == Locale.getDefault().getLanguage().equals("ja")) ||
                (null != Locale.getDefault().getCountry() && true == Locale.getDefault().getCountry().equals("JP")) ) ;
        }
        
        /**
         * Set the current locale just by the name of current language.
         * This method affects to all output string generated by ScriptProcessor.
         * 
         * @param local a string representing your language ("ja" or "en")
         */
        public void setLocale(String local) {
            // local must not be null. Matching ignores case and accepts only "ja-jp", "ja" or
            // "jp", so "JA" selects Japanese, while "ja_JP" (underscore) or any other value
            // selects English.
            String language = local.toLowerCase() ;
            if ( true == language.equals("ja-jp") || true == language.equals("ja") || true == language.equals("jp") ) {
                this.isJapanese = true ;
            } else {
                this.isJapanese = false ;
            }
            
            return ;
        }
        
        /**
         * Whethere the current default locale is set to Japanese, or not
         * @return if it is, TRUE. if it is not, FALSE
         */
        public boolean isJapanese() {
            return (this.isJapanese) ;
        }
    }
    
    // ##### GENERAL MEMBER FIELDS #####
    /**
     * The access-permission definition of the control interface of the engine
     */
    private ProcessSecurity security ;
    /**
     * The instance of the VACATION Script process engine
     */
    public ProcessEngine engine ;
    /**
     * The drive interface currently set to "observe" the script processor
     * @see fenrolio.process.ProcessEngineDriveInterface
     */
    public ProcessEngineDriveInterface driver ;
    /**
     * The manager instance that controls the behavior of the driver
     * @see fenrolio.process.ProcessEngineDriveManager
     */
    public ProcessEngineDriveManager manager ;
    /**
     * The command-line arguments to be sent to the script program
     */
    public String[] mainArgument ;
    
    // ##### Standard DRIVER INSTANCES #####
    /**
     * The default system driver instalnce (only for console input/output)
     */
    FileIOProcessDriver fileIODriver ;
    /**
     * The default system driver instalnce (only for User-Interaction)
     */
    SystemProcessDriver systemDriver ;
    /**
     * The default file driver instalnce
     */
    FileProcessDriver fileDriver ;
    /**
     * The information/operation driver interface to the native system
     */
    NativeProcessDriver nativeDriver ;
    /**
     * The size-adjuster driver interface of the image objects
     */
    GraphProcessDriver graphDriver ;
    /**
     * The 2D drawing driver interface
     */
    Graph2DProcessDriver graph2DDriver ;
    /**
     * The 3D drawing driver interface
     */
    Graph3DProcessDriver graph3DDriver ;
    /**
     * The graph-resource manager/loader driver interface  
     */
    GraphicsProcessDriver graphicsDriver ;
    /**
     * The simple 2D graphics-resource manager/loader driver interface  
     */
    Graphics2DProcessDriver graphics2DDriver ;
    /**
     * The simple 3D graphics-resource manager/loader driver interface  
     */
    Graphics3DProcessDriver graphics3DDriver ;
    /**
     * GUI-Operation driver
     */
    GUIProcessDriver guiDriver ;
    /**
     * String operation driver
     */
    StringProcessDriver stringDriver ;
    /**
     * Thread management driver
     */
    ThreadProcessDriver threadDriver ;
    /**
     * Time operation driver
     */
    TimeProcessDriver timeDriver ;
    /**
     * Sound operation driver
     */
    SoundProcessDriver soundDriver ;
    
    /**
     * The empty constructor of this class
     * This constructor includes no archtecure-monitoring functionality.
     */
    public ScriptProcessor() {
        super();
        
        this.engine = new ProcessEngine() ;
        // driver is still null here, so the manager starts without a drive interface until
        // setProcessEngineDriveInterface is called. security also stays null with this
        // constructor.
        this.manager = new ProcessEngineDriveManager(this.engine,this.driver) ;
    }
    
    /**
     * The constructor of this class
     * @param t set program running process, though it may be NULL
     * @param sp access-permitter of the engine instance (NULL is enable)
     */
    public ScriptProcessor( Thread t, ProcessSecurity sp ) {
        super() ;
        
        this.security = sp ;
        // sp is handed to the engine as given; the engine is created before the thread is set on
        // it. t may be null.
        this.engine = new ProcessEngine(this.security) ;
        engine.setThread(t) ;
        this.manager = new ProcessEngineDriveManager(this.engine,this.driver) ;
    }
    
    /**
     * Set the thread of the entire script execution
     * @param t set some thread-control
     * @see fenrolio.process.ProcessEngine
     */
    public void setThread( Thread t ) {
        engine.setThread(t) ;
    }
    
    /**
     * Formatting for Initialization the script-processor
     */
    public void init() {
        // Order matters. The engine is formatted first. Then the lazily connected drivers are
        // disposed and set to null, because the connect methods return early when their field is
        // non-null and would otherwise keep drivers tied to the old state. Last, the standard
        // drivers are registered on the formatted engine.
        engine.format() ;
        disposeDynamicConnecterDriver() ;
        addStandardDriver() ;
    }
    
    /**
     * Loads the "System" library from the specified directory into the engine.
     * 
     * @param dir the directory (as a File object) from that code-files are loaded
     * @see fenrolio.process.decode.ProcessCodeImporter
     */
    public void loadSystemLibrary( File dir ) {
        // A new importer is made for each call and its resources are released once the fixed
        // "System" library has been loaded.
        ProcessCodeImporter importer = new ProcessCodeImporter(engine,this) ;
        importer.setMainDirectory(dir) ;
        importer.load_INTERNAL_FILENAME( "System" ) ;
        
        importer.disposeResource() ;
        importer = null ;
    }
    
    /**
     * Dispose all resources
     */
    public void dispose() {
        disposeResource() ;
    }
    
    /**
     * execute Script programs
     * 
     *@param args the command-line arguments
     *@see fenrolio.process.ProcessEngine
     */
    public void process(String[] args) {
        // disposeResource sets engine to null, so after disposal this method does nothing.
        if( null != engine ) {
            engine.process( args ) ;
            if( null == manager ) {
                manager = new ProcessEngineDriveManager( engine, driver ) ;
            }
        }
    }
    
    /**
     * Forced to exit the script execution.
     */
    public void exit() {
        // Does nothing after disposeResource has cleared the engine.
        if( null != engine ) {
            engine.exit();
        }
    }
    
    /**
     * Load a specified script program from indicated url.
     * 
     * @param url the location URL of the script program
     *@see fenrolio.process.decode.ProcessDecoder
     */
    public void load( URL url ) {
        // The URL path keeps percent-escapes, which are decoded here. For example, "my%20prog.txt"
        // becomes "my prog.txt". UTF-8 is always supported by the JVM, so the catch block is never
        // entered.
        String path = new File(url.getFile()).getPath() ;
        try {
            path = URLDecoder.decode(path,"UTF-8") ;
        } catch ( UnsupportedEncodingException e ) {}
        File file = new File( path ) ;
        
        // Splitting on a literal dot: "prog.txt" gives 2 parts and passes, while "my.prog.txt"
        // gives 3 and triggers the warning. This is a warning only; loading continues after the
        // dialog, which blocks the calling thread until it is dismissed.
        if( 3 <= file.getName().split("\\.").length ) {
            if( locale.isJapanese() ) {
                javax.swing.JOptionPane.showMessageDialog(null,"ファイル名に、拡張子以外でドット「.」記号を使用する事はできません。") ;
            } else {
                javax.swing.JOptionPane.showMessageDialog(null,"Cannot use a dot \".\" in the program's file name, excluding the file extention.") ;
            }
        }
        
        // The System library is loaded from the program's own directory before the program is
        // decoded. getParentFile returns null when the path has no parent component.
        loadSystemLibrary(file.getParentFile()) ;
        
        ProcessDecoder decoder = new ProcessDecoder( engine, this ) ;
        decoder.decode( url ) ;
        // Decode errors are reported through outputDecodeErrorMessage. The decoder is disposed
        // after a normal return either way.
        if( decoder.hasError() ) {
            outputDecodeErrorMessage() ;
        }
        
        decoder.disposeResource() ;
        decoder = null ;
    }
    
    /**
     * Load a specified script program from indicated file in the indicated directory in the local.
     *@param programName the name of the file in which the script program
     *@param parentPath the parent path of the program file
     *@see fenrolio.process.decode.ProcessDecoder
     */
    public void load( String programName, File parentPath ) {
        load( programName, parentPath, "UNKNOWN_PROGRAM" ) ;
    }
    
    /**
     * Load a specified script program from indicated file in the indicated directory in the local.
     * (passed as string) by specifying the program name.
     * @param programName the name of the file in which the script program
     * @param parentPath the parent path of the program file
     * @param untitledProgramName the untitled program name which is set to the script when its program name is unknown
     * @see fenrolio.process.decode.ProcessDecoder
     */
    public void load( String programName, File parentPath, String untitledProgramName ) { 
        // The dot check here is applied to untitledProgramName, not to programName. Loading
        // continues after the warning.
        if( 3 <= untitledProgramName.split("\\.").length ) {
            if( locale.isJapanese() ) {
                javax.swing.JOptionPane.showMessageDialog(null,"ファイル名に、拡張子以外でドット「.」記号を使用する事はできません。") ;
            } else {
                javax.swing.JOptionPane.showMessageDialog(null,"Cannot use a dot \".\" in the program's file name, excluding the file extention.") ;
            }
        }
        
        loadSystemLibrary(parentPath) ;
        
        ProcessDecoder decoder = new ProcessDecoder( engine, this ) ;
        decoder.decode( programName, parentPath, untitledProgramName ) ;
        if( decoder.hasError() ) {
            outputDecodeErrorMessage() ;
        }
        
        decoder.disposeResource() ;
        decoder = null ;
    }
    
    /**
     * Load a set of specified scripts program from indicated file in the indicated directory in the local.
     * by specifying the program name.
     * 
     * @param programNames The array of the file names in which the script program
     * @param parentPath the parent path of the program file
     * @param untitledProgramNames the array of untitled program names which are set to the script when its program name is unknown
     * @see fenrolio.process.decode.ProcessDecoder
     */
    public void load( String[] programNames, File parentPath, String[] untitledProgramNames ) { 
        // One decoder is used for the whole batch, with buffering of the imported list switched on
        // before any decode. untitledProgramNames must have at least as many entries as
        // programNames, or the loop throws ArrayIndexOutOfBoundsException. Errors are checked once
        // after the loop, so a single report covers the batch.
        loadSystemLibrary(parentPath) ;
        
        ProcessDecoder decoder = new ProcessDecoder( engine, this ) ;
        decoder.setBufferingImportedListState(true) ;
        for( int i = 0 ; i < programNames.length ; i ++ ) {
            if( 3 <= untitledProgramNames[i].split("\\.").length ) {
                if( locale.isJapanese() ) {
                    javax.swing.JOptionPane.showMessageDialog(null,"ファイル名に、拡張子以外でドット「.」記号を使用する事はできません。") ;
                } else {
                    javax.swing.JOptionPane.showMessageDialog(null,"Cannot use a dot \".\" in the program's file name, excluding the file extention.") ;
                }
            }
            
            decoder.decode( programNames[i], parentPath, untitledProgramNames[i] ) ;
        }
        if( decoder.hasError() ) {
            outputDecodeErrorMessage() ;
        }
        
        decoder.disposeResource() ;
        decoder = null ;
    }
    
    /**
     * Load a specified internal library from the indicated directory in the local.
     * 
     * @param programName The name of the internal program
     * @param parentPath the parent path of the library
     * @see fenrolio.process.decode.ProcessDecoder
     */
    public void loadInternalLibrary( String programName, File parentPath ) { 
        // Unlike load, this does not load the System library first.
        ProcessDecoder decoder = new ProcessDecoder( engine, this ) ;
        decoder.decodeInternalLibrary( programName, parentPath ) ;
        if( decoder.hasError() ) {
            outputDecodeErrorMessage() ;
        }
        
        decoder.disposeResource() ;
        decoder = null ;
    }
    
    /**
     * Load a specified script program from indicated file in the indicated directory in the local.
     * by specifying the program name.
     * 
     * @param programName the name of the file in which the script program
     * @see fenrolio.process.decode.ProcessDecoder
     */
    public void load( String programName ) {
        // Uses the class-wide directory computed in the static initializer from java.class.path.
        load( programName, jarLocationDir ) ;
    }
    
    /**
     * Load a specified script program from indicated file in the indicated directory in the local.
     * by specifying the program name.
     * 
     * @param programName The name of the internal program
     * @see fenrolio.process.decode.ProcessDecoder
     */
    public void loadInternalLibrary( String programName ) {
        loadInternalLibrary( programName, jarLocationDir ) ;
    }
    
    /**
     * Output the error message
     */
    public void outputDecodeErrorMessage() {
        // Builds a localized message whose language follows the shared locale flag, and prints it
        // to the standard error output.
        String nl = System.getProperty("line.separator") ;
        String errMsg = "" ;
        errMsg += "--------------------------------------------------" ;
        errMsg += System.getProperty("line.separator") ;
        errMsg += "ERROR" ;
        errMsg += nl ;
        if( locale.isJapanese() ){
            errMsg += "プログラムコードの全体的な構造が正常でなかったため、解釈できませんでした。" + nl ;
            errMsg += "この原因には以下のようなものが推測されます：" + nl ;
            errMsg += nl ;
            errMsg += "* ブロックの記号「 { 」または「 } 」がどこかで欠落している場合" + nl ;
            errMsg += "　　対策：コード内の「 { 」と「 } 」の対応関係が正しいかを再確認してください。" + nl ;
            errMsg += nl ;
            errMsg += "* 文字列代入部のダブルクウォーテーション記号「 \" 」が抜けている" + nl ;
            errMsg += "　　対策：文字列リテラルが正しく記述されているかを確認してください。" + nl ;
            errMsg += nl ;
            errMsg += "* 文字列値の中のダブルクウォーテーション記号「 \" 」がエスケープされていない" + nl ;
            errMsg += "　　対策：文字列リテラルが正しく記述されているかを確認してください。" + nl ;
            errMsg += nl ;
            errMsg += "* import または include しているライブラリのファイルが存在しない場合" + nl ;
            errMsg += "　　対策：ファイルが正しい場所に存在しているかを確認してください。" + nl ;
            errMsg += nl ;
            errMsg += "* 文字コードの自動認識に失敗している場合" + nl ;
            errMsg += "　　対策：プログラムの先頭行で下記のように記述し、文字コードを指定してください。" + nl ;
            errMsg += "　　　[例1]coding Shift_JIS ;" + nl ;
            errMsg += "　　　[例2]coding EUC-JP ;" + nl ;
            errMsg += "　　　[例3]coding UTF-8 ;" + nl ;
            errMsg += "　　　[例4]coding UTF-16 ;" + nl ;
            errMsg += "　　　[例5]coding UTF-32 ;" + nl ;
        } else {
            errMsg += "Failed to parse the program code because its global structure is incorrect." + nl ;
            errMsg += "The followings are the guessed causes:" + nl ;
            errMsg += nl ;
            errMsg += "* A block-beginning symbol \"{\" or a block-end symbol \"}\" is deficient:" + nl ;
            errMsg += "    How to Fix: Check the correspondence between \"{\" and \"}\" in the code." + nl ;
            errMsg += nl ;
            errMsg += "* Lacking a double-quatation '\"'' at the beginning/end of a string literal:" + nl ;
            errMsg += "    How to Fix: Check the correctness of string literals in the code." + nl ;
            errMsg += nl ;
            errMsg += "* Forgetting to escape a double-quatation '\"'' in a string literal:" + nl ;
            errMsg += "    How to Fix: Check the correctness of string literals in the code." + nl ;
            errMsg += nl ;
            errMsg += "* The \"import\"-ed or \"include\"-ed library does not exist:" + nl ;
            errMsg += "    How to Fix: Check that it exists at the correct location." + nl ;
            errMsg += nl ;
            errMsg += "* Failed to recognize the character-set automatically:" + nl ;
            errMsg += "    How to Fix: Declare the character-set explicitly at the first line of the code, as follows:" + nl ;
            errMsg += "       coding UTF-8 ;" + nl ;
            errMsg += "         or " + nl ;
            errMsg += "       coding Shift_JIS ;" + nl ;
            errMsg += "         or " + nl ;
            errMsg += "       coding EUC-JP ;" + nl ;
        }
        errMsg += nl ;
        errMsg += "" ;
        System.err.print(errMsg) ;
    }
    
    /**
     * Whether or not program-decoding encountered errors in this processor, or not
     * @return if it is that, TRUE. If not, FALSE
     */
    public boolean hasError() {
        // Throws NullPointerException after disposeResource, which sets engine to null. The same
        // holds for the other methods that use engine without a null check.
        return ( engine.hasError() ) ;
    }
    
    /**
     * Print error log information in the processor if the error exists in the executed program.
     * @return the error message string
     */
    public String getErrorMessage() {
        return ( engine.getErrorMessage() ) ;
    }
    
    /**
     * Preparing the processor (initializer of the package environment)
     * @see fenrolio.process.ProcessEngine
     */
    public void ready() {
        engine.ready() ;
    }
    
    /**
     * Return the current unique process engine instance
     * 
     * @return the instance o the engine processing a script application
     * @see fenrolio.process.ProcessEngine
     */
    public ProcessEngine getProcessEngine() {
        return engine ;
    }
    
    /**
     * Set some drive interfaces to this processor through the Drive Manager object.
     * 
     * @param driver the drive interface
     * @see fenrolio.process.ProcessEngineDriveInterface
     * @see fenrolio.process.ScriptProcessor
     */
    public void setProcessEngineDriveInterface( ProcessEngineDriveInterface driver ) {
        // The same interface is handed to both the engine and the manager. manager is non-null
        // after either constructor but becomes null after disposeResource.
        this.driver = driver ;
        engine.addProcessEngineDriveInterface(this.driver) ;
        manager.setProcessEngineDriveInterface(this.driver) ;
    }
    
    /**
     * Returns the 2D-graphics-operation driver.
     * If the operation driver does not exist, this method connect the driver will be connected to the script applocation at first.
     * @return the graphics operation driver instance 
     */
    public Graph2DProcessDriver getGraph2DProcessDriver() {
        // Connects on first use. The result may still be null when 2D graph support is not
        // detected, so callers must check it.
        if( null == graph2DDriver ) {
            connectGraph2DProcessDriver() ;
        }
        return (graph2DDriver) ;
    }
    
    /**
     * Returns the 3D-graphics-operation driver.
     * If the operation driver does not exist, this method connect the driver will be connected to the script applocation at first.
     * @return the graphics operation driver instance 
     */
    public Graph3DProcessDriver getGraph3DProcessDriver() {
        // Connects on first use. The result may still be null when 3D graph support is not
        // detected.
        if( null == graph3DDriver ) {
            connectGraph3DProcessDriver() ;
        }
        return (graph3DDriver) ;
    }
    
    /**
     * Dispose all resources of this object on the memory.
     */
    public void disposeResource() {
        // The null checks let a second call pass without dereferencing the already cleared engine
        // and manager.
        if( null != engine ) {
            engine.disposeResource() ;
        }
        if( null != manager ) {
            manager.disposeResource() ;
        }
        
        engine = null ;
        manager = null ;
        driver = null ;
        fileIODriver = null ;
        systemDriver = null ;
        graphDriver = null ;
        graphicsDriver = null ;
        graphics2DDriver = null ;
        graphics3DDriver = null ;
        guiDriver = null ;
        stringDriver = null ;
        nativeDriver = null ;
        threadDriver = null ;
        fileDriver = null ;
        timeDriver = null ;
        soundDriver = null ;
    }
    
    /**
     * Disused
     * @param freq Disused
     */
    public void outputDriveFrequency( long freq ) {
    }
    
    /**
     * Disused
     * @param frequency Disused
     */
    public void outputDriveFrequency( String frequency ) {
    }
    
    // ### Processor-Kernels of the Standard Libraries ###
    
    /**
     * add original kernel program codes
     * @param kernel a supplemental kernel
     */
    public void addFunctionProcessKernel( FunctionCallKernel kernel ) {
        this.engine.addFunctionProcessKernel( kernel ) ;
    }
    
    /**
     * Connecting Driver Instances to the ProcessEngine instance 
     * 
     * @param connection the driver interface instance to be connected
     * @see fenrolio.process.connection.GeneralProcessConnectionInterface
     */
    public void addProcessConnectionInterface( GeneralProcessConnectionInterface connection ) {
        this.engine.addProcessConnectionInterface( connection ) ;
    }
    
    /**
     * dispose the connection to dynamic connecting-partnar drivers (graphics, GUI, string, thread, time and sound drivers)
     */
    public void disposeDynamicConnecterDriver() {
        // Each driver is disposed before its field is cleared, so the next connect call builds a
        // fresh one. The standard drivers (system, file, file I/O, native, graph) are not touched
        // here; addStandardDriver replaces them.
        if( null != graph2DDriver ) { graph2DDriver.disposeResource() ; graph2DDriver = null ; }
        if( null != graph3DDriver ) { graph3DDriver.disposeResource() ; graph3DDriver = null ; }
        if( null != graphicsDriver ) { graphicsDriver.disposeResource() ; graphicsDriver = null ; }
        if( null != graphicsDriver ) { graphicsDriver.disposeResource() ; graphicsDriver = null ; }
        if( null != graphics2DDriver ) { graphics2DDriver.disposeResource() ; graphics2DDriver = null ; }
        if( null != graphics3DDriver ) { graphics3DDriver.disposeResource() ; graphics3DDriver = null ; }
        if( null != guiDriver ) { guiDriver.disposeResource() ; guiDriver = null ; }
        if( null != stringDriver ) { stringDriver.disposeResource() ; stringDriver = null ; }
        if( null != threadDriver ) { threadDriver.disposeResource() ; threadDriver = null ; }
        if( null != timeDriver ) { timeDriver.disposeResource() ; timeDriver = null ; }
        if( null != soundDriver ) { soundDriver.disposeResource() ; soundDriver = null ; }
    }
    
    /**
     * connect Graphicss2DProcessorDriver
     */
    public void connectGraph2DProcessDriver() {
        // Idempotent: a second call returns at once. When detectGraph2D is false nothing is
        // connected and graph2DDriver stays null. The shared graphics driver is connected first
        // because the new driver keeps a reference to it. The kernel functions are added last,
        // after format and wiring.
        if( null != graph2DDriver ) { return ; }
        
        if( true == GraphProcessDriverDetector.detectGraph2D() ) {
            connectGraphicsProcessDriver() ;
            
            graph2DDriver = new Graph2DProcessDriver() ;
            engine.addProcessConnectionInterface(graph2DDriver) ;
            graph2DDriver.format() ;
            
            graph2DDriver.engine = engine ;
            graph2DDriver.graphicsDriver = graphicsDriver ;
            
            FunctionCallKernel[] kernel = graph2DDriver.getKernel() ;
            engine.addFunctionProcessKernel(kernel) ;
        }
    }
    
    /**
     * connect Graphicss3DProcessorDriver
     */
    public void connectGraph3DProcessDriver() {
        // Same pattern as the 2D variant. Nothing is connected when detectGraph3D is false, and
        // the field then stays null.
        if( null != graph3DDriver ) { return ; }
        
        if( true == GraphProcessDriverDetector.detectGraph3D() ) {
            connectGraphicsProcessDriver() ;
            
            graph3DDriver = new Graph3DProcessDriver() ;
            engine.addProcessConnectionInterface(graph3DDriver) ;
            graph3DDriver.format() ;
            
            graph3DDriver.engine = engine ;
            graph3DDriver.graphicsDriver = graphicsDriver ;
            
            FunctionCallKernel[] kernel = graph3DDriver.getKernel() ;
            engine.addFunctionProcessKernel(kernel) ;
        }
    }
    
    /**
     * connect GraphicssProcessorDriver
     */
    public void connectGraphicsProcessDriver() {
        // Creates the single graphics driver shared by the 2D, 3D, GUI and graphics 2D/3D drivers.
        // Each of those connects it first. Because of the null check, they all receive the same
        // instance until disposeDynamicConnecterDriver clears it. No kernel is registered for this
        // driver itself.
        if( null != graphicsDriver ) { return ; }
        
        graphicsDriver = new GraphicsProcessDriver() ;
        engine.addProcessConnectionInterface(graphicsDriver) ;
        graphicsDriver.format() ;
        
        graphicsDriver.engine = engine ;
    }
    
    /**
     * connect Graphics2DProcessorDriver
     */
    public void connectGraphics2DProcessDriver() {
        // Connects graphics first because the constructor receives it.
        if( null != graphics2DDriver ) { return ; }
        
        connectGraphicsProcessDriver() ;
        
        graphics2DDriver = new Graphics2DProcessDriver(graphicsDriver) ;
        engine.addProcessConnectionInterface(graphics2DDriver) ;
        graphics2DDriver.format() ;
        
        graphics2DDriver.engine = engine ;
        
        FunctionCallKernel[] kernel = graphics2DDriver.getKernel() ;
        engine.addFunctionProcessKernel(kernel) ;
    }
    
    /**
     * connect Graphics3DProcessorDriver
     */
    public void connectGraphics3DProcessDriver() {
        // Needs both the graphics and the GUI driver, and both must exist before the constructor
        // below receives them. connectGUIProcessDriver also connects graphics, which is then a
        // no-op.
        if( null != graphics3DDriver ) { return ; }
        
        connectGraphicsProcessDriver() ;
        connectGUIProcessDriver() ;
        
        graphics3DDriver = new Graphics3DProcessDriver(graphicsDriver,guiDriver) ;
        engine.addProcessConnectionInterface(graphics3DDriver) ;
        graphics3DDriver.format() ;
        
        graphics3DDriver.engine = engine ;
        
        FunctionCallKernel[] kernel = graphics3DDriver.getKernel() ;
        engine.addFunctionProcessKernel(kernel) ;
    }
    
    /**
     * connect GUIProcessorDriver
     */
    public void connectGUIProcessDriver() {
        // Connects graphics first because the GUI driver's constructor receives it.
        if( null != guiDriver ) { return ; }
        
        connectGraphicsProcessDriver() ;
        
        guiDriver = new GUIProcessDriver(graphicsDriver) ;
        engine.addProcessConnectionInterface(guiDriver) ;
        guiDriver.format() ;
        
        guiDriver.engine = engine ;
        
        FunctionCallKernel[] kernel = guiDriver.getKernel() ;
        engine.addFunctionProcessKernel(kernel) ;
    }
    
    /**
     * connect StringProcessorDriver
     */
    public void connectStringProcessDriver() {
        // This method only registers and formats the driver. Unlike the thread, time and sound
        // drivers, no engine reference is set and no kernel is added here.
        if( null != stringDriver ) { return ; }
        
        stringDriver = new StringProcessDriver() ;
        engine.addProcessConnectionInterface(stringDriver) ;
        
        stringDriver.format() ;
    }
    
    /**
     * connect ThreadProcessorDriver
     */
    public void connectThreadProcessDriver() {
        if( null != threadDriver ) { return ; }
        
        threadDriver = new ThreadProcessDriver() ;
        engine.addProcessConnectionInterface(threadDriver) ;
        
        threadDriver.format() ;
        threadDriver.engine = engine ;
    }
    
    /**
     * connect TimeProcessorDriver
     */
    public void connectTimeProcessDriver() {
        if( null != timeDriver ) { return ; }
        
        timeDriver = new TimeProcessDriver() ;
        engine.addProcessConnectionInterface(timeDriver) ;
        
        timeDriver.format() ;
        timeDriver.engine = engine ;
    }
    
    /**
     * connect SoundProcessorDriver
     */
    public void connectSoundProcessDriver() {
        if( null != soundDriver ) { return ; }
        
        soundDriver = new SoundProcessDriver() ;
        engine.addProcessConnectionInterface(soundDriver) ;
        
        soundDriver.format() ;
        soundDriver.engine = engine ;
    }
    
    /**
     * register the default process drivers to this processor.
     */
    public void addStandardDriver() {
        // Registers only the system, graph, file I/O, file and native drivers. The graphics, GUI,
        // string, thread, time and sound drivers are attached later through their connect methods.
        // Detection runs before any driver is created.
        boolean supportedGraph2D = GraphProcessDriverDetector.detectGraph2D() ;
        boolean supportedGraph3D = GraphProcessDriverDetector.detectGraph3D() ;
        // Only the native driver is disposed before being replaced; the other standard fields are
        // simply overwritten.
        if( null != nativeDriver ) { nativeDriver.disposeResource() ; }
        
        systemDriver = new SystemProcessDriver(this.engine) ;
        graphDriver = new GraphProcessDriver() ;
        fileIODriver = new FileIOProcessDriver() ;
        fileDriver = new FileProcessDriver() ;
        nativeDriver = new NativeProcessDriver() ;
        
        engine.addProcessConnectionInterface(systemDriver) ;
        engine.addProcessConnectionInterface(fileIODriver) ;
        engine.addProcessConnectionInterface(graphDriver) ;
        engine.addProcessConnectionInterface(nativeDriver) ;
        engine.addProcessConnectionInterface(fileDriver) ;
        
        systemDriver.format() ;
        nativeDriver.format() ;
        fileDriver.format() ;
        
        fileIODriver.engine = engine ;
        nativeDriver.engine = engine ;
        fileDriver.engine = engine ;
        
        // graphDriver gets an engine reference only when both 2D and 3D support are detected;
        // otherwise its engine field is left as constructed.
        if( true == supportedGraph2D && true == supportedGraph3D ) {
            graphDriver.engine = engine ;
        }
        
        // Only the system and file I/O drivers contribute kernel functions at this stage.
        FunctionCallKernel[] kernel = systemDriver.getKernel() ;
        engine.addFunctionProcessKernel(kernel) ;
        
        kernel = fileIODriver.getKernel() ;
        engine.addFunctionProcessKernel(kernel) ;
    }
    
    /**
     * register all process drivers to this processor at once.
     */
    public void ___addStandardDriver() {
        // Eager variant: creates, registers, formats and wires every driver in one call. The graph
        // 2D/3D drivers are created only when detected. Every later use of them is guarded by the
        // same flags, because those fields otherwise keep whatever value they had before.
        boolean supportedGraph2D = GraphProcessDriverDetector.detectGraph2D() ;
        boolean supportedGraph3D = GraphProcessDriverDetector.detectGraph3D() ;
        if( null != graphicsDriver ) { graphicsDriver.disposeResource() ; }
        if( null != graphics2DDriver ) { graphics2DDriver.disposeResource() ; }
        if( null != graphics3DDriver ) { graphics3DDriver.disposeResource() ; }
        if( null != guiDriver ) { guiDriver.disposeResource() ; }
        if( null != stringDriver ) { stringDriver.disposeResource() ; }
        if( null != nativeDriver ) { nativeDriver.disposeResource() ; }
        if( null != threadDriver ) { threadDriver.disposeResource() ; }
        if( null != graphicsDriver ) { graphicsDriver.disposeResource() ; }
        if( null != timeDriver ) { timeDriver.disposeResource() ; }
        if( null != soundDriver ) { soundDriver.disposeResource() ; }
        
        systemDriver = new SystemProcessDriver(this.engine) ;
        graphDriver = new GraphProcessDriver() ;
        if( true == supportedGraph2D ) { graph2DDriver = new Graph2DProcessDriver() ; }
        if( true == supportedGraph3D ) { graph3DDriver = new Graph3DProcessDriver() ; }
        fileIODriver = new FileIOProcessDriver() ;
        graphicsDriver = new GraphicsProcessDriver() ;
        guiDriver = new GUIProcessDriver(graphicsDriver) ;
        graphics2DDriver = new Graphics2DProcessDriver(graphicsDriver) ;
        // Constructed after graphicsDriver and guiDriver, which it receives as arguments.
        graphics3DDriver = new Graphics3DProcessDriver(graphicsDriver,guiDriver) ;
        stringDriver = new StringProcessDriver() ;
        nativeDriver = new NativeProcessDriver() ;
        threadDriver = new ThreadProcessDriver() ;
        fileDriver = new FileProcessDriver() ;
        timeDriver = new TimeProcessDriver() ;
        soundDriver = new SoundProcessDriver() ;
        
        engine.addProcessConnectionInterface(systemDriver) ;
        engine.addProcessConnectionInterface(fileIODriver) ;
        engine.addProcessConnectionInterface(graphDriver) ;
        if( true == supportedGraph2D ) { engine.addProcessConnectionInterface(graph2DDriver) ; }
        if( true == supportedGraph3D ) { engine.addProcessConnectionInterface(graph3DDriver) ; }
        engine.addProcessConnectionInterface(graphicsDriver) ;
        engine.addProcessConnectionInterface(graphics2DDriver) ;
        engine.addProcessConnectionInterface(graphics3DDriver) ;
        engine.addProcessConnectionInterface(guiDriver) ;
        engine.addProcessConnectionInterface(stringDriver) ;
        engine.addProcessConnectionInterface(nativeDriver) ;
        engine.addProcessConnectionInterface(threadDriver) ;
        engine.addProcessConnectionInterface(fileDriver) ;
        engine.addProcessConnectionInterface(timeDriver) ;
        engine.addProcessConnectionInterface(soundDriver) ;
        
        systemDriver.format() ;
        if( true == supportedGraph2D ) { graph2DDriver.format() ; }
        if( true == supportedGraph3D ) { graph3DDriver.format() ; }
        graphicsDriver.format() ;
        graphics2DDriver.format() ;
        graphics3DDriver.format() ;
        guiDriver.format() ;
        stringDriver.format() ;
        nativeDriver.format() ;
        threadDriver.format() ;
        fileDriver.format() ;
        timeDriver.format() ;
        soundDriver.format() ;
        
        fileIODriver.engine = engine ;
        if( true == supportedGraph2D && true == supportedGraph3D ) {
            graphDriver.engine = engine ;
        }
        if( true == supportedGraph2D ) { graph2DDriver.engine = engine ; }
        if( true == supportedGraph3D ) { graph3DDriver.engine = engine ; }
        graphicsDriver.engine = engine ;
        graphics2DDriver.engine = engine ;
        graphics3DDriver.engine = engine ;
        guiDriver.engine = engine ;
        nativeDriver.engine = engine ;
        threadDriver.engine = engine ;
        fileDriver.engine = engine ;
        timeDriver.engine = engine ;
        soundDriver.engine = engine ;
        
        if( true == supportedGraph2D ) {
            graph2DDriver.graphicsDriver = graphicsDriver ;
        }
        if( true == supportedGraph3D ) {
            graph3DDriver.graphicsDriver = graphicsDriver ;
        }
        
        FunctionCallKernel[] kernel = systemDriver.getKernel() ;
        engine.addFunctionProcessKernel(kernel) ;
        
        kernel = fileIODriver.getKernel() ;
        engine.addFunctionProcessKernel(kernel) ;
        
        kernel = guiDriver.getKernel() ;
        engine.addFunctionProcessKernel(kernel) ;
        
        kernel = graphics2DDriver.getKernel() ;
        engine.addFunctionProcessKernel(kernel) ;
        
        kernel = graphics3DDriver.getKernel() ;
        engine.addFunctionProcessKernel(kernel) ;
        
        // The 3D and 2D graph kernels are added only when the matching driver was created above.
        if( true == supportedGraph3D ) {
            kernel = graph3DDriver.getKernel() ;
            engine.addFunctionProcessKernel(kernel) ;
        }
        if( true == supportedGraph2D ) {
            kernel = graph2DDriver.getKernel() ;
            engine.addFunctionProcessKernel(kernel) ;
        }
        
    }
    
}
