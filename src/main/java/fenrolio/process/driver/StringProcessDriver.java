package fenrolio.process.driver;

import fenrolio.process.connection.GeneralProcessConnectionInterface;

/**
 * The string operation driver. ScriptProcessor gives it no engine.
 * <p>
 * It holds no kernels and serves no commands; it only takes its place among the processor's drivers.
 */
public class StringProcessDriver implements GeneralProcessConnectionInterface {

    /**
     * The constructor of this class
     */
    public StringProcessDriver() {
        // There is no engine field, so nothing needs to be set after construction.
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
        // False for every command, null included.
        return false ;
    }

    @Override
    public String[] process( String command, String[] arguments ) {
        // An empty result rather than null; the arguments are ignored.
        return ( new String[0] ) ;
    }
}
