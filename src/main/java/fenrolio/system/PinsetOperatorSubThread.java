package fenrolio.system;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.File;
import java.util.ArrayList;

/**
 * Plays the ring's animations on its own thread. It alone opens and closes the ring (the kernel's
 * withCrystalBrowserState) and reloads the ring after a directory change: each ring animation
 * reloads the ring where it is to end, then slides it in from where it starts while mouse input
 * waits. It also marks locked-on files and lets the icons next to a gripped one follow it on
 * springs.
 */
public class PinsetOperatorSubThread implements Runnable {

	PinsetOperatorKernel kernel;

	/** Frames of one ring animation. */
	private int frames = 10;

	private double[] slideFrom, slideTo;
	/**
	 * -1 means no slide is running; slide() sets it to 0 and slideStep counts it up.
	 */
	private int frame = -1;
	private boolean opening;

	private boolean waving = false;
	private double[] waveX, waveY, speedX, speedY;

	private ArrayList<Object[]> lockOns = new ArrayList<Object[]>();

	public PinsetOperatorSubThread(PinsetOperatorKernel k) {
		kernel = k;
		Thread th = new Thread(this);
		// A daemon thread, so its endless loop does not keep the JVM alive after the desktop
		// exits.
		th.setDaemon(true);
		th.start();
	}

	public synchronized boolean isAnimating() {
		return frame >= 0 || waving;
	}

	public void browserOpenAnimation() {
		ringAnimation(kernel.ringOffsetX, kernel.ringOffsetY, 0, null);
	}

	public void browserCloseAnimation() {
		// The closed state is set before the slide starts; opening only takes effect when
		// slideStep ends the slide.
		kernel.withCrystalBrowserState = false;
		slide(new double[] { 0, 0, 0 }, new double[] { kernel.ringOffsetX, kernel.ringOffsetY, 0 }, false);
	}

	/** The new ring comes from the distance. */
	public void goDifferentRingAnimation(File directory) {
		ringAnimation(0, 0, -150, null);
	}

	/** Back and forward slide the new ring in from the left. */
	public void goNeighborRingAnimation(File oldDirectory, File newDirectory) {
		ringAnimation(kernel.ringOffsetX, kernel.ringOffsetY, 0, null);
	}

	/** A sub-directory's ring rises from below. */
	public void goLowerRingAnimation(File directory) {
		ringAnimation(0, -40, 0, null);
	}

	/**
	 * The parent's ring comes down from above, turned so the directory just left is at the front.
	 */
	public void goUpperRingAnimation(File child) {
		ringAnimation(0, 40, 0, child);
	}

	/**
	 * Reloads the ring at its resting place, turned to the front entry when one is given and with
	 * that entry highlighted, as the kernel does after rotRing(int), so the kernel's hit boxes and
	 * Ctrl+click fit it; then moves it to the start of the slide.
	 */
	private void ringAnimation(double x, double y, double z, File front) {
		// The origin is reset first so the reload and the rotation happen at the resting place.
		// slide() then moves the ring to its start.
		kernel.ringSystem.setOrigin(0, 0, 0);
		kernel.reloadRing();
		File[] files = kernel.directoryManager.listFiles();
		// Matches by path string. With no front, or an unreadable directory, the ring keeps the
		// rotation it was reloaded with.
		for(int i = 0; front != null && files != null && i < files.length; i++) {
			if(files[i].getPath().equals(front.getPath())) {
				kernel.rotRing(i);
				kernel.setTargetFileEffect(i);
			}
		}
		slide(new double[] { x, y, z }, new double[] { 0, 0, 0 }, true);
	}

	private synchronized void slide(double[] from, double[] to, boolean open) {
		// Mouse input stays off until slideStep reaches t = 1, or until run() catches a failure.
		kernel.mouseListenerEnabled = false;
		kernel.ringSystem.setOrigin(from[0], from[1], from[2]);
		slideFrom = from;
		slideTo = to;
		opening = open;
		frame = 0;
	}

	/**
	 * Marks the file at the pixel with a sight and its name, drawn over the next frame.
	 */
	public void lockOnAnimation(int x, int y, File file) {
		synchronized(lockOns) {
			// Due 40 ms from now. drawLockOns draws it once, on the first tick at or after that
			// time.
			lockOns.add(new Object[] { x, y, file, System.currentTimeMillis() + 40 });
		}
	}

	/**
	 * Lets the neighbours of the gripped icon follow its displacement, each one less than the one
	 * before, on damped springs.
	 */
	public synchronized void fileWaveAnimation() {
		// The state is reset only when no wave is running, so a repeated call keeps the current
		// motion.
		if(!waving) {
			// Seven followers: k = 0..6 alternate right and left at distances 1, 1, 2, 2, 3, 3, 4.
			waveX = new double[7];
			waveY = new double[7];
			speedX = new double[7];
			speedY = new double[7];
		}
		waving = true;
	}

	public void fileWaveAnimation_INIT() {
		stopFileWaveAnimation();
	}

	public synchronized void stopFileWaveAnimation() {
		waving = false;
	}

	public void run() {
		while(true) {
			try {
				// A frame rate below 1 counts as 1, so the wait is at most one second and never
				// divides by zero. 30 fps waits 33 ms.
				Thread.sleep((long) (1000 / Math.max(1.0, kernel.getFrameRate())));
			} catch(InterruptedException e) {
			}
			try {
				// A slide takes precedence; a wave stays pending and resumes once the slide ends.
				if(frame >= 0) {
					slideStep();
				} else if(waving) {
					waveStep();
				}
				drawLockOns();
			} catch(RuntimeException e) {
				// Any runtime failure stops both animations and gives mouse input back, so input
				// is never left off.
				synchronized(this) {
					frame = -1;
					waving = false;
				}
				kernel.mouseListenerEnabled = true;
			}
		}
	}

	private void slideStep() {
		double t;
		synchronized(this) {
			frame++;
			// Ease-out, t = 1 - (1 - t)²: frame 5 of 10 is already 0.75 of the way.
			t = Math.min(1.0, frame / (double) frames);
			t = 1 - (1 - t) * (1 - t);
			kernel.ringSystem.setOrigin(slideFrom[0] + (slideTo[0] - slideFrom[0]) * t, slideFrom[1] + (slideTo[1] - slideFrom[1])
					* t, slideFrom[2] + (slideTo[2] - slideFrom[2]) * t);
		}
		kernel.getDisplayPanel().repaint3D();
		if(t >= 1.0) {
			synchronized(this) {
				// The open state is set only once the ring is at rest.
				kernel.withCrystalBrowserState = opening;
				kernel.mouseListenerEnabled = true;
				frame = -1;
			}
		}
	}

	private void waveStep() {
		double moved = 0;
		synchronized(this) {
			if(!waving) {
				return;
			}
			int n = kernel.ringImageElements.length;
			int center = kernel.grippingTargetFileIndex;
			// The drag from the grip start, scaled by 0.045: a 100-pixel drag gives a target of
			// 4.5.
			double dx = (kernel.mouse_sx_first - kernel.mouse_ex) * 0.045;
			double dy = (kernel.mouse_sy_first - kernel.mouse_ey) * 0.045;
			// springRate_center is a percentage. At 50, each step out follows half as much as the
			// one before: 0.5, 0.25, 0.125, 0.0625.
			double follow = kernel.springRate_center / 100.0;
			for(int k = 0; k < 7 && n > 1; k++) {
				int step = k / 2 + 1;
				// Indices wrap round the ring, and the double modulo keeps them non-negative:
				// center 0, step -1 and n = 10 give 9.
				int i = ((center + (k % 2 == 0 ? step : -step)) % n + n) % n;
				// With few icons a follower can land on the gripped one itself (n = 2, step 2), so
				// it is skipped.
				if(i == center) {
					continue;
				}
				double share = Math.pow(follow, step);
				// A damped spring. springRate_level is the pull toward the target in percent, and
				// springFriction takes tenths of the speed away.
				speedX[k] += (dx * share - waveX[k]) * kernel.springRate_level / 100.0 - speedX[k] * kernel.springFriction / 10.0;
				speedY[k] += (dy * share - waveY[k]) * kernel.springRate_vertical / 100.0 - speedY[k] * kernel.springFriction / 10.0;
				waveX[k] += speedX[k];
				waveY[k] += speedY[k];
				moved += Math.abs(speedX[k]) + Math.abs(speedY[k]);
				kernel.ringImageElements[i].setOffset(kernel.iconOffsetX_off + waveX[k], kernel.iconOffsetY_off + waveY[k]);
			}
			// Stops once the followers' total speed falls below 0.001; the icons stay where they
			// are.
			if(moved < 0.001) {
				waving = false;
			}
		}
		kernel.getDisplayPanel().repaint3D();
	}

	private void drawLockOns() {
		Object[][] due;
		synchronized(lockOns) {
			ArrayList<Object[]> ready = new ArrayList<Object[]>();
			for(Object[] lockOn : lockOns) {
				// Entries that are due are taken out under the lock and drawn outside it, so
				// lockOnAnimation is not blocked while drawing.
				if((Long) lockOn[3] <= System.currentTimeMillis()) {
					ready.add(lockOn);
				}
			}
			lockOns.removeAll(ready);
			due = ready.toArray(new Object[0][]);
		}
		if(due.length == 0) {
			return;
		}
		Graphics g = kernel.screen.canvasGraphics;
		for(Object[] lockOn : due) {
			int x = (Integer) lockOn[0], y = (Integer) lockOn[1];
			g.setColor(Color.red);
			g.drawRect(x - 12, y - 12, 24, 24);
			g.drawLine(x - 18, y, x - 6, y);
			g.drawLine(x + 6, y, x + 18, y);
			g.setFont(new Font("Dialog", Font.BOLD, 11));
			g.drawString(((File) lockOn[2]).getName(), x + 16, y - 14);
		}
		kernel.getDisplayPanel().repaint();
	}
}
