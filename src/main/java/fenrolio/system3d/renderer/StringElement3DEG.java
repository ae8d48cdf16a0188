package fenrolio.system3d.renderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

import fenrolio.system3d.geometry.Vector3DEG;

/**
 * Stand-in for the 3D renderer (not the renderer itself): text whose baseline starts at the
 * projected vertex, moved by offset (world units, up and left), with a font that grows with size
 * and nearness.
 */
public class StringElement3DEG extends Vector3DEG {
	private String string;

	private Font font;

	private Color color;

	private double size = 1.0;

	public StringElement3DEG(double x, double y, double z, String string, Font font, Color color) {
		super(x, y, z);
		this.string = string;
		this.font = font;
		this.color = color;
	}

	public void setString(String string) {
		this.string = string;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public void setDistanceOffset(double distanceOffset) {
		// A negative offset lowers the sort depth, so the text is drawn before, and behind,
		// elements at the same place.
		this.distanceOffset = distanceOffset;
	}

	public void draw(Graphics2D g, ScreenSystem3DEG screen) {
		double[] p = toCamera(x, y, z);
		if(string == null || p[2] >= screen.getNearClipping()) {
			return;
		}
		double s = screen.getScale(p[2]);
		// The point size scales with size and depth over 30. A 12-point font with size 1 at z =
		// -80 (scale 5) draws at 12 × 1 × 5 / 30 = 2 points.
		g.setFont(font.deriveFont((float) (font.getSize2D() * size * s / 30.0)));
		g.setColor(color);
		g.drawString(string, (int) (screen.projectX(p[0], p[2]) - offsetX * s), (int) (screen.projectY(p[1], p[2]) - offsetY * s));
	}
}
