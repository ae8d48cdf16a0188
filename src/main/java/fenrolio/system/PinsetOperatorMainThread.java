package fenrolio.system;

/**
 * Made with the kernel as its main thread; the desktop gives it no work to run.
 */
public class PinsetOperatorMainThread {
	/**
	 * The kernel is not kept, and this object holds no state.
	 */
	public PinsetOperatorMainThread(PinsetOperatorKernel k) {
	}
}
