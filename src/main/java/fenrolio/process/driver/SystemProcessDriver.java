package fenrolio.process.driver;

import fenrolio.process.ProcessEngine;
import fenrolio.process.connection.GeneralProcessConnectionInterface;
import fenrolio.process.kernel.FunctionCallKernel;

/**
 * The default system driver (only for user interaction). It receives the engine through its constructor.
 * <p>
 * It holds no kernels and serves no commands; it only takes its place among the processor's drivers.
 */
public class SystemProcessDriver implements GeneralProcessConnectionInterface {
    /**
     * The engine this driver belongs to
     */
    public ProcessEngine engine ;

    /**
     * The constructor of this class
     * @param engine the engine this driver belongs to
     */
    public SystemProcessDriver( ProcessEngine engine ) {
        super() ;
        // A null engine is stored as given; no method of this class reads it.
        this.engine = engine ;
    }

    /**
     * Formatting for initialization; there is no state to reset
     */
    public void format() {
    }

    /**
     * Returns the kernels of this driver
     * @return an empty array: this driver has no functions
     */
    public FunctionCallKernel[] getKernel() {
        // A new zero-length array on each call, never null.
        return ( new FunctionCallKernel[0] ) ;
    }

    @Override
    public boolean isProcessable( String command ) {
        // False for every command, null included.
        return false ;
    }

    @Override
    public String[] process( String command, String[] arguments ) {
        // An empty result rather than null; the arguments are ignored.
        return ( new String[0] ) ;
    }
}
