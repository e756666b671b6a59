// Stand-in for the outside library thunderheadeng.geometry.nmt: a planar overlay of polygons.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

/**
 * Overlay of polygons in one plane. Each added polygon carries group ids; the model splits the
 * plane into convex pieces, each tagged with the groups of every polygon covering it. Pieces are
 * exact when the polygons are convex (a non-convex polygon still intersects correctly with a
 * convex one).
 */
public class Model {
	/** Convex piece in plane coordinates (counter-clockwise) with its group ids. */
	private static final class Piece {
		final List<double[]> poly;
		final int[] groups;

		Piece(List<double[]> poly, int[] groups) {
			this.poly = poly;
			this.groups = groups;
		}
	}

	private static final double AREA_EPS = 1e-12;

	private final List<Piece> d_pieces = new ArrayList<>();
	private Vector3d d_origin, d_u, d_v;

	public Model() {
	}

	/** Adds a polygon in the given plane to group. */
	public void addPolygonFace(int group, Plane3d plane, Point3d[] verts) {
		if (d_u == null) {
			Vector3d n = new Vector3d(plane.a, plane.b, plane.c);
			double l = n.length();
			n.scale(1 / l);
			Vector3d o = new Vector3d(n);
			o.scale(-plane.d / l);
			setFrame(n, o);
		}
		insert(project(verts), new int[] { group });
	}

	/** Adds the face's polygon to the given groups. */
	public void addFace(Face f, int[] groups) {
		Point3d[] vs = f.verts();
		if (d_u == null) {
			double[] nn = newell(vs);
			Vector3d n = new Vector3d(nn[0], nn[1], nn[2]);
			n.normalize();
			Vector3d o = new Vector3d(n);
			o.scale(n.dot(new Vector3d(vs[0])));
			setFrame(n, o);
		}
		insert(project(vs), groups.clone());
	}

	/** New faces for the pieces that pass the predicate. */
	public Collection<Face> getFaces(Predicate<Face> pred) {
		List<Face> out = new ArrayList<>();
		for (Piece p : d_pieces) {
			Point3d[] vs = new Point3d[p.poly.size()];
			for (int i = 0; i < vs.length; i++) {
				double[] q = p.poly.get(i);
				vs[i] = new Point3d(d_origin);
				vs[i].scaleAdd(q[0], d_u, vs[i]);
				vs[i].scaleAdd(q[1], d_v, vs[i]);
			}
			Face f = new Face(vs, p.groups);
			if (pred.test(f))
				out.add(f);
		}
		return out;
	}

	/** Newell normal of a polygon (twice the vector area). */
	static double[] newell(Point3d[] vs) {
		double nx = 0, ny = 0, nz = 0;
		for (int i = 0; i < vs.length; i++) {
			Point3d a = vs[i], b = vs[(i + 1) % vs.length];
			nx += (a.y - b.y) * (a.z + b.z);
			ny += (a.z - b.z) * (a.x + b.x);
			nz += (a.x - b.x) * (a.y + b.y);
		}
		return new double[] { nx, ny, nz };
	}

	/** Plane frame: u, v and n right-handed, so counter-clockwise in (u,v) is about n. */
	private void setFrame(Vector3d n, Vector3d origin) {
		Vector3d e = Math.abs(n.x) <= Math.abs(n.y) && Math.abs(n.x) <= Math.abs(n.z) ? new Vector3d(1, 0, 0)
				: Math.abs(n.y) <= Math.abs(n.z) ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1);
		d_u = new Vector3d();
		d_u.cross(e, n);
		d_u.normalize();
		d_v = new Vector3d();
		d_v.cross(n, d_u);
		d_origin = origin;
	}

	private List<double[]> project(Point3d[] vs) {
		List<double[]> out = new ArrayList<>(vs.length);
		for (Point3d p : vs) {
			double x = p.x - d_origin.x, y = p.y - d_origin.y, z = p.z - d_origin.z;
			out.add(new double[] { x * d_u.x + y * d_u.y + z * d_u.z, x * d_v.x + y * d_v.y + z * d_v.z });
		}
		if (area(out) < 0)
			java.util.Collections.reverse(out);
		return out;
	}

	/** Overlays poly (groups g) onto the existing pieces. */
	private void insert(List<double[]> poly, int[] g) {
		if (area(poly) <= AREA_EPS)
			return;
		List<Piece> next = new ArrayList<>();
		List<List<double[]>> rest = new ArrayList<>();
		rest.add(poly);
		boolean polyConvex = convex(poly);
		for (Piece p : d_pieces) {
			List<double[]> in = polyConvex ? clip(p.poly, poly) : clip(poly, p.poly);
			if (area(in) <= AREA_EPS) {
				next.add(p);
				continue;
			}
			next.add(new Piece(in, union(p.groups, g)));
			for (List<double[]> d : diff(p.poly, poly))
				next.add(new Piece(d, p.groups));
			List<List<double[]>> r2 = new ArrayList<>();
			for (List<double[]> r : rest)
				r2.addAll(diff(r, p.poly));
			rest = r2;
		}
		for (List<double[]> r : rest)
			next.add(new Piece(r, g));
		d_pieces.clear();
		d_pieces.addAll(next);
	}

	/** Convex pieces of subj minus the convex polygon c. */
	private static List<List<double[]>> diff(List<double[]> subj, List<double[]> c) {
		List<List<double[]>> out = new ArrayList<>();
		List<double[]> cur = subj;
		for (int i = 0; i < c.size() && area(cur) > AREA_EPS; i++) {
			double[] a = c.get(i), b = c.get((i + 1) % c.size());
			List<double[]> outside = clipHalf(cur, b, a);
			if (area(outside) > AREA_EPS)
				out.add(outside);
			cur = clipHalf(cur, a, b);
		}
		return out;
	}

	/** subj clipped to the convex counter-clockwise polygon c. */
	private static List<double[]> clip(List<double[]> subj, List<double[]> c) {
		List<double[]> cur = subj;
		for (int i = 0; i < c.size() && !cur.isEmpty(); i++)
			cur = clipHalf(cur, c.get(i), c.get((i + 1) % c.size()));
		return cur;
	}

	/** Part of poly left of the directed line a-b (Sutherland-Hodgman step). */
	private static List<double[]> clipHalf(List<double[]> poly, double[] a, double[] b) {
		List<double[]> out = new ArrayList<>();
		int n = poly.size();
		if (n == 0 || (a[0] == b[0] && a[1] == b[1]))
			return n == 0 ? out : new ArrayList<>(poly);
		for (int i = 0; i < n; i++) {
			double[] p = poly.get(i), q = poly.get((i + 1) % n);
			double sp = side(a, b, p), sq = side(a, b, q);
			if (sp >= 0)
				out.add(p);
			if ((sp > 0 && sq < 0) || (sp < 0 && sq > 0)) {
				double t = sp / (sp - sq);
				out.add(new double[] { p[0] + t * (q[0] - p[0]), p[1] + t * (q[1] - p[1]) });
			}
		}
		return out;
	}

	private static double side(double[] a, double[] b, double[] p) {
		return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
	}

	/** Signed area (positive when counter-clockwise). */
	private static double area(List<double[]> poly) {
		double s = 0;
		for (int i = 0, n = poly.size(); i < n; i++) {
			double[] p = poly.get(i), q = poly.get((i + 1) % n);
			s += p[0] * q[1] - q[0] * p[1];
		}
		return 0.5 * s;
	}

	private static boolean convex(List<double[]> poly) {
		for (int i = 0, n = poly.size(); i < n; i++)
			if (side(poly.get(i), poly.get((i + 1) % n), poly.get((i + 2) % n)) < 0)
				return false;
		return true;
	}

	private static int[] union(int[] a, int[] b) {
		int[] out = java.util.Arrays.copyOf(a, a.length + b.length);
		int n = a.length;
		outer: for (int x : b) {
			for (int i = 0; i < n; i++)
				if (out[i] == x)
					continue outer;
			out[n++] = x;
		}
		return java.util.Arrays.copyOf(out, n);
	}
}
