package inferno.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * Plane x*px + y*py + z*pz + w = 0 with unit normal (x, y, z).
 */
public class Plane3d extends Vector4d
{
	static final long serialVersionUID = 1L;

	/** Plane through a, b, c; counter-clockwise points seen from above give an upward normal. */
	public Plane3d(Point3d a, Point3d b, Point3d c) {
		// The normal is unit length, so dot gives the true distance.
		Vector3d n = Util.triNormal(a, b, c);
		set(n.x, n.y, n.z, calcD(n, a));
	}

	/** @return the w of the plane with normal n through p */
	public static double calcD(Vector3d n, Point3d p) {
		// For example, normal (0,0,1) through z = 2 gives w = -2. A point at z = 5 is then at
		// distance 3.
		return -(n.x * p.x + n.y * p.y + n.z * p.z);
	}

	/** @return the signed distance of p from the plane */
	public double dot(Point3d p) {
		return x * p.x + y * p.y + z * p.z + w;
	}

	public Vector3d getNormal() {
		// Returns a new vector, so changing it leaves the plane untouched.
		return new Vector3d(x, y, z);
	}

	/** Orthogonal projection of src onto the plane, into dst (may be src). */
	public void project(Point3d src, Point3d dst) {
		double d = dot(src);
		// d is taken before dst is written, which is why dst may be src.
		dst.set(src.x - d * x, src.y - d * y, src.z - d * z);
	}
}
