package fenrolio.system;

/**
 *<tt>PinsetOperatorGUI</tt><br>
 *<br>
 * <strong>interface of a common control(s) of GUI class.</strong><br>
 */
public interface PinsetOperatorGUI
{
    // <tt>currentDirectoryChanged()</tt> will be called while current directory
    // changed.

    public void currentDirectoryChanged();

    /**
     * Prints output without a line break.
     */
    public void print();

    /**
     * Ends the current output line.
     */
    public void println();
}
