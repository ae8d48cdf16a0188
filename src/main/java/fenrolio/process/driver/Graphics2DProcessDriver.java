package fenrolio.process.driver;

import fenrolio.process.ProcessEngine;
import fenrolio.process.connection.GeneralProcessConnectionInterface;
import fenrolio.process.kernel.FunctionCallKernel;

/**
 * The simple 2D graphics-resource manager/loader driver.
 * <p>
 * It holds no kernels and serves no commands; it only takes its place among the processor's drivers.
 */
public class Graphics2DProcessDriver implements GeneralProcessConnectionInterface {
    /**
     * The engine this driver belongs to
     */
    public ProcessEngine engine ;
    /**
     * The shared graphics-resource driver given to the constructor
     */
    GraphicsProcessDriver graphicsDriver ;

    /**
     * The constructor of this class
     * @param graphicsDriver the shared graphics-resource driver
     */
    public Graphics2DProcessDriver( GraphicsProcessDriver graphicsDriver ) {
        super() ;
        // Kept as given, with no null check; no method of this class reads it.
        this.graphicsDriver = graphicsDriver ;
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
        // A new zero-length array on each call, never null, so callers can loop over it without a
        // check.
        return ( new FunctionCallKernel[0] ) ;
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
