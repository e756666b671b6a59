package inferno.geom;

import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.LostException;

import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;

/** Small geometric helpers for the mesh and for steering. */
public final class Util
{
	/** Extra distance beyond the collision radius at which walls deflect a move. */
	private static final double SLIDE_MARGIN = 0.1;

	private Util() { }

	/** @return rise over run of a surface with this normal */
	public static double getSlope(Vector3d normal) {
		// This is the horizontal length of the normal over its vertical part. Normal (0.6, 0, 0.8)
		// gives 0.75. A vertical surface (z = 0) gives infinity.
		return Math.sqrt(normal.x * normal.x + normal.y * normal.y) / Math.abs(normal.z);
	}

	public static Point3d triCenter(Point3d a, Point3d b, Point3d c) {
		return new Point3d((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3, (a.z + b.z + c.z) / 3);
	}

	/** @return the unit normal; counter-clockwise points seen from above give an upward one */
	public static Vector3d triNormal(Point3d a, Point3d b, Point3d c) {
		Vector3d n = cross(a, b, c);
		// Collinear points give a zero cross product. Normalizing it yields NaN components, which
		// isValid reports.
		n.normalize();
		return n;
	}

	public static double triArea(Point3d a, Point3d b, Point3d c) {
		// The cross product's length is twice the area. Points (0,0,0), (1,0,0) and (0,1,0) give
		// 0.5.
		return 0.5 * cross(a, b, c).length();
	}

	private static Vector3d cross(Point3d a, Point3d b, Point3d c) {
		Vector3d u = new Vector3d(), v = new Vector3d(), n = new Vector3d();
		u.sub(b, a);
		v.sub(c, a);
		n.cross(u, v);
		return n;
	}

	/** @return false if a component is NaN or infinite */
	public static boolean isValid(Vector3d v) {
		return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	/** Normalizes v in place, or zeroes it if its length is at most eps. @return the old length */
	public static double safeNormalize(Vector3d v, double eps) {
		double l = v.length();
		// Lengths at or below eps are zeroed instead of divided by, which avoids huge or NaN
		// components.
		if (l <= eps) {
			v.set(0, 0, 0);
			return 0;
		}
		v.scale(1 / l);
		return l;
	}

	public static double dot2d(Vector3d a, Vector3d b) {
		return a.x * b.x + a.y * b.y;
	}

	public static double distSq2d(Point3d a, Point3d b) {
		double dx = a.x - b.x, dy = a.y - b.y;
		return dx * dx + dy * dy;
	}

	public static double dist2d(Point3d a, Point3d b) {
		return Math.sqrt(distSq2d(a, b));
	}

	/** @return the horizontal distance from p to the segment a-b */
	public static double distToSeg2d(Point3d p, Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y, l2 = dx * dx + dy * dy;
		// s is clamped to [0,1], so the nearest point stays on the segment. A zero-length segment
		// measures to a.
		double s = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / l2));
		return Math.hypot(p.x - a.x - s * dx, p.y - a.y - s * dy);
	}

	/** @return the horizontal distance between the segments a-b and c-d; 0 where they cross */
	public static double segSegDist2d(Point3d a, Point3d b, Point3d c, Point3d d) {
		// The crossing test is strict. Touching or collinear segments fall through to the endpoint
		// distances, which then give 0.
		if (turn(a, b, c) * turn(a, b, d) < 0 && turn(c, d, a) * turn(c, d, b) < 0) return 0;
		return Math.min(Math.min(distToSeg2d(a, c, d), distToSeg2d(b, c, d)), Math.min(distToSeg2d(c, a, b), distToSeg2d(d, a, b)));
	}

	/** 2d cross product (b - a) x (c - a): positive when c lies left of a-b */
	private static double turn(Point3d a, Point3d b, Point3d c) {
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	/** @return z of the point (x, y) on the plane of t */
	public static double zOn(Tri t, double x, double y) {
		// A vertical plane has no single z for (x, y), so the Tri's center height is used.
		if (t.plane.z == 0) return t.center.z;
		// + 0.0 turns -0.0 into 0.0
		return -(t.plane.x * x + t.plane.y * y + t.plane.w) / t.plane.z + 0.0;
	}

	/**
	 * Where the straight line a + s (b - a), from s = sFrom on, leaves t seen from above, through an
	 * edge other than entry; eps widens the ranges.
	 * @return {index of that edge in t, s there}, or null if the line does not leave t
	 */
	public static double[] lineExit(Tri t, WingedEdge entry, Point3d a, Point3d b, double sFrom, double eps) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double[] out = null;
		for (int i = 0; i < 3; i++) {
			// Only edges of t are tried. The entry edge is skipped so that the line cannot exit
			// where it came in.
			WingedEdge e = t.eu[i].wedge;
			if (e == entry) continue;
			Point3d p = e.p1(), q = e.p2();
			double ex = q.x - p.x, ey = q.y - p.y;
			// A zero denominator means the edge is parallel to the line and cannot be crossed
			// once.
			double den = dx * ey - dy * ex;
			if (den == 0) continue;
			double wx = p.x - a.x, wy = p.y - a.y;
			// s is the parameter along a to b and u the parameter along the edge, both from the
			// same denominator.
			double s = (wx * ey - wy * ex) / den, u = (wx * dy - wy * dx) / den;
			// eps widens both ranges, so an exit exactly through a vertex is still found.
			if (u < -eps || u > 1 + eps || s < sFrom - eps) continue;
			// The largest s wins: the last crossing of the line. The edge index is stored as a
			// double.
			if (out == null || s > out[1]) out = new double[] { i, s };
		}
		return out;
	}

	/** @return b - a with z = 0 */
	public static Vector3d vector2d(Point3d a, Point3d b) {
		return new Vector3d(b.x - a.x, b.y - a.y, 0);
	}

	/** @return a copy of v with z changed so that it lies in the plane */
	public static Vector3d projectAlongZ(Plane3d plane, Vector3d v) {
		return projectAlongZEq(plane, new Vector3d(v));
	}

	/** Changes z of v so that it lies in the plane. @return v */
	public static Vector3d projectAlongZEq(Plane3d plane, Vector3d v) {
		// A vertical plane gives no z, so v is left unchanged.
		if (plane.z != 0) v.z = -(plane.x * v.x + plane.y * v.y) / plane.z;
		return v;
	}

	/** @return the quadratic curve from p0 to p2 with control point p1 */
	public static IParametric3D newCurve(Point3d p0, Point3d p1, Point3d p2) {
		return new QuadCurve(p0, p1, p2);
	}

	/** @return the slider for the walls around the agent; edges filter rejects count as walls */
	public static WallSlider getWallSlider(KB kb, OccAgent oa, Predicate<WingedEdge> filter) {
		Occupant o = oa.getOcc();
		// The reach is the collision radius plus SLIDE_MARGIN. A radius of 0.23 makes walls within
		// 0.33 deflect moves.
		return new WallSlider(o.loc, PathFilters.filterEdges(filter), kb.getMesh(), o.tri, o.curNode,
				oa.getCollisionRadius() + SLIDE_MARGIN);
	}

	/**
	 * @return curve, or a straight segment of the same start and length along the slid start
	 *         tangent if the curve starts into a wall
	 */
	public static IParametric3D adjustSeekCurve(IParametric3D curve, WallSlider ws) {
		Vector3d tan = curve.getTangent(0);
		Vector3d slid = ws.slide(tan, true);
		// heading straight at a wall (e.g. a closed door) leaves nothing to slide: keep heading
		if (slid.epsilonEquals(tan, 1e-12) || slid.length() <= 1e-9 * tan.length()) return curve;
		Point3d p0 = curve.get(0);
		Point3d p1 = new Point3d(p0);
		p1.add(slid);
		// The segment starts at the curve start and runs along the slid tangent for that tangent's
		// length.
		return new LineSeg3D(p0, p1);
	}

	/** @throws LostException if the agent is not on the mesh */
	public static SeekCurve generateSeekCurve(KB kb, OccAgent oa, IParametric3D curve, Predicate<WingedEdge> filter)
			throws LostException {
		// This is checked before the wall slider is built, because the slider starts from o.tri.
		if (oa.getOcc().tri == null) throw new LostException("Occupant " + oa.getOcc().name + " is off the mesh");
		WallSlider ws = getWallSlider(kb, oa, filter);
		return new SeekCurve(adjustSeekCurve(curve, ws), ws, filter);
	}

	/** Quadratic Bezier curve. */
	private static class QuadCurve implements IParametric3D {
		static final long serialVersionUID = 1L;

		private final Point3d d_p0, d_p1, d_p2;

		QuadCurve(Point3d p0, Point3d p1, Point3d p2) {
			// The points are copied, so the caller may reuse or move its own.
			d_p0 = new Point3d(p0);
			d_p1 = new Point3d(p1);
			d_p2 = new Point3d(p2);
		}

		@Override
		public Point3d get(double t) {
			// The weights sum to 1: t = 0 gives p0 and t = 1 gives p2.
			double a = (1 - t) * (1 - t), b = 2 * t * (1 - t), c = t * t;
			return new Point3d(a * d_p0.x + b * d_p1.x + c * d_p2.x, a * d_p0.y + b * d_p1.y + c * d_p2.y,
					a * d_p0.z + b * d_p1.z + c * d_p2.z);
		}

		@Override
		public Vector3d getTangent(double t) {
			// This is the derivative: at t = 0 the tangent is 2(p1 - p0), twice the distance to
			// the control point.
			double a = 2 * (1 - t), b = 2 * t;
			return new Vector3d(a * (d_p1.x - d_p0.x) + b * (d_p2.x - d_p1.x), a * (d_p1.y - d_p0.y) + b * (d_p2.y - d_p1.y),
					a * (d_p1.z - d_p0.z) + b * (d_p2.z - d_p1.z));
		}

		@Override
		public double length() {
			// 16 chords approximate the arc length. Chords are never longer than the arc, so the
			// result never exceeds it. A straight curve is measured exactly.
			final int n = 16;
			double l = 0;
			Point3d prev = d_p0;
			for (int i = 1; i <= n; i++) {
				Point3d p = get((double)i / n);
				l += prev.distance(p);
				prev = p;
			}
			return l;
		}
	}
}
