package fenrolio.system3d.renderer;

import java.awt.Graphics2D;
import java.awt.Image;

import fenrolio.system3d.geometry.Vector3DEG;

/**
 * Stand-in for the 3D renderer (not the renderer itself): an image of width × height world units
 * whose top-left corner lies offset (world units, up and left) from the projected vertex.
 */
public class ImageElement3DEG extends Vector3DEG {
	public Image image;

	private double width, height;

	public ImageElement3DEG(double x, double y, double z, Image image, double width, double height) {
		super(x, y, z);
		this.image = image;
		setSize(width, height);
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public void draw(Graphics2D g, ScreenSystem3DEG screen) {
		double[] p = toCamera(x, y, z);
		if(image == null || p[2] >= screen.getNearClipping()) {
			return;
		}
		// s is pixels per world unit at this depth; at z = -400 with magnification 1 it is 1.
		double s = screen.getScale(p[2]);
		// Width and height are at least one pixel, so a distant image is still drawn rather than
		// given a zero size.
		g.drawImage(image, (int) (screen.projectX(p[0], p[2]) - offsetX * s), (int) (screen.projectY(p[1], p[2]) - offsetY * s),
				(int) Math.max(1, width * s), (int) Math.max(1, height * s), screen.observer);
	}
}
