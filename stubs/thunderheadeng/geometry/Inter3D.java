// Stand-in for the outside library thunderheadeng.geometry: 3-D intersection tests.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** 3-D intersection and distance routines. Line parameters are signed. */
public final class Inter3D {
	private Inter3D() {
	}

	/**
	 * Is p inside or on the convex polygon (p in its plane)? Within eps of an edge counts as
	 * inside. Either winding works; zero-length edges are skipped.
	 */
	public static boolean pointInPoly(double eps, Point3d p, Point3d... poly) {
		int n = poly.length;
		// Newell normal: follows the winding.
		double nx = 0, ny = 0, nz = 0;
		for (int i = 0; i < n; i++) {
			Point3d a = poly[i], b = poly[(i + 1) % n];
			nx += (a.y - b.y) * (a.z + b.z);
			ny += (a.z - b.z) * (a.x + b.x);
			nz += (a.x - b.x) * (a.y + b.y);
		}
		double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
		if (nl == 0) {
			// Degenerate (a point or a line): on it within eps?
			for (int i = 0; i < n; i++)
				if (distSqToNearestPtOnLineSeg(poly[i], poly[(i + 1) % n], p) <= eps * eps)
					return true;
			return false;
		}
		nx /= nl;
		ny /= nl;
		nz /= nl;
		for (int i = 0; i < n; i++) {
			Point3d a = poly[i], b = poly[(i + 1) % n];
			double ex = b.x - a.x, ey = b.y - a.y, ez = b.z - a.z;
			double el = Math.sqrt(ex * ex + ey * ey + ez * ez);
			if (el == 0)
				continue;
			double wx = p.x - a.x, wy = p.y - a.y, wz = p.z - a.z;
			// Signed in-plane distance of p from the edge line; positive is inside.
			double s = ((ey * wz - ez * wy) * nx + (ez * wx - ex * wz) * ny + (ex * wy - ey * wx) * nz) / el;
			if (s < -eps)
				return false;
		}
		return true;
	}

	/** New point of segment a-b closest to p. */
	public static Point3d nearestPointOnLineSeg(Point3d a, Point3d b, Point3d p) {
		double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
		double l2 = dx * dx + dy * dy + dz * dz;
		double t = l2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / l2;
		t = t < 0 ? 0 : (t > 1 ? 1 : t);
		return new Point3d(a.x + t * dx, a.y + t * dy, a.z + t * dz);
	}

	/** Squared distance from p to segment a-b. */
	public static double distSqToNearestPtOnLineSeg(Point3d a, Point3d b, Point3d p) {
		return nearestPointOnLineSeg(a, b, p).distanceSquared(p);
	}

	/**
	 * Parameters {ta,tb} of the mutually closest points of lines a0+ta*aD and b0+tb*bD, or null
	 * when the lines are parallel (sine squared of their angle &lt;= eps).
	 */
	public static double[] lineLineProximityT(Point3d a0, Vector3d aD, Point3d b0, Vector3d bD, double eps) {
		double wx = a0.x - b0.x, wy = a0.y - b0.y, wz = a0.z - b0.z;
		double a = aD.dot(aD), b = aD.dot(bD), c = bD.dot(bD);
		double d = aD.x * wx + aD.y * wy + aD.z * wz;
		double e = bD.x * wx + bD.y * wy + bD.z * wz;
		double den = a * c - b * b;
		if (den <= eps * a * c || den == 0)
			return null;
		return new double[] { (b * e - c * d) / den, (a * e - b * d) / den };
	}

	/**
	 * Ray o+t*d against the capsule round the segment of full length len centred at c along
	 * the unit axis a, radius r. Writes entry and exit into ts; false on a miss.
	 */
	public static boolean rayCapsuleIsect(double ox, double oy, double oz, double dx, double dy, double dz,
			double cx, double cy, double cz, double ax, double ay, double az, double len, double radius,
			double[] ts, double eps) {
		double h = len * 0.5;
		double rSq = radius * radius;
		double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
		// End spheres.
		for (int s = -1; s <= 1; s += 2) {
			double[] t = sphere(ox, oy, oz, dx, dy, dz, cx + s * h * ax, cy + s * h * ay, cz + s * h * az, rSq, eps);
			if (t != null) {
				lo = Math.min(lo, t[0]);
				hi = Math.max(hi, t[1]);
			}
		}
		// Side: infinite cylinder clipped to the slab |axial| <= h.
		double wx = ox - cx, wy = oy - cy, wz = oz - cz;
		double wa = wx * ax + wy * ay + wz * az, da = dx * ax + dy * ay + dz * az;
		double px = wx - wa * ax, py = wy - wa * ay, pz = wz - wa * az;
		double qx = dx - da * ax, qy = dy - da * ay, qz = dz - da * az;
		double[] cyl = quad(qx * qx + qy * qy + qz * qz, px * qx + py * qy + pz * qz, px * px + py * py + pz * pz - rSq, eps);
		if (cyl != null) {
			double s0, s1;
			if (da == 0) {
				s0 = Math.abs(wa) <= h ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
				s1 = Math.abs(wa) <= h ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
			} else {
				s0 = (-h - wa) / da;
				s1 = (h - wa) / da;
				if (s0 > s1) {
					double tmp = s0;
					s0 = s1;
					s1 = tmp;
				}
			}
			double c0 = Math.max(cyl[0], s0), c1 = Math.min(cyl[1], s1);
			if (c0 <= c1) {
				lo = Math.min(lo, c0);
				hi = Math.max(hi, c1);
			}
		}
		if (lo > hi)
			return false;
		ts[0] = lo;
		ts[1] = hi;
		return true;
	}

	/**
	 * Ray o+t*d against the sphere (c, squared radius rSq). Sorted {t0,t1}, {t,t} when tangent,
	 * null on a miss.
	 */
	public static double[] raySphereIsectT(Point3d o, Vector3d d, Point3d c, double rSq, double eps) {
		return sphere(o.x, o.y, o.z, d.x, d.y, d.z, c.x, c.y, c.z, rSq, eps);
	}

	/** Times {t0,t1} when the sphere (c0,r0) moving by v touches the sphere (c1,r1); null if never. */
	public static double[] movingSphereSphereIsect(Point3d c0, double r0, Vector3d v, Point3d c1, double r1, double eps) {
		double r = r0 + r1;
		return raySphereIsectT(c0, v, c1, r * r, eps);
	}

	private static double[] sphere(double ox, double oy, double oz, double dx, double dy, double dz, double cx,
			double cy, double cz, double rSq, double eps) {
		double wx = ox - cx, wy = oy - cy, wz = oz - cz;
		return quad(dx * dx + dy * dy + dz * dz, dx * wx + dy * wy + dz * wz, wx * wx + wy * wy + wz * wz - rSq, eps);
	}

	/**
	 * Interval where a*t^2+2*b*t+c &lt;= 0 (a &gt;= 0): sorted roots, {t,t} when tangent within
	 * eps, null if empty; with a == 0 all t or nothing.
	 */
	static double[] quad(double a, double b, double c, double eps) {
		if (a == 0)
			return c <= 0 ? new double[] { Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY } : null;
		double disc = b * b - a * c;
		if (disc < -eps)
			return null;
		if (disc <= eps) {
			double t = -b / a;
			return new double[] { t, t };
		}
		double s = Math.sqrt(disc);
		return new double[] { (-b - s) / a, (-b + s) / a };
	}
}
