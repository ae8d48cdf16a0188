/*
 * Draws a mesh of shared points and index-based faces. Each point is mapped through the parent
 * systems to camera space, each face gets the mean camera z of its corners, and faces are filled
 * in the model's colour from most negative z upward. Transforms and depth work on the points, not
 * the inherited vertex.
 */
package fenrolio.system3d.model;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;

import fenrolio.system3d.geometry.Vector3DEG;
import fenrolio.system3d.renderer.ScreenSystem3DEG;

/**
 * Stand-in for the 3D renderer (not the renderer itself): a mesh of flat faces in one colour.
 * Rotations and moves act on every point in place; faces are drawn farthest first.
 */
public class Model3DEG extends Vector3DEG {
	protected Vector3DEG[] points = new Vector3DEG[0];

	protected int[][] faces = new int[0][];

	protected Color color;

	public Model3DEG(Color color) {
		super(0, 0, 0);
		this.color = color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void rotX(double angle) {
		for(Vector3DEG p : points) {
			p.rotX(angle);
		}
	}

	public void rotY(double angle) {
		for(Vector3DEG p : points) {
			p.rotY(angle);
		}
	}

	public void rotZ(double angle) {
		for(Vector3DEG p : points) {
			p.rotZ(angle);
		}
	}

	public void move(double dx, double dy, double dz) {
		for(Vector3DEG p : points) {
			p.move(dx, dy, dz);
		}
	}

	private double[][] cameraPoints() {
		double[][] c = new double[points.length][];
		for(int i = 0; i < points.length; i++) {
			c[i] = toCamera(points[i].x, points[i].y, points[i].z);
		}
		return c;
	}

	public double getDepth() {
		double sum = 0;
		double[][] c = cameraPoints();
		for(double[] p : c) {
			sum += p[2];
		}
		return c.length == 0 ? 0 : sum / c.length;
	}

	public void draw(Graphics2D g, ScreenSystem3DEG screen) {
		final double[][] c = cameraPoints();
		for(double[] p : c) {
			// One point at or past the near plane skips the whole model; with near clipping -3, a
			// point at z = -2 does.
			if(p[2] >= screen.getNearClipping()) {
				return;
			}
		}
		Integer[] order = new Integer[faces.length];
		final double[] depth = new double[faces.length];
		for(int f = 0; f < faces.length; f++) {
			order[f] = f;
			for(int i : faces[f]) {
				// Adding each corner's z over the corner count gives the mean, e.g. -10, -20 and
				// -30 give -20.
				depth[f] += c[i][2] / faces[f].length;
			}
		}
		// Most negative z is farthest along the view direction, so it is filled first and nearer
		// faces cover it.
		Arrays.sort(order, (a, b) -> Double.compare(depth[a], depth[b]));
		g.setColor(color);
		for(int f : order) {
			int[] face = faces[f];
			int[] px = new int[face.length], py = new int[face.length];
			for(int i = 0; i < face.length; i++) {
				px[i] = screen.projectX(c[face[i]][0], c[face[i]][2]);
				py[i] = screen.projectY(c[face[i]][1], c[face[i]][2]);
			}
			g.fillPolygon(px, py, face.length);
		}
	}
}
