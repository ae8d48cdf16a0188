package fenrolio.system3d.renderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;

import fenrolio.system3d.geometry.CoordinateSystem3DEG;
import fenrolio.system3d.geometry.Vector3DEG;

/**
 * Stand-in for the 3D renderer (not the renderer itself): camera space. The eye sits at the
 * origin and looks down -z with y up; a point projects to (cx + f·x/(-z), cy - f·y/(-z)) with
 * f = magnification × FOCAL. Requested elements are drawn farthest first.
 */
public class ScreenSystem3DEG extends CoordinateSystem3DEG {
	public static final double FOCAL = 400.0;

	/**
	 * Graphics of the frame on the panel; drawing into it and calling the panel's repaint() shows
	 * an overlay until the next frame is rendered.
	 */
	public Graphics canvasGraphics;

	public ImageObserver observer;

	private double magnification = 1.0;

	/**
	 * Points with z at or above this value are not drawn, which keeps the divisor -z above 3 for
	 * anything projected.
	 */
	private double nearClipping = -3.0;

	private int centerX, centerY;

	/**
	 * A repeated request is ignored, and first-request order decides ties in the stable depth
	 * sort.
	 */
	private final LinkedHashSet<Vector3DEG> requested = new LinkedHashSet<Vector3DEG>();

	private volatile boolean busy = false;

	public void setMagnification(double magnification) {
		this.magnification = magnification;
	}

	public void setNearClipping(double nearClipping) {
		this.nearClipping = nearClipping;
	}

	public double getNearClipping() {
		return nearClipping;
	}

	public void setScreenCenter(int centerX, int centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
	}

	public synchronized void request(Vector3DEG element) {
		requested.add(element);
	}

	synchronized void format() {
		requested.clear();
	}

	public boolean isBusy() {
		return busy;
	}

	/**
	 * Writes the camera-space position of the element's vertex, as it is now, into out.
	 */
	public void see(Vector3DEG element, Vector3DEG out) {
		double[] p = element.toCamera(element.x, element.y, element.z);
		out.setVertex(p[0], p[1], p[2]);
	}

	public double getScale(double z) {
		// This is pixels per camera unit at depth z. With magnification 1, z = -400 gives 1 and z
		// = -200 gives 2.
		return magnification * FOCAL / -z;
	}

	public int projectX(double x, double z) {
		return (int) Math.round(centerX + x * getScale(z));
	}

	public int projectY(double y, double z) {
		// Screen y grows downward, so camera y is subtracted.
		return (int) Math.round(centerY - y * getScale(z));
	}

	public int getProjectedX(Vector3DEG v) {
		double[] p = v.toCamera(v.x, v.y, v.z);
		return projectX(p[0], p[2]);
	}

	public int getProjectedY(Vector3DEG v) {
		double[] p = v.toCamera(v.x, v.y, v.z);
		return projectY(p[1], p[2]);
	}

	/**
	 * The camera-space x at depth z that projects to pixel column px.
	 */
	public double getReverseProjectedX(int px, double z) {
		return (px - centerX) / getScale(z);
	}

	public double getReverseProjectedY(int py, double z) {
		return (centerY - py) / getScale(z);
	}

	void render(Graphics2D g, int width, int height, Color background) {
		busy = true;
		try {
			ArrayList<Vector3DEG> list;
			synchronized(this) {
				// The set is copied under the lock, so request and format from other threads do
				// not disturb the drawing loop.
				list = new ArrayList<Vector3DEG>(requested);
			}
			// Each depth is computed once before sorting, since getDepth walks the system chain
			// and, for a model, every point.
			final IdentityHashMap<Vector3DEG, Double> depth = new IdentityHashMap<Vector3DEG, Double>();
			for(Vector3DEG v : list) {
				depth.put(v, v.getDepth());
			}
			// Ascending depth puts the most negative, farthest element first, so nearer ones paint
			// over it.
			list.sort(Comparator.comparingDouble(depth::get));
			g.setColor(background);
			g.fillRect(0, 0, width, height);
			for(Vector3DEG v : list) {
				v.draw(g, this);
			}
		} finally {
			busy = false;
		}
	}
}
