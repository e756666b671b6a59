package inferno.geom;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Deflects directions that run into nearby walls so that they run along them. A wall is a
 * boundary edge or an edge the filter rejects.
 */
public class WallSlider implements Serializable
{
	static final long serialVersionUID = 1L;

	private final Point3d d_p;
	private final Predicate<PathChange> d_filter;
	/** Where to find the walls, or null for the fixed wall list. */
	private final Mesh d_mesh;
	private final Tri d_tri;
	private final ANode d_node;
	private final double d_reach;
	/**
	 * Filled by getWalls on first use. Being transient, it is not written with the slider.
	 */
	private transient List<WingedEdge> d_walls;

	/** A slider for the single wall <code>wall</code>, seen from p. */
	public WallSlider(Point3d p, Predicate<PathChange> filter, WingedEdge wall) {
		// With no mesh, getWalls never searches, and the list set next is the only wall.
		this(p, filter, null, null, null, Double.POSITIVE_INFINITY);
		d_walls = Collections.singletonList(wall);
	}

	/** A slider for the walls within reach of p, found on mesh from tri. */
	WallSlider(Point3d p, Predicate<PathChange> filter, Mesh mesh, Tri tri, ANode node, double reach) {
		d_p = new Point3d(p);
		d_filter = filter;
		d_mesh = mesh;
		d_tri = tri;
		d_node = node;
		d_reach = reach;
	}

	private List<WingedEdge> getWalls() {
		if (d_walls == null) {
			List<WingedEdge> walls = new ArrayList<>();
			// With no mesh or no tri, the wall list stays empty.
			if (d_mesh != null && d_tri != null) {
				Collection<TriEdge> tes = d_mesh.getCloseBoundaries(d_tri, d_p, d_node, d_reach, d_filter);
				for (TriEdge te : tes) walls.add(te.edge);
			}
			d_walls = walls;
		}
		return d_walls;
	}

	/**
	 * @param keepLength if true the result keeps the length of dir, else it is the bare
	 *        projection along the walls
	 * @return a new vector: dir without its components into the walls; zero if it is wedged
	 */
	public Vector3d slide(Vector3d dir, boolean keepLength) {
		if (dir == null) return null;
		Vector3d out = new Vector3d(dir);
		List<WingedEdge> walls = getWalls();
		Vector3d n = new Vector3d();
		// Sliding off one wall can push into another, so a second pass checks again. If that pass
		// still has to change the direction, it is wedged and the result is zero.
		for (int pass = 0; pass < 2; pass++) {
			boolean changed = false;
			for (WingedEdge w : walls) {
				if (!normal(w, n)) continue;
				double d = out.x * n.x + out.y * n.y;
				// Only a component against the normal, which points into the wall, is removed. The
				// tolerance ignores moves that are all but parallel to it.
				if (d < -1e-12) {
					out.x -= d * n.x;
					out.y -= d * n.y;
					changed = true;
				}
			}
			if (!changed) break;
			if (pass == 1) {
				out.set(0, 0, 0);
				return out;
			}
		}
		if (keepLength) {
			double l = out.length();
			// Rescaled to the length of dir: (1,-1) against normal (0,1) slides to (1,0), then
			// becomes (1.414,0). If almost nothing is left, the result is zero rather than a
			// blown-up tiny vector.
			if (l > 1e-9 * dir.length()) out.scale(dir.length() / l);
			else out.set(0, 0, 0);
		}
		return out;
	}

	/** 2d unit normal of w pointing towards d_p; false if d_p lies on w. */
	private boolean normal(WingedEdge w, Vector3d n) {
		Point3d a = w.p1(), b = w.p2();
		double dx = b.x - a.x, dy = b.y - a.y;
		double l2 = dx * dx + dy * dy;
		// t is d_p projected onto w and clamped to the segment, so n runs from the nearest point
		// of w to d_p. A zero-length wall uses its endpoint a.
		double t = l2 == 0 ? 0 : ((d_p.x - a.x) * dx + (d_p.y - a.y) * dy) / l2;
		t = Math.max(0, Math.min(1, t));
		n.set(d_p.x - (a.x + t * dx), d_p.y - (a.y + t * dy), 0);
		double l = Math.sqrt(n.x * n.x + n.y * n.y);
		if (l < 1e-9) {
			// A point on a zero-length wall, or on a wall with no t1, gives no direction, and that
			// wall is skipped.
			if (l2 == 0 || w.t1 == null) return false;
			// on the wall: point to the side of its walkable Tri
			Point3d c = w.t1.center;
			// s is the side of a->b on which t1's centre lies. (-dy, dx) has length sqrt(l2),
			// which the scale below divides out.
			double s = Math.signum(dx * (c.y - a.y) - dy * (c.x - a.x));
			n.set(-dy * s, dx * s, 0);
			l = Math.sqrt(l2);
		}
		n.scale(1 / l);
		return true;
	}

	public Predicate<PathChange> getEdgeFilter() {
		return d_filter;
	}

	/** @return a copy that also treats the edges <code>extra</code> rejects as walls */
	public WallSlider tweak(Predicate<WingedEdge> extra) {
		WallSlider ws = new WallSlider(d_p, new And(d_filter, PathFilters.filterEdges(extra)), d_mesh, d_tri, d_node, d_reach);
		// Without a mesh, the walls are the fixed list and are shared. With a mesh, the copy
		// searches again under the combined filter.
		if (d_mesh == null) ws.d_walls = d_walls;
		return ws;
	}

	private static class And implements Predicate<PathChange>, Serializable {
		static final long serialVersionUID = 1L;

		private final Predicate<PathChange> d_a, d_b;

		And(Predicate<PathChange> a, Predicate<PathChange> b) {
			d_a = a;
			d_b = b;
		}

		@Override
		public boolean test(PathChange pc) {
			// b is tested only for changes that a accepts.
			return d_a.test(pc) && d_b.test(pc);
		}
	}
}
