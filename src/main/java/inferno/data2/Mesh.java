package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.path.PathChange;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.ITest;

/**
 * The walkable triangle mesh with its winged-edge topology. Built from Tris whose vertices are
 * shared Vertex objects; the edges and the adjacency of every Tri are derived here.
 */
public class Mesh implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Vertical tolerance (m) when locating a point on the mesh. */
	private static final double Z_TOL = 1.0;
	private static final double EPS = 1e-9;

	private final Vertex[] d_verts;
	private final Tri[] d_tris;
	private final WingedEdge[] d_edges;
	/** Shortened edges by agent radius, indexed by edge id. */
	private final ConcurrentSkipListMap<Double, SplitEdge[]> d_trimmed = new ConcurrentSkipListMap<>();

	private transient BoxTree<Tri> d_triTree;
	private transient BoxTree<WingedEdge> d_edgeTree;

	/* ----- Init ----- */

	/**
	 * Builds the edges shared by the given Tris (vertices wound counter-clockwise seen from above)
	 * and sets the adjacency of every Tri. An edge used by one Tri only is on the border of the
	 * mesh; it is a wall unless a door node is put on it (edge.data.node = door, plus
	 * door.addDoorEdge(edge)).
	 * @param verts every Vertex the Tris use
	 */
	public Mesh(Vertex[] verts, Tri[] tris) {
		d_verts = verts.clone();
		d_tris = tris.clone();
		Map<Vertex, Integer> vIds = new IdentityHashMap<>();
		// Ids by identity, in array order. Every vertex a Tri uses must be here, or unboxing its
		// missing id throws.
		for (Vertex v : d_verts) vIds.put(v, vIds.size());

		// edge key -> (first tri, its edge index, second tri)
		long n = d_verts.length;
		// order keeps edge ids in first-seen order, independent of HashMap iteration.
		Map<Long, Object[]> uses = new HashMap<>();
		List<Long> order = new ArrayList<>();
		for (Tri t : d_tris) {
			for (int i = 0; i < 3; i++) {
				long a = vIds.get(t.v[i]), b = vIds.get(t.v[(i + 1) % 3]);
				// Same key whichever Tri or direction names the edge. Example: 10 vertices, ends 7
				// and 3 give 37; long keeps n * n from overflowing.
				Long key = Math.min(a, b) * n + Math.max(a, b);
				Object[] u = uses.get(key);
				if (u == null) {
					uses.put(key, new Object[] {t, i, null});
					order.add(key);
				} else if (u[2] == null) {
					// A third or later Tri on the same edge is ignored.
					u[2] = t;
				}
			}
		}
		d_edges = new WingedEdge[order.size()];
		Map<Tri, WingedEdge[]> triEdges = new IdentityHashMap<>();
		for (int id = 0; id < d_edges.length; id++) {
			Object[] u = uses.get(order.get(id));
			Tri t1 = (Tri)u[0];
			int i = (Integer)u[1];
			// The edge takes its direction from t1's winding, so with counter-clockwise Tris t1
			// lies to its left.
			WingedEdge e = new WingedEdge(id, t1.v[i], t1.v[(i + 1) % 3], t1, (Tri)u[2]);
			d_edges[id] = e;
		}
		for (WingedEdge e : d_edges) {
			put(triEdges, e.t1, e);
			if (e.t2 != null) put(triEdges, e.t2, e);
		}
		for (Tri t : d_tris) {
			WingedEdge[] es = triEdges.get(t);
			// es[i] joins v[i] and v[i+1]; the walks below rely on eu[i] and t[i] naming the same
			// side.
			t.setAdjacency(es[0], es[1], es[2]);
		}
		buildTrees();
	}

	/** Files e under the index of the Tri's edge it is. */
	private static void put(Map<Tri, WingedEdge[]> triEdges, Tri t, WingedEdge e) {
		WingedEdge[] es = triEdges.computeIfAbsent(t, k -> new WingedEdge[3]);
		for (int i = 0; i < 3; i++) {
			Vertex a = t.v[i], b = t.v[(i + 1) % 3];
			if ((e.base.n1 == a && e.base.n2 == b) || (e.base.n1 == b && e.base.n2 == a)) {
				es[i] = e;
				return;
			}
		}
	}

	private void buildTrees() {
		List<AABox> tb = new ArrayList<>(d_tris.length);
		for (Tri t : d_tris) tb.add(t.getBoundingBox());
		d_triTree = new BoxTree<>(Arrays.asList(d_tris), tb);
		List<AABox> eb = new ArrayList<>(d_edges.length);
		for (WingedEdge e : d_edges) eb.add(new AABox(e.p1(), e.p2()));
		d_edgeTree = new BoxTree<>(Arrays.asList(d_edges), eb);
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		// Adjacency follows the default fields; readObject reads it back in this order, then
		// rebuilds the transient trees.
		s.defaultWriteObject();
		for (Tri t : d_tris) t.writeAdjacency(s);
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		for (Tri t : d_tris) t.readAdjacency(s);
		buildTrees();
	}

	/* ----- Access ----- */

	public Vertex[] getVerts() { return d_verts; }
	public WingedEdge[] getEdges() { return d_edges; }
	public Tri[] getTris() { return d_tris; }

	/**
	 * @param door a door node, or null for all exit doors
	 * @return the edges of that door, or of all exit doors
	 */
	public List<WingedEdge> getGoalEdges(ANode door) {
		List<WingedEdge> out = new ArrayList<>();
		for (WingedEdge e : d_edges) {
			ANode n = e.data.node;
			if (n != null && (door == null ? n.isExitDoor() : n == door)) out.add(e);
		}
		return out;
	}

	/** Adds delta to the block count of every edge of the tris. */
	synchronized void block(Collection<Tri> tris, int delta) {
		// Identity set: an edge shared by two of the Tris changes once. Counts let overlapping
		// blockages each hold an edge until all release it.
		Set<WingedEdge> es = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Tri t : tris)
			for (WingedEdgeUse u : t.eu) es.add(u.wedge);
		for (WingedEdge e : es) e.d_blocks += delta;
	}

	/* ----- Location ----- */

	/** @return the Tri under or over p (nearest surface within Z_TOL), or null if off the mesh */
	public Tri getTri(Point3d p) {
		Tri[] best = {null};
		// Starts at Z_TOL so farther surfaces are rejected; on equal distance the later Tri wins.
		double[] bestDz = {Z_TOL};
		d_triTree.query(new AABox(p.x, p.y, p.z - Z_TOL, p.x, p.y, p.z + Z_TOL), (t, box) -> {
			if (!t.containsExact(p)) return;
			double dz = Math.abs(Util.zOn(t, p.x, p.y) - p.z);
			if (dz <= bestDz[0]) {
				bestDz[0] = dz;
				best[0] = t;
			}
		});
		return best[0];
	}

	/** @return p moved vertically onto the mesh surface, or null if off the mesh */
	public TriPoint projectToMesh(Point3d p) {
		Tri t = getTri(p);
		if (t == null) return null;
		return new TriPoint(t, new Point3d(p.x, p.y, Util.zOn(t, p.x, p.y)));
	}

	/** Tri holding p, searched first around hint. */
	private Tri locate(Tri hint, Point3d p) {
		if (hint != null) {
			// Hint and its neighbours are tried first. Off the mesh the hint itself is returned,
			// though it may not contain p.
			if (hint.containsExact(p)) return hint;
			for (Tri o : hint.t)
				if (o != null && o.containsExact(p)) return o;
		}
		Tri t = getTri(p);
		return t != null ? t : hint;
	}

	public List<Tri> findTris(AABox box) {
		List<Tri> out = new ArrayList<>();
		d_triTree.query(box, (t, b) -> out.add(t));
		return out;
	}

	/** @return the edges whose bounding box passes test and that filter accepts */
	public Collection<WingedEdge> findEdges(ITest<AABox> test, Predicate<WingedEdge> filter) {
		List<WingedEdge> out = new ArrayList<>();
		d_edgeTree.query(test, (e, b) -> {
			if (filter.test(e)) out.add(e);
		});
		return out;
	}

	/** An edge that cannot be crossed from t: a wall or an edge the filter rejects. */
	private static boolean isWall(Tri t, int i, Predicate<PathChange> filter) {
		WingedEdge e = t.eu[i].wedge;
		return e.isBoundary() || !filter.test(new PathChange(t, e, t.t[i]));
	}

	/**
	 * @return the walls (boundary edges and edges the filter rejects) within radius of loc that
	 *         are reachable from tri without crossing a wall, each with the Tri it was seen from
	 */
	public Collection<TriEdge> getCloseBoundaries(Tri tri, Point3d loc, ANode node, double radius,
			Predicate<PathChange> filter) {
		List<TriEdge> out = new ArrayList<>();
		if (tri == null) tri = getTri(loc);
		if (tri == null) return out;
		// Holds Tris and edges, so a wall reached from two Tris is reported once.
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		ArrayDeque<Tri> queue = new ArrayDeque<>();
		queue.add(tri);
		seen.add(tri);
		while (!queue.isEmpty()) {
			Tri t = queue.poll();
			for (int i = 0; i < 3; i++) {
				WingedEdge e = t.eu[i].wedge;
				// Edges beyond radius are neither reported nor crossed, keeping the search local.
				if (Util.distToSeg2d(loc, e.p1(), e.p2()) > radius) continue;
				if (isWall(t, i, filter)) {
					if (seen.add(e)) out.add(new TriEdge(t, e));
				} else {
					Tri o = t.t[i];
					if (o != null && seen.add(o)) queue.add(o);
				}
			}
		}
		return out;
	}

	/* ----- Motion ----- */

	/** Result of traceMovingShape. */
	public static class ShapeTrace {
		/** The wall hit. */
		public final WingedEdge boundary;
		/** Distance travelled, as a multiple of the length of the move vector. */
		public final double t;
		/** Where the shape's center is when it touches the wall. */
		public final TriPoint loc;

		ShapeTrace(WingedEdge boundary, double t, TriPoint loc) {
			this.boundary = boundary;
			this.t = t;
			this.loc = loc;
		}
	}

	/**
	 * Moves the shape from start along the direction of move for up to maxDist and finds the
	 * first wall (boundary edge or edge the filter rejects) it touches. A zero move tests whether
	 * the shape touches a wall where it is. Walls the shape already overlaps count only if the
	 * move heads into them.
	 * @return the first contact, or null if none
	 */
	public ShapeTrace traceMovingShape(TriPoint start, Vector3d move, Predicate<PathChange> filter, double maxDist,
			IAgentBodyShape shape) {
		if (start.tri == null) return null;
		Point3d c = start.p;
		double len = Math.sqrt(move.x * move.x + move.y * move.y);
		Vector3d vel = new Vector3d();
		// vel is move flattened and scaled to maxDist; zero stays zero. Example: move (3, 4, 0),
		// maxDist 2 gives (1.2, 1.6, 0).
		if (len > EPS) vel.set(move.x * maxDist / len, move.y * maxDist / len, 0);
		Point3d c1 = new Point3d(c.x + vel.x, c.y + vel.y, c.z);
		double r = shape.getEnclosingRadius();
		boolean poly = shape instanceof PolygonShape;

		// walls near the swept segment, reachable from the start
		List<WingedEdge> walls = new ArrayList<>();
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		ArrayDeque<Tri> queue = new ArrayDeque<>();
		queue.add(start.tri);
		seen.add(start.tri);
		while (!queue.isEmpty()) {
			Tri t = queue.poll();
			for (int i = 0; i < 3; i++) {
				WingedEdge e = t.eu[i].wedge;
				// For a polygon r is its enclosing radius, so this only prunes.
				if (Util.segSegDist2d(c, c1, e.p1(), e.p2()) > r + EPS) continue;
				if (isWall(t, i, filter)) {
					if (seen.add(e)) walls.add(e);
				} else {
					Tri o = t.t[i];
					if (o != null && seen.add(o)) queue.add(o);
				}
			}
		}

		double bestT = Double.POSITIVE_INFINITY;
		WingedEdge best = null;
		double[] ts = new double[2];
		for (WingedEdge w : walls) {
			double tau;
			boolean overlaps = poly ? Inter.isectLineSegPoly(w.p1(), w.p2(), ((PolygonShape)shape).getPoints())
					: Util.distToSeg2d(c, w.p1(), w.p2()) < r;
			// A touched wall stops the shape at once if it heads in; moving away ignores it so the
			// shape can leave.
			if (overlaps) {
				if (len > EPS && !headsInto(c, vel, w)) continue;
				tau = 0;
			} else if (len <= EPS) {
				continue;
			} else if (poly) {
				tau = polySweep(((PolygonShape)shape).getPoints(), vel, w.p1(), w.p2());
			} else {
				// Skip if the circle never touches w, or only before the start or after the full
				// move.
				if (!movingSphereLineSegIsect2d(c, r, vel, w.p1(), w.p2(), ts, 0) || ts[1] < 0 || ts[0] > 1) continue;
				tau = Math.max(0, ts[0]);
			}
			if (tau < bestT) {
				bestT = tau;
				best = w;
			}
		}
		if (best == null) return null;
		Point3d p = new Point3d(c.x + bestT * vel.x, c.y + bestT * vel.y, c.z);
		Tri t = locate(start.tri, p);
		p.z = Util.zOn(t, p.x, p.y);
		double mlen = move.length();
		// Rescaled from multiples of vel to multiples of move. Example: move length 5, maxDist 2,
		// bestT 0.5 gives 0.2, i.e. 1 m.
		return new ShapeTrace(best, mlen > EPS ? bestT * maxDist / mlen : 0, new TriPoint(t, p));
	}

	/** Whether moving c by vel brings it closer to w. */
	private static boolean headsInto(Point3d c, Vector3d vel, WingedEdge w) {
		Point3d a = w.p1(), b = w.p2();
		double dx = b.x - a.x, dy = b.y - a.y, l2 = dx * dx + dy * dy;
		double s = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((c.x - a.x) * dx + (c.y - a.y) * dy) / l2));
		// Negative dot of vel with the offset from w's closest point to c means approaching.
		return vel.x * (c.x - a.x - s * dx) + vel.y * (c.y - a.y - s * dy) < 0;
	}

	/** @return the first fraction of vel at which the moving polygon touches segment ab, or +inf */
	private static double polySweep(Point3d[] pts, Vector3d vel, Point3d a, Point3d b) {
		double best = Double.POSITIVE_INFINITY;
		for (int i = 0; i < pts.length; i++) {
			Point3d p = pts[i], q = pts[(i + 1) % pts.length];
			// a corner of the polygon runs into the wall, or a wall end into a polygon side
			best = Math.min(best, rayHit(p.x, p.y, vel.x, vel.y, a, b));
			// Relative to the polygon the wall moves by -vel, so its ends are cast backwards
			// against each side.
			best = Math.min(best, rayHit(a.x, a.y, -vel.x, -vel.y, p, q));
			best = Math.min(best, rayHit(b.x, b.y, -vel.x, -vel.y, p, q));
		}
		return best;
	}

	/** @return tau in [0,1] where (ox,oy) + tau * (dx,dy) crosses segment ab, or +inf */
	private static double rayHit(double ox, double oy, double dx, double dy, Point3d a, Point3d b) {
		double ex = b.x - a.x, ey = b.y - a.y;
		double den = dx * ey - dy * ex;
		if (Math.abs(den) < 1e-15) return Double.POSITIVE_INFINITY;
		double wx = a.x - ox, wy = a.y - oy;
		double tau = (wx * ey - wy * ex) / den;
		double s = (wx * dy - wy * dx) / den;
		if (tau < 0 || tau > 1 || s < -EPS || s > 1 + EPS) return Double.POSITIVE_INFINITY;
		return tau;
	}

	/**
	 * Moving circle against a segment in 2d.
	 * @param tsOut receives the first and last multiples of vel at which the circle overlaps the
	 *        segment (unbounded; NaN if never)
	 * @param eps velocities shorter than this count as zero
	 * @return whether the circle overlaps the segment at any time
	 */
	public static boolean movingSphereLineSegIsect2d(Point3d c, double r, Vector3d vel, Point3d s0, Point3d s1,
			double[] tsOut, double eps) {
		double vx = vel.x, vy = vel.y, vv = vx * vx + vy * vy;
		// No motion: overlap is all or nothing, reported as (-inf, +inf) or NaN.
		if (vv <= eps * eps || vv == 0) {
			boolean in = Util.distToSeg2d(c, s0, s1) <= r;
			tsOut[0] = in ? Double.NEGATIVE_INFINITY : Double.NaN;
			tsOut[1] = in ? Double.POSITIVE_INFINITY : Double.NaN;
			return in;
		}
		double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
		// end caps
		for (Point3d q : new Point3d[] {s0, s1}) {
			double wx = c.x - q.x, wy = c.y - q.y;
			// Solves |w + tau v|^2 = r^2, i.e. vv tau^2 + 2 b tau + cc = 0.
			double b = vx * wx + vy * wy, cc = wx * wx + wy * wy - r * r;
			double disc = b * b - vv * cc;
			if (disc < 0) continue;
			double sq = Math.sqrt(disc);
			lo = Math.min(lo, (-b - sq) / vv);
			hi = Math.max(hi, (-b + sq) / vv);
		}
		// the band along the segment
		double ex = s1.x - s0.x, ey = s1.y - s0.y, l2 = ex * ex + ey * ey;
		if (l2 > 0) {
			double l = Math.sqrt(l2), nx = -ey / l, ny = ex / l;
			double wx = c.x - s0.x, wy = c.y - s0.y;
			double[] range = {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
			// Distance across the segment within r and position along it within [0, 1].
			if (clip(nx * wx + ny * wy, nx * vx + ny * vy, -r, r, range)
					&& clip((ex * wx + ey * wy) / l2, (ex * vx + ey * vy) / l2, 0, 1, range)) {
				// Caps and band form a convex capsule, so the union of their times is one
				// interval.
				lo = Math.min(lo, range[0]);
				hi = Math.max(hi, range[1]);
			}
		}
		if (lo > hi) {
			tsOut[0] = tsOut[1] = Double.NaN;
			return false;
		}
		tsOut[0] = lo;
		tsOut[1] = hi;
		return true;
	}

	/** Narrows range to the taus where f0 + tau * df lies in [min, max]. @return false if empty */
	private static boolean clip(double f0, double df, double min, double max, double[] range) {
		if (df == 0) return f0 >= min && f0 <= max;
		// a and b swap when df is negative; min and max order them.
		double a = (min - f0) / df, b = (max - f0) / df;
		range[0] = Math.max(range[0], Math.min(a, b));
		range[1] = Math.min(range[1], Math.max(a, b));
		return range[0] <= range[1];
	}

	/* ----- Visibility ----- */

	public boolean isPathObstructed(TriPoint a, TriPoint b, double radius, Predicate<WingedEdge> edgeFilter) {
		return isPathObstructed(a.tri, a.p, b.tri, b.p, radius, edgeFilter);
	}

	/**
	 * Walks the mesh along the straight line from a to b.
	 * @return true if the line crosses a wall or an edge the filter rejects, leaves the mesh, or
	 *         passes within radius of a wall
	 */
	public boolean isPathObstructed(Tri ta, Point3d a, Tri tb, Point3d b, double radius,
			Predicate<WingedEdge> edgeFilter) {
		if (ta == null || tb == null) return true;
		List<Tri> visited = new ArrayList<>();
		Tri cur = ta;
		WingedEdge entry = null;
		double sCur = 0;
		// A straight line enters each Tri at most once, which bounds the walk.
		for (int guard = 0; guard <= d_tris.length; guard++) {
			visited.add(cur);
			if (cur == tb) break;
			// exit[0] is used as the edge index in cur, exit[1] as the fraction of a to b where
			// the line leaves it.
			double[] exit = Util.lineExit(cur, entry, a, b, sCur, EPS);
			// b lies within cur seen from above; it is reached unless it is on another level
			if (exit == null || exit[1] >= 1) {
				// b differs from this Tri's surface by more than Z_TOL, so it is on another level.
				if (Math.abs(Util.zOn(cur, b.x, b.y) - b.z) > Z_TOL) return true;
				break;
			}
			WingedEdge e = cur.eu[(int) exit[0]].wedge;
			Tri o = cur.t[(int) exit[0]];
			if (e.isBoundary() || o == null || !edgeFilter.test(e)) return true;
			entry = e;
			sCur = exit[1];
			cur = o;
		}
		if (radius > 0) {
			Set<Tri> near = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Tri t : visited) {
				near.add(t);
				// Clearance is checked only on visited Tris and their direct neighbours.
				for (Tri o : t.t) if (o != null) near.add(o);
			}
			for (Tri t : near) {
				for (WingedEdgeUse u : t.eu) {
					WingedEdge e = u.wedge;
					if ((e.isBoundary() || !edgeFilter.test(e)) && Util.segSegDist2d(a, b, e.p1(), e.p2()) < radius) return true;
				}
			}
		}
		return false;
	}

	/* ----- Edge trimming ----- */

	/**
	 * The part of an edge whose points are at least the agent radius away from every wall, as
	 * intervals of the edge parameter (0 at n1, 1 at n2).
	 */
	public static class SplitEdge implements Serializable {
		static final long serialVersionUID = 1L;

		private final WingedEdge d_edge;
		/** lo0, hi0, lo1, hi1, ... ascending */
		private final double[] d_ts;

		SplitEdge(WingedEdge edge, double[] ts) {
			d_edge = edge;
			d_ts = ts;
		}

		/** @return the point of the remaining parts closest to from, on the Tri on from's side */
		public TriPoint findClosest(TriPoint from) {
			Point3d a = d_edge.p1(), b = d_edge.p2(), p = from.p;
			double dx = b.x - a.x, dy = b.y - a.y, l2 = dx * dx + dy * dy;
			double t = l2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / l2;
			// trim never stores a SplitEdge without intervals, so d_ts[0] exists.
			double bestT = d_ts[0], bestD = Double.POSITIVE_INFINITY;
			for (int i = 0; i < d_ts.length; i += 2) {
				double c = Math.max(d_ts[i], Math.min(d_ts[i + 1], t));
				double d = Math.abs(c - t);
				if (d < bestD) {
					bestD = d;
					bestT = c;
				}
			}
			Point3d q = new Point3d();
			q.interpolate(a, b, bestT);
			Tri tri;
			// Prefer from's own Tri; a border edge has only t1; otherwise a non-negative cross
			// product puts p on t1's side.
			if (from.tri == d_edge.t1 || from.tri == d_edge.t2) tri = from.tri;
			else if (d_edge.t2 == null) tri = d_edge.t1;
			else tri = (dx * (p.y - a.y) - dy * (p.x - a.x) >= 0) ? d_edge.t1 : d_edge.t2;
			return new TriPoint(tri, q);
		}
	}

	/**
	 * Precomputes, for each radius, the parts of all non-wall edges that an agent of that radius
	 * can pass through without its body touching a wall.
	 */
	public void shrinkInternalEdgesFromBoundary(List<Double> radii) {
		for (Double r : radii) d_trimmed.computeIfAbsent(r, this::trim);
	}

	/**
	 * @return the edges shortened for the smallest precomputed radius at least agentRadius
	 *         (computed now if there is none), indexed by WingedEdge.id; null where nothing is left
	 */
	public SplitEdge[] getShortenedEdges(double agentRadius) {
		// Reuses a radius equal within EPS or the next larger, whose narrower openings stay clear.
		// Example: stored 0.2 and 0.3, agent 0.25 uses 0.3.
		Map.Entry<Double, SplitEdge[]> e = d_trimmed.ceilingEntry(agentRadius - EPS);
		if (e != null) return e.getValue();
		return d_trimmed.computeIfAbsent(agentRadius, this::trim);
	}

	private SplitEdge[] trim(double r) {
		SplitEdge[] out = new SplitEdge[d_edges.length];
		double[] ts = new double[2];
		for (WingedEdge e : d_edges) {
			if (e.isBoundary()) continue;
			Point3d a = e.p1(), b = e.p2();
			AABox box = new AABox(Math.min(a.x, b.x) - r, Math.min(a.y, b.y) - r, Math.min(a.z, b.z) - Z_TOL,
					Math.max(a.x, b.x) + r, Math.max(a.y, b.y) + r, Math.max(a.z, b.z) + Z_TOL);
			List<double[]> cuts = new ArrayList<>();
			Vector3d ab = new Vector3d(b.x - a.x, b.y - a.y, 0);
			d_edgeTree.query(box, (w, wb) -> {
				if (w == e || !w.isBoundary()) return;
				// The circle sweeps a (tau 0) to b (tau 1), so ts is the stretch of the edge
				// touching w; a single touching point cuts nothing.
				if (movingSphereLineSegIsect2d(a, r, ab, w.p1(), w.p2(), ts, 0) && ts[1] > ts[0])
					cuts.add(new double[] {ts[0], ts[1]});
			});
			cuts.sort(Comparator.comparingDouble(x -> x[0]));
			List<Double> keep = new ArrayList<>();
			double lo = 0;
			for (double[] cut : cuts) {
				// The gap before this cut is kept. Example: cuts [-0.5, 0.2] and [0.7, 1.3] leave
				// [0.2, 0.7].
				if (cut[0] > lo + EPS) {
					keep.add(lo);
					keep.add(Math.min(1, cut[0]));
				}
				lo = Math.max(lo, cut[1]);
				if (lo >= 1) break;
			}
			if (lo < 1 - EPS) {
				keep.add(lo);
				keep.add(1.0);
			}
			List<Double> valid = new ArrayList<>();
			for (int i = 0; i < keep.size(); i += 2) {
				if (keep.get(i) < 1 && keep.get(i + 1) > keep.get(i) + EPS) {
					valid.add(keep.get(i));
					valid.add(keep.get(i + 1));
				}
			}
			// Left null: no part of this edge keeps this radius clear of walls.
			if (valid.isEmpty()) continue;
			double[] kt = new double[valid.size()];
			for (int i = 0; i < kt.length; i++) kt[i] = valid.get(i);
			out[e.id] = new SplitEdge(e, kt);
		}
		return out;
	}

	/* ----- Spatial index ----- */

	/**
	 * Static bounding-volume tree over boxed items; a query visits the items whose box passes an
	 * ITest, pruning subtrees whose bounds fail it. Also used by OccLocator.
	 */
	static final class BoxTree<T> {
		private static final int LEAF = 6;

		private final List<T> d_items;
		private final List<AABox> d_boxes;
		private final Node d_root;

		private static final class Node {
			AABox box;
			Node l, r;
			int[] items;
		}

		BoxTree(List<T> items, List<AABox> boxes) {
			d_items = new ArrayList<>(items);
			// Not copied: the caller's list must stay unchanged.
			d_boxes = boxes;
			Integer[] idx = new Integer[items.size()];
			for (int i = 0; i < idx.length; i++) idx[i] = i;
			d_root = idx.length == 0 ? null : build(idx, 0, idx.length);
		}

		private Node build(Integer[] idx, int lo, int hi) {
			Node n = new Node();
			double[] mn = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
			double[] mx = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
			for (int i = lo; i < hi; i++) {
				AABox b = d_boxes.get(idx[i]);
				mn[0] = Math.min(mn[0], b.getMinX());
				mn[1] = Math.min(mn[1], b.getMinY());
				mn[2] = Math.min(mn[2], b.getMinZ());
				mx[0] = Math.max(mx[0], b.getMaxX());
				mx[1] = Math.max(mx[1], b.getMaxY());
				mx[2] = Math.max(mx[2], b.getMaxZ());
			}
			n.box = new AABox(mn[0], mn[1], mn[2], mx[0], mx[1], mx[2]);
			if (hi - lo <= LEAF) {
				n.items = new int[hi - lo];
				for (int i = lo; i < hi; i++) n.items[i - lo] = idx[i];
				return n;
			}
			int axis = 0;
			for (int k = 1; k < 3; k++)
				if (mx[k] - mn[k] > mx[axis] - mn[axis]) axis = k;
			final int ax = axis;
			// Median split on the widest axis; center returns twice the centre, which orders the
			// same.
			Arrays.sort(idx, lo, hi, Comparator.comparingDouble(i -> center(d_boxes.get(i), ax)));
			int mid = (lo + hi) >>> 1;
			n.l = build(idx, lo, mid);
			n.r = build(idx, mid, hi);
			return n;
		}

		private static double center(AABox b, int axis) {
			switch (axis) {
			case 0: return b.getMinX() + b.getMaxX();
			case 1: return b.getMinY() + b.getMaxY();
			default: return b.getMinZ() + b.getMaxZ();
			}
		}

		/** Calls out for every present item whose box passes test. */
		void query(ITest<AABox> test, BiConsumer<T, AABox> out) {
			if (d_root != null) query(d_root, test, out);
		}

		private void query(Node n, ITest<AABox> test, BiConsumer<T, AABox> out) {
			if (!test.test(n.box).positive) return;
			if (n.items != null) {
				for (int i : n.items) {
					T item = d_items.get(i);
					// Removed items are null; each item's own box is tested again.
					if (item != null && test.test(d_boxes.get(i)).positive) out.accept(item, d_boxes.get(i));
				}
				return;
			}
			query(n.l, test, out);
			query(n.r, test, out);
		}

		/** Drops item from later queries. */
		void remove(T item) {
			// Matches by equals and clears the first match; the tree keeps its boxes.
			int i = d_items.indexOf(item);
			if (i >= 0) d_items.set(i, null);
		}
	}
}
