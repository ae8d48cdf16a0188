package fenrolio.process.driver;

import fenrolio.process.ProcessEngine;
import fenrolio.process.connection.GeneralProcessConnectionInterface;

/**
 * The size-adjuster driver of the image objects. It is never formatted, and it gets the engine only
 * when both graph kinds are detected, so it must work without one.
 * <p>
 * It holds no kernels and serves no commands; it only takes its place among the processor's drivers.
 */
public class GraphProcessDriver implements GeneralProcessConnectionInterface {
    /**
     * The engine this driver belongs to
     */
    public ProcessEngine engine ;

    /**
     * The constructor of this class
     */
    public GraphProcessDriver() {
        // There is no format or disposeResource here, and no method reads engine, so a null engine
        // is fine.
        super() ;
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
