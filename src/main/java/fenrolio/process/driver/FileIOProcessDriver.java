package fenrolio.process.driver;

import java.util.Arrays;

import fenrolio.io.TSVVertexWriter;
import fenrolio.process.ProcessEngine;
import fenrolio.process.connection.GeneralProcessConnectionInterface;
import fenrolio.process.io.FileIOEngine;
import fenrolio.process.io.function.Function_append;
import fenrolio.process.io.function.Function_close;
import fenrolio.process.io.function.Function_open;
import fenrolio.process.io.function.Function_write;
import fenrolio.process.kernel.FunctionCallKernel;

/**
 * The file input/output driver: scripts open a file in one of the four modes, get its file ID,
 * write to it with write / writeln and close it.
 * A WRITE mode writes each line through its writer at once; a BUFFER mode keeps the text in
 * memory and writes it out on close. The plain modes separate values with tabs, the CSV modes
 * with commas.
 * <p>
 * All the per-ID arrays are made here, because ScriptProcessor never formats this driver. An ID
 * that is not open has the mode 0, which matches none of the four modes.
 */
public class FileIOProcessDriver implements GeneralProcessConnectionInterface {
    /**
     * The mode of a tab-separated file written line by line
     */
    public static final int WRITE_FILE = 1 ;
    /**
     * The mode of a tab-separated file written on close
     */
    public static final int BUFFER_FILE = 2 ;
    /**
     * The mode of a comma-separated file written line by line
     */
    public static final int WRITE_CSV_FILE = 3 ;
    /**
     * The mode of a comma-separated file written on close
     */
    public static final int BUFFER_CSV_FILE = 4 ;

    /**
     * The engine this driver belongs to
     */
    public ProcessEngine engine ;
    /**
     * The line feed code ending each line
     */
    public String LFC = System.getProperty("line.separator") ;
    /**
     * The mode of each file ID (0 when the ID is not open)
     */
    public int[] mode = new int[16] ;
    /**
     * The path of each file ID
     */
    String[] path = new String[16] ;
    /**
     * The writer of each file ID opened in WRITE_FILE mode
     */
    public TSVVertexWriter[] writer = new TSVVertexWriter[16] ;
    /**
     * The writer of each file ID opened in WRITE_CSV_FILE mode
     */
    public TSVVertexWriter[] writerCSV = new TSVVertexWriter[16] ;
    /**
     * The text of each file ID opened in a BUFFER mode, written out on close
     */
    public StringBuffer[] buffer = new StringBuffer[16] ;
    /**
     * The input/output engine of each open file ID
     */
    public FileIOEngine[] ioEngine = new FileIOEngine[16] ;

    /**
     * The constructor of this class
     */
    public FileIOProcessDriver() {
        super() ;
    }

    /**
     * Opens a file for writing: a WRITE mode creates (or empties) the file at once, a BUFFER mode
     * only when the file is closed.
     * @param filePath the path of the file
     * @param fileMode WRITE_FILE, BUFFER_FILE, WRITE_CSV_FILE or BUFFER_CSV_FILE
     * @return the file ID, or -1 if the mode is none of the four
     */
    public synchronized int open( String filePath, int fileMode ) {
        // The modes are 1 to 4; 0 is kept to mean an ID that is not open.
        if( fileMode < WRITE_FILE || BUFFER_CSV_FILE < fileMode ) { return -1 ; }
        // The lowest ID that is not open is reused; the arrays grow when every ID is in use.
        int id = 0 ;
        while( id < mode.length && 0 != mode[id] ) { id ++ ; }
        if( id == mode.length ) {
            // All six arrays double together, so an ID indexes each of them: when the 16 IDs are
            // in use, the arrays grow to 32 and the new ID is 16.
            int length = mode.length * 2 ;
            mode = Arrays.copyOf(mode, length) ;
            path = Arrays.copyOf(path, length) ;
            writer = Arrays.copyOf(writer, length) ;
            writerCSV = Arrays.copyOf(writerCSV, length) ;
            buffer = Arrays.copyOf(buffer, length) ;
            ioEngine = Arrays.copyOf(ioEngine, length) ;
        }
        mode[id] = fileMode ;
        path[id] = filePath ;
        if( WRITE_FILE == fileMode ) {
            writer[id] = new TSVVertexWriter(filePath) ;
        } else if( WRITE_CSV_FILE == fileMode ) {
            writerCSV[id] = new TSVVertexWriter(filePath) ;
        } else {
            // Both BUFFER modes keep their text here; the separators are applied when the values
            // are written.
            buffer[id] = new StringBuffer() ;
        }
        // Each open ID gets its own input/output engine, which holds the ID.
        ioEngine[id] = new FileIOEngine(this, id) ;
        return id ;
    }

    /**
     * Closes a file: a BUFFER mode writes its text to the file here.
     * @param id the file ID
     * @return TRUE if the ID was open, FALSE if not
     */
    public synchronized boolean close( int id ) {
        // An ID out of range or already closed gives false, so a second close of the same ID does
        // nothing.
        if( id < 0 || mode.length <= id || 0 == mode[id] ) { return false ; }
        if( null != writer[id] ) { writer[id].close() ; }
        if( null != writerCSV[id] ) { writerCSV[id].close() ; }
        if( null != buffer[id] ) {
            TSVVertexWriter fileWriter = new TSVVertexWriter(path[id]) ;
            // The buffered text already carries its line feeds, so the writer adds none.
            fileWriter.setLineFeedCode("") ;
            fileWriter.write(buffer[id].toString()) ;
            fileWriter.close() ;
        }
        // Clearing every slot lets the next open reuse this ID.
        mode[id] = 0 ;
        path[id] = null ;
        writer[id] = null ;
        writerCSV[id] = null ;
        buffer[id] = null ;
        ioEngine[id] = null ;
        return true ;
    }

    /**
     * Returns the kernels of this driver: open, close, write and writeln, and write and writeln
     * under their internal names ___write and ___writeln as well.
     * @return the kernels
     */
    public FunctionCallKernel[] getKernel() {
        // write is a Function_append and writeln is a Function_write. The same two classes are
        // added again at the end under their own names.
        Function_append write = new Function_append(this) ;
        write.setFunctionName("write") ;
        Function_write writeln = new Function_write(this) ;
        writeln.setFunctionName("writeln") ;
        return ( new FunctionCallKernel[] {
            new Function_open(this), new Function_close(this), write, writeln,
            new Function_append(this), new Function_write(this)
        } ) ;
    }

    /**
     * No command is served: the functions of this driver are its kernels.
     */
    @Override
    public boolean isProcessable( String command ) {
        // Always false, so no command is passed to process, which returns an empty array.
        return false ;
    }

    @Override
    public String[] process( String command, String[] arguments ) {
        return ( new String[0] ) ;
    }
}
