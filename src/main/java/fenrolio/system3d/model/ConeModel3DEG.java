package fenrolio.system3d.model;

import java.awt.Color;

import fenrolio.system3d.geometry.Vector3DEG;

/**
 * Stand-in for the 3D renderer (not the renderer itself): an upright cone of a number of sides,
 * its base on z = 0 and its apex at z = height. Setting the radius or the height rebuilds the
 * upright cone, dropping earlier rotations.
 */
public class ConeModel3DEG extends Model3DEG {
	private int sides;

	private double radius, height;

	public ConeModel3DEG(int sides, int size) {
		super(Color.white);
		this.sides = sides;
		radius = size;
		height = size;
		build();
	}

	public void setRadius(double radius) {
		this.radius = radius;
		build();
	}

	public void setHeight(double height) {
		this.height = height;
		build();
	}

	private void build() {
		// Index sides holds the apex. Faces 0 to sides-1 are the side triangles, and face sides is
		// the base polygon.
		points = new Vector3DEG[sides + 1];
		faces = new int[sides + 1][];
		int[] base = new int[sides];
		for(int i = 0; i < sides; i++) {
			double a = 2 * Math.PI * i / sides;
			points[i] = new Vector3DEG(radius * Math.cos(a), radius * Math.sin(a), 0);
			// The modulo closes the ring, so the last side triangle joins vertex sides-1 back to
			// vertex 0.
			faces[i] = new int[] { i, (i + 1) % sides, sides };
			base[i] = i;
		}
		points[sides] = new Vector3DEG(0, 0, height);
		faces[sides] = base;
	}
}
