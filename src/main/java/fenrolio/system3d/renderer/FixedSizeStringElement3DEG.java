package fenrolio.system3d.renderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

import fenrolio.system3d.geometry.Vector3DEG;

/**
 * Stand-in for the 3D renderer (not the renderer itself): text in its own font size whose
 * baseline starts offset pixels up and left of the projected vertex.
 */
public class FixedSizeStringElement3DEG extends Vector3DEG {
	private String string;

	private Font font;

	private Color color;

	public FixedSizeStringElement3DEG(double x, double y, double z, String string, Font font, Color color) {
		super(x, y, z);
		this.string = string;
		this.font = font;
		this.color = color;
	}

	public void setString(String string) {
		this.string = string;
	}

	public void draw(Graphics2D g, ScreenSystem3DEG screen) {
		double[] p = toCamera(x, y, z);
		if(string == null || p[2] >= screen.getNearClipping()) {
			return;
		}
		// Font and colour are set each draw because the Graphics is shared, and other elements
		// change them.
		g.setFont(font);
		g.setColor(color);
		// As with drawString, this point is the start of the baseline, not the top-left corner.
		g.drawString(string, (int) (screen.projectX(p[0], p[2]) - offsetX), (int) (screen.projectY(p[1], p[2]) - offsetY));
	}
}
