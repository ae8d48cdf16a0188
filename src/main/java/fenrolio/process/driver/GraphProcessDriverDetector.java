package fenrolio.process.driver;

/**
 * Reports whether graph support is available to the processor. No graph support ships with this
 * code base, so both answers are always false and the graph drivers are never connected.
 */
public class GraphProcessDriverDetector {

    /**
     * Whether 2D graph support is available
     * @return always FALSE: none ships here
     */
    public static boolean detectGraph2D() {
        // A constant; nothing is probed.
        return false ;
    }

    /**
     * Whether 3D graph support is available
     * @return always FALSE: none ships here
     */
    public static boolean detectGraph3D() {
        // A constant; nothing is probed.
        return false ;
    }
}
