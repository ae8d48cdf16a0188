package fenrolio.process.driver;

import fenrolio.process.ProcessEngine;
import fenrolio.process.connection.GeneralProcessConnectionInterface;
import fenrolio.process.kernel.FunctionCallKernel;

/**
 * The 3D drawing driver. It is connected only when GraphProcessDriverDetector detects 3D graph
 * support, which no build of this code base ships.
 * <p>
 * It holds no kernels and serves no commands; it only takes its place among the processor's drivers.
 */
public class Graph3DProcessDriver implements GeneralProcessConnectionInterface {
    /**
     * The engine this driver belongs to
     */
    public ProcessEngine engine ;
    /**
     * The shared graphics-resource driver
     */
    public GraphicsProcessDriver graphicsDriver ;

    /**
     * The constructor of this class
     */
    public Graph3DProcessDriver() {
        // graphicsDriver is not set here; it stays null until the public field is assigned.
        super() ;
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
