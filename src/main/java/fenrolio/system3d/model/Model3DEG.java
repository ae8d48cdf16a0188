package fenrolio.system3d.model;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;

import fenrolio.system3d.geometry.Vector3DEG;
import fenrolio.system3d.renderer.ScreenSystem3DEG;

/**
 * Stand-in for the 3D renderer (not the renderer itself): a mesh of flat faces in one colour.
 * Rotations and moves act on every point in place; faces are drawn farthest first and shaded by
 * how squarely they face the camera.
 */
public class Model3DEG extends Vector3DEG {
	protected double[][] points = new double[0][];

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
		for(double[] p : points) {
			Vector3DEG v = new Vector3DEG(p[0], p[1], p[2]);
			v.rotX(angle);
			p[0] = v.x; p[1] = v.y; p[2] = v.z;
		}
	}

	public void rotY(double angle) {
		for(double[] p : points) {
			Vector3DEG v = new Vector3DEG(p[0], p[1], p[2]);
			v.rotY(angle);
			p[0] = v.x; p[1] = v.y; p[2] = v.z;
		}
	}

	public void rotZ(double angle) {
		for(double[] p : points) {
			Vector3DEG v = new Vector3DEG(p[0], p[1], p[2]);
			v.rotZ(angle);
			p[0] = v.x; p[1] = v.y; p[2] = v.z;
		}
	}

	public void move(double dx, double dy, double dz) {
		for(double[] p : points) {
			p[0] += dx; p[1] += dy; p[2] += dz;
		}
	}

	private double[][] cameraPoints() {
		double[][] c = new double[points.length][];
		for(int i = 0; i < points.length; i++) {
			c[i] = points[i].clone();
			toCamera(c[i]);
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
			if(p[2] >= screen.getNearClipping()) {
				return;
			}
		}
		Integer[] order = new Integer[faces.length];
		final double[] depth = new double[faces.length];
		for(int f = 0; f < faces.length; f++) {
			order[f] = f;
			for(int i : faces[f]) {
				depth[f] += c[i][2] / faces[f].length;
			}
		}
		Arrays.sort(order, (a, b) -> Double.compare(depth[a], depth[b]));
		for(int f : order) {
			int[] face = faces[f];
			int[] px = new int[face.length], py = new int[face.length];
			for(int i = 0; i < face.length; i++) {
				px[i] = screen.projectX(c[face[i]][0], c[face[i]][2]);
				py[i] = screen.projectY(c[face[i]][1], c[face[i]][2]);
			}
			double[] a = c[face[0]], b = c[face[1]], d = c[face[2]];
			double nx = (b[1] - a[1]) * (d[2] - a[2]) - (b[2] - a[2]) * (d[1] - a[1]);
			double ny = (b[2] - a[2]) * (d[0] - a[0]) - (b[0] - a[0]) * (d[2] - a[2]);
			double nz = (b[0] - a[0]) * (d[1] - a[1]) - (b[1] - a[1]) * (d[0] - a[0]);
			double n = Math.sqrt(nx * nx + ny * ny + nz * nz);
			float light = (float) (0.4 + 0.6 * (n == 0 ? 0 : Math.abs(nz) / n));
			g.setColor(new Color(Math.min(255, (int) (color.getRed() * light + 40 * light)), Math.min(255,
					(int) (color.getGreen() * light + 40 * light)), Math.min(255, (int) (color.getBlue() * light + 40 * light)),
					color.getAlpha()));
			g.fillPolygon(px, py, face.length);
		}
	}
}
