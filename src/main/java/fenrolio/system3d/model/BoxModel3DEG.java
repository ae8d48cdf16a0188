package fenrolio.system3d.model;

import java.awt.Color;

import fenrolio.system3d.geometry.Vector3DEG;

/**
 * Stand-in for the 3D renderer (not the renderer itself): a box of width × height × depth centred
 * on the origin. The last two numbers are taken and not used.
 */
public class BoxModel3DEG extends Model3DEG {
	public BoxModel3DEG(double width, double height, double depth, double edge, double bevel, Color color) {
		super(color);
		points = new Vector3DEG[8];
		for(int i = 0; i < 8; i++) {
			// Bit 0 of i picks the x side, bit 1 the y side and bit 2 the z side. For example, i =
			// 5 gives (+w/2, -h/2, +d/2).
			points[i] = new Vector3DEG(((i & 1) - 0.5) * width, ((i >> 1 & 1) - 0.5) * height, ((i >> 2 & 1) - 0.5) * depth);
		}
		faces = new int[][] { { 0, 1, 3, 2 }, { 4, 5, 7, 6 }, { 0, 1, 5, 4 }, { 2, 3, 7, 6 }, { 0, 2, 6, 4 }, { 1, 3, 7, 5 } };
	}
}
