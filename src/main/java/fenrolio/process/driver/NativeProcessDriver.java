package fenrolio.process.driver;

import fenrolio.process.ProcessEngine;
import fenrolio.process.connection.GeneralProcessConnectionInterface;

/**
 * The information/operation driver to the native system. Host processes are run by the host program
 * through fenrolio.system.kernel.process.SystemNativeProcess, whose engine and id the host sets.
 * <p>
 * It holds no kernels and serves no commands; it only takes its place among the processor's drivers.
 */
public class NativeProcessDriver implements GeneralProcessConnectionInterface {
    /**
     * The engine this driver belongs to
     */
    public ProcessEngine engine ;

    /**
     * The constructor of this class
     */
    public NativeProcessDriver() {
        // The engine field stays null until a caller assigns it.
        super() ;
    }

    /**
     * Formatting for initialization; there is no state to reset
     */
    public void format() {
    }

    /**
     * Dispose all resources; there are none, so a second call is harmless too
     */
    public void disposeResource() {
    }

    @Override
    public boolean isProcessable( String command ) {
        // False for every command, null included, since the argument is never read.
        return false ;
    }

    @Override
    public String[] process( String command, String[] arguments ) {
        // An empty result rather than null; the arguments are ignored.
        return ( new String[0] ) ;
    }
}
