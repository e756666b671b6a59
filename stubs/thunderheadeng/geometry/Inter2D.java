// Stand-in for the outside library thunderheadeng.geometry: 2-D intersection tests.
package thunderheadeng.geometry;

/** 2-D intersection and distance routines. */
public final class Inter2D {
	private Inter2D() {
	}

	/**
	 * Line o+t*d against the circle (c, radius r). Returns sorted {t0,t1}, {t,t} when tangent
	 * within eps, or null on a miss.
	 */
	public static double[] lineCircleIsect(double ox, double oy, double dx, double dy, double cx, double cy,
			double r, double eps) {
		double wx = ox - cx, wy = oy - cy;
		double a = dx * dx + dy * dy;
		if (a == 0)
			return null;
		return Inter3D.quad(a, dx * wx + dy * wy, wx * wx + wy * wy - r * r, eps);
	}

	/**
	 * Segment a0-a1 against segment b0-b1, endpoints included (eps widens the parameter range).
	 * Returns {tA,tB} of a crossing point, or null when they do not meet.
	 */
	public static Object isectLineSegLineSeg(double ax0, double ay0, double ax1, double ay1, double bx0, double by0,
			double bx1, double by1, double eps) {
		double rx = ax1 - ax0, ry = ay1 - ay0, sx = bx1 - bx0, sy = by1 - by0;
		double qx = bx0 - ax0, qy = by0 - ay0;
		double den = rx * sy - ry * sx;
		if (den == 0) {
			// Parallel or degenerate: they meet iff an endpoint of one lies on the other.
			double e2 = eps * eps;
			if (distSqToNearestPtOnLineSeg(bx0, by0, bx1, by1, ax0, ay0) <= e2)
				return new double[] { 0, nearestTOnLineSeg(ax0, ay0, bx0, by0, bx1, by1) };
			if (distSqToNearestPtOnLineSeg(bx0, by0, bx1, by1, ax1, ay1) <= e2)
				return new double[] { 1, nearestTOnLineSeg(ax1, ay1, bx0, by0, bx1, by1) };
			if (distSqToNearestPtOnLineSeg(ax0, ay0, ax1, ay1, bx0, by0) <= e2)
				return new double[] { nearestTOnLineSeg(bx0, by0, ax0, ay0, ax1, ay1), 0 };
			if (distSqToNearestPtOnLineSeg(ax0, ay0, ax1, ay1, bx1, by1) <= e2)
				return new double[] { nearestTOnLineSeg(bx1, by1, ax0, ay0, ax1, ay1), 1 };
			return null;
		}
		double ta = (qx * sy - qy * sx) / den;
		double tb = (qx * ry - qy * rx) / den;
		if (ta < -eps || ta > 1 + eps || tb < -eps || tb > 1 + eps)
			return null;
		return new double[] { ta, tb };
	}

	/** Squared distance from p to the segment (x0,y0)-(x1,y1). Segment first, then point. */
	public static double distSqToNearestPtOnLineSeg(double x0, double y0, double x1, double y1, double px, double py) {
		double t = nearestTOnLineSeg(px, py, x0, y0, x1, y1);
		double dx = x0 + t * (x1 - x0) - px, dy = y0 + t * (y1 - y0) - py;
		return dx * dx + dy * dy;
	}

	/** Parameter in [0,1] of the segment point closest to p. Point first, then segment. */
	public static double nearestTOnLineSeg(double px, double py, double x0, double y0, double x1, double y1) {
		double dx = x1 - x0, dy = y1 - y0;
		double l2 = dx * dx + dy * dy;
		if (l2 == 0)
			return 0;
		double t = ((px - x0) * dx + (py - y0) * dy) / l2;
		return t < 0 ? 0 : (t > 1 ? 1 : t);
	}
}
