package fenrolio.system3d.geometry;

import java.awt.Graphics2D;

import fenrolio.system3d.renderer.ScreenSystem3DEG;

/**
 * Stand-in for the 3D renderer (not the renderer itself): a point in the coordinates of the
 * system it was added to, or in camera space when it was added to none. Every drawable element
 * extends it; a bare point draws nothing.
 */
public class Vector3DEG {
	public double x, y, z;

	/**
	 * A null parent means x, y and z are already camera space.
	 */
	public CoordinateSystem3DEG parent;

	/**
	 * Added to the camera depth when the screen sorts its elements, so an element can be pushed
	 * behind another one at the same place.
	 */
	protected double distanceOffset = 0.0;

	/**
	 * How far an element is drawn up and left of its projected vertex, in the units the element
	 * gives.
	 */
	protected double offsetX, offsetY;

	public Vector3DEG(double x, double y, double z) {
		setVertex(x, y, z);
	}

	public void setVertex(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public void setOffset(double offsetX, double offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public void rotX(double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		double ny = y * c - z * s;
		z = y * s + z * c;
		y = ny;
	}

	public void rotY(double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		double nx = x * c + z * s;
		z = -x * s + z * c;
		x = nx;
	}

	public void rotZ(double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		double nx = x * c - y * s;
		y = x * s + y * c;
		x = nx;
	}

	public void move(double dx, double dy, double dz) {
		x += dx;
		y += dy;
		z += dz;
	}

	/**
	 * The camera-space coordinates of a point given in this element's own coordinates.
	 */
	public double[] toCamera(double x, double y, double z) {
		double[] p = { x, y, z };
		// Systems are applied from the innermost outward, so the nearest system acts first. Each
		// call returns a new array, so callers may change it.
		for(CoordinateSystem3DEG s = parent; s != null; s = s.parent) {
			s.toParent(p);
		}
		return p;
	}

	/**
	 * Camera-space depth of the vertex, used for the painter's order (farthest drawn first).
	 */
	public double getDepth() {
		// Camera depth is negative in front of the eye. The farthest element therefore has the
		// smallest value and comes first in an ascending sort.
		return toCamera(x, y, z)[2] + distanceOffset;
	}

	public void draw(Graphics2D g, ScreenSystem3DEG screen) {
	}
}
