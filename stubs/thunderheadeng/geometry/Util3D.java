// Stand-in for the outside library thunderheadeng.geometry: 3-D vector helpers.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** 3-D vector helpers; every result is a new object unless stated otherwise. */
public final class Util3D {
	private Util3D() {
	}

	/** Shared zero vector; never modify it. */
	public static final Vector3d VEC_ZERO = new Vector3d();

	/** b-a */
	public static Vector3d vector(Point3d a, Point3d b) {
		Vector3d v = new Vector3d();
		v.sub(b, a);
		return v;
	}

	/** Normalised b-a. */
	public static Vector3d vectorN(Point3d a, Point3d b) {
		Vector3d v = vector(a, b);
		v.normalize();
		return v;
	}

	/** a+b */
	public static Vector3d add(Tuple3d a, Tuple3d b) {
		Vector3d v = new Vector3d();
		v.add(a, b);
		return v;
	}

	/** a-b */
	public static Point3d sub(Point3d a, Tuple3d b) {
		Point3d p = new Point3d();
		p.sub(a, b);
		return p;
	}

	/** a-b */
	public static Vector3d sub(Vector3d a, Tuple3d b) {
		Vector3d v = new Vector3d();
		v.sub(a, b);
		return v;
	}

	/** v*s */
	public static Vector3d scale(Vector3d v, double s) {
		Vector3d r = new Vector3d();
		r.scale(s, v);
		return r;
	}

	public static Vector3d normalize(Vector3d v) {
		Vector3d r = new Vector3d(v);
		r.normalize();
		return r;
	}

	public static Vector3d negate(Vector3d v) {
		Vector3d r = new Vector3d();
		r.negate(v);
		return r;
	}

	/** Normalises v in place and returns its original length; returns 0 (v untouched) if length &lt;= eps. */
	public static double safeNormalize(Vector3d v, double eps) {
		double l = v.length();
		if (l <= eps || l == 0)
			return 0;
		v.scale(1 / l);
		return l;
	}

	/** o+t*d */
	public static Point3d linePoint(Point3d o, Vector3d d, double t) {
		Point3d p = new Point3d();
		p.scaleAdd(t, d, o);
		return p;
	}

	/** a+t*(b-a), always a new point. */
	public static Point3d linesegPoint(Point3d a, Point3d b, double t) {
		Point3d p = new Point3d();
		p.interpolate(a, b, t);
		return p;
	}

	/** Parameter of the projection of p on the line o+t*d. */
	public static double tOnLine(Point3d o, Vector3d d, Point3d p) {
		return ((p.x - o.x) * d.x + (p.y - o.y) * d.y + (p.z - o.z) * d.z) / d.lengthSquared();
	}

	/** Parameter of the projection of p on the segment a-b (a at 0, b at 1). */
	public static double tOnLineSeg(Point3d a, Point3d b, Point3d p) {
		return tOnLine(a, vector(a, b), p);
	}
}
