package fenrolio.system;

import java.io.File;

import fenrolio.system3d.geometry.Vector3DEG;
import fenrolio.system3d.renderer.ScreenSystem3DEG;

/**
 * A file placed on the desktop. The vertex is its saved place relative to the desktop sphere; the
 * judgement vertex is where it is shown in camera space, and stays far behind the camera (hidden)
 * until the kernel places it.
 */
public class PinsetFileLink {
	public File file;

	private double x, y, z;

	/**
	 * Both are 0 until setSize, and then onCursor only hits the exact projected pixel.
	 */
	private double width, height;

	/**
	 * At z 10000, onCursor treats the link as hidden while the near clipping value is no more than
	 * that.
	 */
	private Vector3DEG judgementVertex = new Vector3DEG(10000, 10000, 10000);

	public void setFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public void setVertex(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public void setJudgementVertex(double x, double y, double z) {
		judgementVertex.setVertex(x, y, z);
	}

	public double getJudgementZ() {
		return judgementVertex.getZ();
	}

	public int getProjectedX(ScreenSystem3DEG screen) {
		return screen.getProjectedX(judgementVertex);
	}

	public int getProjectedY(ScreenSystem3DEG screen) {
		return screen.getProjectedY(judgementVertex);
	}

	/**
	 * True when the pixel lies inside the icon's square, which is centred on the projected
	 * judgement vertex. A hidden link is never under the cursor.
	 */
	public boolean onCursor(int mouseX, int mouseY, ScreenSystem3DEG screen) {
		// A point at or beyond the near clipping z is not on screen, so its projection is not
		// used.
		if(judgementVertex.getZ() >= screen.getNearClipping()) {
			return false;
		}
		// The square scales with depth. Width 40 at scale 0.5 allows the cursor 10 pixels either
		// side of centre.
		double scale = screen.getScale(judgementVertex.getZ());
		return Math.abs(mouseX - getProjectedX(screen)) <= width * scale / 2
				&& Math.abs(mouseY - getProjectedY(screen)) <= height * scale / 2;
	}
}
