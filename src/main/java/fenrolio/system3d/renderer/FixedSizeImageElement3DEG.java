package fenrolio.system3d.renderer;

import java.awt.Graphics2D;
import java.awt.Image;

import fenrolio.system3d.geometry.Vector3DEG;

/**
 * Stand-in for the 3D renderer (not the renderer itself): an image at its own pixel size whose
 * top-left corner lies offset pixels up and left of the projected vertex.
 */
public class FixedSizeImageElement3DEG extends Vector3DEG {
	public Image image;

	public FixedSizeImageElement3DEG(double x, double y, double z, Image image) {
		super(x, y, z);
		this.image = image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void draw(Graphics2D g, ScreenSystem3DEG screen) {
		double[] p = toCamera(x, y, z);
		// Nothing is drawn without an image or when the vertex is at or past the near plane.
		if(image == null || p[2] >= screen.getNearClipping()) {
			return;
		}
		// The offsets are plain pixels and are not scaled by depth, so the image keeps its size at
		// any distance.
		g.drawImage(image, (int) (screen.projectX(p[0], p[2]) - offsetX), (int) (screen.projectY(p[1], p[2]) - offsetY),
				screen.observer);
	}
}
