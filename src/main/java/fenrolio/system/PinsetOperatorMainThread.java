package fenrolio.system;

/**
 * The desktop's background loop, started with the kernel; it idles, waking every wait
 * milliseconds.
 */
public class PinsetOperatorMainThread implements Runnable {

	PinsetOperatorKernel kernel;
	Thread th = null;
	boolean mainRoopFrag = true;

	public int wait = 1000;

	public PinsetOperatorMainThread(PinsetOperatorKernel k) {
		kernel = k;
		start();
	}

	public void start() {
		if(th == null) {
			th = new Thread(this);
			th.setDaemon(true);
			th.start();
		}
	}

	public void stop() {
		mainRoopFrag = false;
		th = null;
	}

	public void run() {
		while(mainRoopFrag) {
			try {
				Thread.sleep(wait);
			} catch(InterruptedException e) {
			}
		}
	}
}
