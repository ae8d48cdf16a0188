package fenrolio.system3d.geometry;

/**
 * Stand-in for the 3D renderer (not the renderer itself): a coordinate system with an origin and
 * three angles inside its parent system. A point p of this system lies at
 * Ry(theta)·Rx(phi)·Rz(lambda)·p + origin in the parent.
 */
public class CoordinateSystem3DEG {
	private double originX, originY, originZ;

	private double theta, phi, lambda;

	public CoordinateSystem3DEG parent;

	public void setOrigin(double x, double y, double z) {
		originX = x;
		originY = y;
		originZ = z;
	}

	public void setAngle(double theta, double phi, double lambda) {
		this.theta = theta;
		this.phi = phi;
		this.lambda = lambda;
	}

	public void add(Vector3DEG element) {
		element.parent = this;
	}

	public void add(CoordinateSystem3DEG system) {
		system.parent = this;
	}

	/**
	 * This maps a point into the parent in place. It turns about z by lambda, then x by phi, then
	 * y by theta, then adds the origin. With lambda = π/2, (1, 0, 0) becomes (0, 1, 0).
	 */
	public void toParent(double[] p) {
		double c = Math.cos(lambda), s = Math.sin(lambda);
		double x = p[0] * c - p[1] * s;
		double y = p[0] * s + p[1] * c;
		double z = p[2];
		c = Math.cos(phi);
		s = Math.sin(phi);
		double ny = y * c - z * s;
		z = y * s + z * c;
		y = ny;
		c = Math.cos(theta);
		s = Math.sin(theta);
		double nx = x * c + z * s;
		z = -x * s + z * c;
		p[0] = nx + originX;
		p[1] = y + originY;
		p[2] = z + originZ;
	}
}
