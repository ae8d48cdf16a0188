package fenrolio.system3d.renderer;

import java.awt.Color;

import fenrolio.system3d.geometry.Vector3DEG;

/**
 * Stand-in for the 3D renderer (not the renderer itself): a point light. It is not drawn, and the
 * stand-in's models are drawn in their own colour, so the light and its intensity and colour have
 * no effect.
 */
public class PointLightElement3DEG extends Vector3DEG {
	/**
	 * intensity and color are not stored, and only the position is kept.
	 */
	public PointLightElement3DEG(double x, double y, double z, double intensity, Color color) {
		super(x, y, z);
	}
}
