package fenrolio.system3d.renderer;

import java.awt.Color;
import java.awt.Graphics2D;

import fenrolio.system3d.geometry.Vector3DEG;

/**
 * Stand-in for the 3D renderer (not the renderer itself): a segment from the vertex to a second
 * end; rotZ turns both ends.
 */
public class LineElement3DEG extends Vector3DEG {
	private Vector3DEG end;

	private Color color;

	public LineElement3DEG(double x1, double y1, double z1, double x2, double y2, double z2, Color color) {
		super(x1, y1, z1);
		end = new Vector3DEG(x2, y2, z2);
		this.color = color;
	}

	/**
	 * The end is turned with the vertex, so both ends of the segment move together.
	 */
	public void rotZ(double angle) {
		super.rotZ(angle);
		end.rotZ(angle);
	}

	public void draw(Graphics2D g, ScreenSystem3DEG screen) {
		double[] p = toCamera(x, y, z);
		double[] q = toCamera(end.x, end.y, end.z);
		// The whole segment is dropped if either end is at or past the near plane; it is not
		// clipped.
		if(p[2] >= screen.getNearClipping() || q[2] >= screen.getNearClipping()) {
			return;
		}
		g.setColor(color);
		g.drawLine(screen.projectX(p[0], p[2]), screen.projectY(p[1], p[2]), screen.projectX(q[0], q[2]), screen.projectY(q[1], q[2]));
	}
}
