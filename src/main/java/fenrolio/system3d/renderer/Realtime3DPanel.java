package fenrolio.system3d.renderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import fenrolio.system3d.geometry.CoordinateSystem3DEG;

/**
 * Stand-in for the 3D renderer (not the renderer itself): a panel that renders the screen
 * system's requested elements into an off-screen canvas and shows it. A frame is rendered by
 * repaint3D, or by its own loop at the frame rate after repaint3DRequest or a format.
 */
public class Realtime3DPanel extends JPanel implements MouseListener, MouseMotionListener, Runnable {
	public static int SEMI_REALTIME_MODE = 1;

	private ScreenSystem3DEG screen = new ScreenSystem3DEG();

	private CoordinateSystem3DEG world = new CoordinateSystem3DEG();

	private BufferedImage canvas, backCanvas;

	private Color background = Color.black;

	private double frameRate = 30.0;

	private volatile boolean requested = false;

	private final Object renderLock = new Object();

	public Realtime3DPanel() {
		screen.add(world);
		screen.observer = this;
		addMouseListener(this);
		addMouseMotionListener(this);
		// The render loop runs as a daemon, so it never keeps the JVM alive on its own.
		Thread th = new Thread(this, "Realtime3DPanel");
		th.setDaemon(true);
		th.start();
	}

	public ScreenSystem3DEG getScreenSystem() {
		return screen;
	}

	public CoordinateSystem3DEG getWorldSystem() {
		return world;
	}

	/**
	 * Makes the canvas the size of the panel; it works before the panel is displayable.
	 */
	public void reSize() {
		synchronized(renderLock) {
			// Before layout the panel is 0 × 0, and BufferedImage rejects a zero size, so each
			// side is at least 1.
			int w = Math.max(1, getWidth());
			int h = Math.max(1, getHeight());
			canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			backCanvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			screen.canvasGraphics = canvas.createGraphics();
		}
	}

	public void setScreenBackground(Color color) {
		background = color;
	}

	/**
	 * Empties the draw list; the scene is drawn again at the next tick.
	 */
	public void format() {
		screen.format();
		repaint3DRequest();
	}

	public void repaint3D() {
		synchronized(renderLock) {
			Graphics2D g = backCanvas.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Rendering goes to the back canvas under the lock before the swap, so paintComponent
			// never shows a half-drawn frame.
			screen.render(g, backCanvas.getWidth(), backCanvas.getHeight(), background);
			g.dispose();
			BufferedImage shown = canvas;
			canvas = backCanvas;
			backCanvas = shown;
			// canvasGraphics is remade for the new front canvas, so overlays drawn into it land on
			// the frame being shown.
			screen.canvasGraphics = canvas.createGraphics();
		}
		repaint();
	}

	public void repaint3DRequest() {
		requested = true;
	}

	/**
	 * SEMI_REALTIME_MODE, the one mode the panel has: it renders when asked.
	 */
	public void setProcessMode(int processMode) {
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	public double getFrameRate() {
		return frameRate;
	}

	/**
	 * Sleeps for the given milliseconds; an interrupt just ends the wait.
	 */
	public void wait(int ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e) {
		}
	}

	public void run() {
		while(true) {
			// The frame rate is taken as at least 1, so a zero rate cannot divide by zero and the
			// wait is at most a second; 30 gives 33 ms.
			wait((int) (1000 / Math.max(1.0, frameRate)));
			// Nothing renders until reSize has made a canvas. The flag is cleared before
			// rendering, so a request made during the frame gets another one.
			if(canvas != null && requested) {
				requested = false;
				repaint3D();
			}
		}
	}

	protected void paintComponent(Graphics g) {
		g.drawImage(canvas, 0, 0, null);
	}

	/**
	 * Images load in the background; a frame drawn before one has loaded is redrawn once it has.
	 */
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
		if((flags & (ALLBITS | FRAMEBITS)) != 0) {
			repaint3DRequest();
		}
		// Returning false tells the image producer no more updates are wanted, once the image is
		// complete, aborted or failed.
		return (flags & (ALLBITS | ABORT | ERROR)) == 0;
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}
}
