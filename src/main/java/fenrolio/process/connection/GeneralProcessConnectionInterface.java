package fenrolio.process.connection;

/**
 * This interface represents a connector that serves commands to script programs.
 * A command that a connector accepts is called from a script like a function,
 * with its arguments converted to strings.
 *
 * @see fenrolio.process.unit.ProcessConnectionUnit
 */
public interface GeneralProcessConnectionInterface {
    /**
     * Returns whether this connector serves the command
     * @param command The name of the command
     * @return true if the command is served by this connector
     */
    public boolean isProcessable( String command ) ;

    /**
     * Processes the command
     * @param command The name of the command
     * @param arguments The arguments converted to strings
     * @return The results as strings
     * @throws Exception An error in the command
     */
    public String[] process( String command, String[] arguments ) throws Exception ;
}
