package fenrolio.process.driver;

import fenrolio.process.ProcessEngine;
import fenrolio.process.connection.GeneralProcessConnectionInterface;

/**
 * The default file driver.
 * <p>
 * It holds no kernels and serves no commands; it only takes its place among the processor's drivers.
 */
public class FileProcessDriver implements GeneralProcessConnectionInterface {
    /**
     * The engine this driver belongs to
     */
    public ProcessEngine engine ;

    /**
     * The constructor of this class
     */
    public FileProcessDriver() {
        // Nothing else is set up; the engine field stays null until a caller assigns it.
        super() ;
    }

    /**
     * Formatting for initialization; there is no state to reset
     */
    public void format() {
    }

    @Override
    public boolean isProcessable( String command ) {
        // False for every command, null included, since the argument is never read.
        return false ;
    }

    @Override
    public String[] process( String command, String[] arguments ) {
        // A new empty array on each call, never null; the arguments are ignored.
        return ( new String[0] ) ;
    }
}
