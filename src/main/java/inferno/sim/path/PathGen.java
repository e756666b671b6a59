package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.geom.Util;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

/**
 * Path generation over the triangle mesh: an A* search over triangles (through edge midpoints)
 * finds a corridor to the nearest goal, then the funnel algorithm pulls the path taut through the
 * corridor's edges, kept a body radius away from wall corners.
 */
public class PathGen {
	private PathGen() {}

	/** A target of a path search. */
	public static abstract class Goal implements Serializable {
		static final long serialVersionUID = 1L;

		/** The point the search heads for (heuristic). */
		abstract Point3d getAimPt();
	}

	/** Reach a point on the mesh, possibly a moving one. */
	public static class PointGoal extends Goal {
		static final long serialVersionUID = 1L;
		private final ITpSource d_src;

		public PointGoal(ITpSource src) {
			d_src = src;
		}

		public PointGoal(TriPoint pt) {
			this(new ITpSource.ConstTpSource(pt));
		}

		/** The current goal point. */
		TriPoint getPoint() {
			return d_src.getTriPoint();
		}

		@Override
		Point3d getAimPt() {
			return getPoint().p;
		}
	}

	/** Reach (cross) a mesh edge, e.g. an exit edge or a door edge. */
	public static class EdgeGoal extends Goal {
		static final long serialVersionUID = 1L;
		public final WingedEdge edge;

		public EdgeGoal(WingedEdge edge) {
			this.edge = edge;
		}

		/** Distance from <code>p</code> to the edge as shortened for the agent radius; infinite if none is left. */
		public double getMinDistance(Mesh.SplitEdge[] shortened, Point3d p) {
			// Indexed by edge id; a null entry means nothing of the edge is left after shortening
			// for the agent radius.
			final Mesh.SplitEdge se = shortened[edge.id];
			if (se == null) return Double.POSITIVE_INFINITY;
			// The point is placed in the edge's t1 triangle.
			return se.findClosest(new TriPoint(edge.t1, p)).p.distance(p);
		}

		@Override
		Point3d getAimPt() {
			return mid(edge.p1(), edge.p2());
		}
	}

	/**
	 * The triangles of a found path and the edges between them; the path ends at
	 * <code>goal</code> inside the last triangle, or by crossing <code>goalEdge</code> out of it.
	 */
	public static class Corridor implements Serializable {
		static final long serialVersionUID = 1L;
		public final Tri[] tris;
		public final WingedEdge[] portals;
		public final Goal goal;
		public final WingedEdge goalEdge;
		/** The estimate generation when the corridor was found. */
		public final int generation;

		Corridor(Tri[] tris, WingedEdge[] portals, Goal goal, WingedEdge goalEdge, int generation) {
			this.tris = tris;
			this.portals = portals;
			this.goal = goal;
			this.goalEdge = goalEdge;
			this.generation = generation;
		}

		/** The index of <code>t</code> in the corridor, or -1. */
		public int indexOf(Tri t) {
			// Searched from the end, so the last index of t is returned.
			for (int i = tris.length - 1; i >= 0; --i) {
				if (tris[i] == t) return i;
			}
			return -1;
		}

		/**
		 * The corridor from the agent's triangle: trimmed if it is on the corridor, extended if it is
		 * next to it, else null. Null also if a remaining step is now rejected by <code>filter</code>.
		 */
		public Corridor from(Tri t, Predicate<PathChange> filter) {
			int k = indexOf(t);
			Tri first = null;
			WingedEdge firstEdge = null;
			if (k < 0) {
				// a triangle next to the corridor
				for (int i = 0; i < 3 && k < 0; ++i) {
					final Tri n = t.t[i];
					if (n == null || t.eu[i].wedge.isBoundary()) continue;
					final int j = indexOf(n);
					if (j >= 0 && filter.test(new PathChange(t, t.eu[i].wedge, n))) {
						k = j;
						first = t;
						firstEdge = t.eu[i].wedge;
					}
				}
				if (k < 0) return null;
			}
			// portals[i] joins tris[i] and tris[i + 1]. Every remaining step is re-checked, since
			// the filter may now reject it, for example after a door has closed.
			for (int i = k; i < portals.length; ++i) {
				if (portals[i].isBoundary() || !filter.test(new PathChange(tris[i], portals[i], tris[i + 1]))) return null;
			}
			if (goalEdge != null && !filter.test(new PathChange(tris[tris.length - 1], goalEdge, null))) return null;
			// Already at the corridor's start: the corridor is returned unchanged.
			if (k == 0 && first == null) return this;
			final int off = first == null ? 0 : 1;
			// For example 5 triangles and 4 portals, with k = 2 and an added first triangle, give
			// 4 triangles and 3 portals.
			final Tri[] nt = new Tri[tris.length - k + off];
			final WingedEdge[] np = new WingedEdge[portals.length - k + off];
			if (first != null) {
				nt[0] = first;
				np[0] = firstEdge;
			}
			System.arraycopy(tris, k, nt, off, tris.length - k);
			System.arraycopy(portals, k, np, off, portals.length - k);
			return new Corridor(nt, np, goal, goalEdge, generation);
		}
	}

	/** The corridor a path was built on, or null. */
	public static Corridor corridorOf(Path p) {
		return p.corridor;
	}

	/** The current point of a point goal. */
	public static TriPoint pointOf(PointGoal g) {
		return g.getPoint();
	}

	/** The door node whose thin door edge <code>we</code> is, or null. */
	public static ANode doorOf(WingedEdge we) {
		// A door edge is one whose data node is the door itself.
		if (we.data.node == null || !we.data.node.isDoor()) return null;
		return we.data.node;
	}

	/** The door passed when crossing <code>we</code> from <code>from</code> into <code>to</code> (null: outside), or null. */
	public static ANode doorOf(Tri from, WingedEdge we, Tri to) {
		final ANode d = doorOf(we);
		if (d != null) return d;
		// A door may also be a region of triangles: stepping into one from another node passes it.
		if (to != null && to.node != from.node && to.node.isDoor()) return to.node;
		return null;
	}

	/**
	 * Accepts the steps an agent may take: over edges <code>edges</code> accepts, not into closed
	 * doors (if <code>rejectClosed</code>), and through one-way doors only their way if the agent
	 * obeys them.
	 */
	public static class StepFilter implements Predicate<PathChange>, Serializable {
		static final long serialVersionUID = 1L;
		private final Predicate<WingedEdge> d_edges;
		private final boolean d_obeyOneway, d_rejectClosed;

		public StepFilter(Predicate<WingedEdge> edges, boolean obeyOneway, boolean rejectClosed) {
			d_edges = edges;
			d_obeyOneway = obeyOneway;
			d_rejectClosed = rejectClosed;
		}

		@Override
		public boolean test(PathChange pc) {
			if (!d_edges.test(pc.edge)) return false;
			final ANode door = doorOf(pc.from, pc.edge, pc.to);
			// Closed and one-way checks apply only when entering the door, not when leaving it.
			if (door == null || door == pc.from.node) return true;
			if (d_rejectClosed && door.isClosed()) return false;
			final DoorDir one = door.getOnewayDir();
			// The one-way direction is judged from the node the step starts in.
			return !d_obeyOneway || one == null || door.doorQueue.getDir(pc.from.node) == one;
		}
	}

	// ------------------------------------------------------------------------------------------
	// A* search

	private static class Node implements Comparable<Node> {
		final Tri tri;
		final double g, f;
		final Point3d entry;
		final Node parent;
		final WingedEdge via;
		/** for terminal nodes: the goal reached and its end edge (may be null) */
		final Goal goal;
		final WingedEdge goalEdge;

		Node(Tri tri, double g, double h, Point3d entry, Node parent, WingedEdge via, Goal goal, WingedEdge goalEdge) {
			this.tri = tri;
			this.g = g;
			this.f = g + h;
			this.entry = entry;
			this.parent = parent;
			this.via = via;
			this.goal = goal;
			this.goalEdge = goalEdge;
		}

		@Override
		public int compareTo(Node o) {
			return Double.compare(f, o.f);
		}
	}

	/**
	 * Finds the corridor of least length (through edge midpoints) from <code>start</code> to the
	 * nearest of <code>goals</code>, crossing only the steps <code>filter</code> accepts and
	 * staying in the triangles <code>region</code> accepts (null: anywhere). The corridor is then
	 * straightened: path corners that a body of <code>radius</code> can cut are dropped and the
	 * corridor is re-traced along the shorter path.
	 *
	 * @return the corridor, or null if no goal can be reached
	 */
	public static Corridor search(TriPoint start, Collection<? extends Goal> goals, Predicate<PathChange> filter, Predicate<Tri> region,
		double radius, int generation)
	{
		final Corridor c = astar(start, goals, filter, region, generation);
		// If straightening fails, the A* corridor is returned as found.
		return c == null ? null : straighten(start.p, c, filter, region, radius);
	}

	private static Corridor astar(TriPoint start, Collection<? extends Goal> goals, Predicate<PathChange> filter, Predicate<Tri> region, int generation) {
		final List<PointGoal> pointGoals = new ArrayList<>();
		final Map<WingedEdge, EdgeGoal> edgeGoals = new IdentityHashMap<>();
		final List<Point3d> aims = new ArrayList<>();
		for (Goal g : goals) {
			if (g instanceof EdgeGoal) {
				// At most one goal per edge; a later goal on the same edge replaces an earlier
				// one.
				edgeGoals.put(((EdgeGoal) g).edge, (EdgeGoal) g);
			} else {
				pointGoals.add((PointGoal) g);
			}
			// Every goal adds an aim, and the heuristic uses the nearest one.
			aims.add(g.getAimPt());
		}
		final Map<Tri, TriPoint> goalPts = new IdentityHashMap<>();
		final Map<Tri, PointGoal> goalOf = new IdentityHashMap<>();
		for (PointGoal pg : pointGoals) {
			final TriPoint tp = pg.getPoint();
			// Point goals with no triangle are dropped; of two goals in one triangle, the first
			// wins.
			if (tp != null && tp.tri != null && !goalPts.containsKey(tp.tri)) {
				goalPts.put(tp.tri, tp);
				goalOf.put(tp.tri, pg);
			}
		}
		final Map<Tri, Double> best = new IdentityHashMap<>();
		final PriorityQueue<Node> open = new PriorityQueue<>();
		open.add(new Node(start.tri, 0, h(start.p, aims), start.p, null, null, null, null));
		best.put(start.tri, 0.0);
		while (!open.isEmpty()) {
			final Node n = open.poll();
			// Terminal nodes carry no heuristic and are returned only when their full length is
			// the least queued, so the nearest goal wins.
			if (n.goal != null) return toCorridor(n, generation);
			final Double bg = best.get(n.tri);
			// Skips entries superseded by a shorter route to the same triangle.
			if (bg != null && bg < n.g) continue;
			final Tri t = n.tri;
			// goals reached inside or out of this triangle
			final TriPoint gp = goalPts.get(t);
			if (gp != null) {
				// A goal point inside this triangle ends the path here, with no further portal.
				open.add(new Node(t, n.g + n.entry.distance(gp.p), 0, gp.p, n, null, goalOf.get(t), null));
			}
			for (int i = 0; i < 3; ++i) {
				final WingedEdge e = t.eu[i].wedge;
				final Tri o = t.t.length > i ? t.t[i] : null;
				final EdgeGoal eg = edgeGoals.get(e);
				// A goal edge may be crossed even when the neighbour beyond it is missing or
				// outside the region, but never when it is a boundary.
				if (eg != null && !e.isBoundary() && filter.test(new PathChange(t, e, o))) {
					final Point3d m = mid(e.p1(), e.p2());
					open.add(new Node(t, n.g + n.entry.distance(m), 0, m, n, null, eg, e));
				}
				if (o == null || e.isBoundary() || (region != null && !region.test(o)) || !filter.test(new PathChange(t, e, o))) continue;
				final Point3d m = mid(e.p1(), e.p2());
				final double g = n.g + n.entry.distance(m);
				final Double og = best.get(o);
				if (og != null && og <= g) continue;
				best.put(o, g);
				open.add(new Node(o, g, h(m, aims), m, n, e, null, null));
			}
		}
		return null;
	}

	private static double h(Point3d p, List<Point3d> aims) {
		double d = Double.POSITIVE_INFINITY;
		for (Point3d a : aims) d = Math.min(d, p.distance(a));
		// With no aims the heuristic is 0 and the search runs as plain Dijkstra.
		return d == Double.POSITIVE_INFINITY ? 0 : d;
	}

	private static Corridor toCorridor(Node term, int generation) {
		final List<Tri> tris = new ArrayList<>();
		final List<WingedEdge> portals = new ArrayList<>();
		// Starts at the terminal's parent, since the terminal node repeats its parent's triangle.
		for (Node n = term.parent; n != null; n = n.parent) {
			tris.add(n.tri);
			if (n.via != null) portals.add(n.via);
		}
		Collections.reverse(tris);
		Collections.reverse(portals);
		return new Corridor(tris.toArray(new Tri[0]), portals.toArray(new WingedEdge[0]), term.goal, term.goalEdge, generation);
	}

	/** Re-traces the corridor along its funnel path, dropping the corners that can be cut; c if that fails. */
	private static Corridor straighten(Point3d start, Corridor c, Predicate<PathChange> filter, Predicate<Tri> region, double radius) {
		final List<IPathSeek> ws = funnel(start, c, radius);
		final List<Point3d> pts = new ArrayList<>();
		pts.add(start);
		for (IPathSeek w : ws) pts.add(w.getSeekPt().p);
		// The start plus fewer than two waypoints is one straight segment, which has no corner to
		// cut.
		if (pts.size() < 3) return c;
		final List<Tri> tris = new ArrayList<>();
		final List<WingedEdge> portals = new ArrayList<>();
		tris.add(c.tris[0]);
		// Just under the radius, so a line exactly one radius from a wall, as the funnel keeps it,
		// still counts as clear.
		final double clear = radius * (1 - 1e-6);
		Point3d from = start;
		boolean cut = false;
		for (int i = 1; i < pts.size(); ++i) {
			// go as far ahead as a clear straight line allows
			int j = pts.size() - 1;
			final int n0 = tris.size(), p0 = portals.size();
			for (; j > i; --j) {
				final List<Tri> tt = new ArrayList<>();
				tt.add(tris.get(n0 - 1));
				if (walk(from, pts.get(j), filter, region, clear, tt, new ArrayList<>())) break;
			}
			cut |= j > i;
			final List<Tri> tt = new ArrayList<>();
			tt.add(tris.get(n0 - 1));
			// Re-walked without a clearance check, this time recording the triangles and portals
			// crossed.
			if (!walk(from, pts.get(j), filter, region, 0, tt, portals)) return c;
			tris.addAll(tt.subList(1, tt.size()));
			// Each added triangle must pair with exactly one portal.
			if (tris.size() - n0 != portals.size() - p0) return c;
			from = pts.get(j);
			i = j;
		}
		final Tri last = tris.get(tris.size() - 1);
		// No corner was cut: the original corridor stays.
		if (!cut) return c;
		// The new corridor must end where the old one did: on a side of the goal edge, or in the
		// last triangle for a point goal.
		if (c.goalEdge != null ? !(c.goalEdge.t1 == last || c.goalEdge.t2 == last) : last != c.tris[c.tris.length - 1]) return c;
		return new Corridor(tris.toArray(new Tri[0]), portals.toArray(new WingedEdge[0]), c.goal, c.goalEdge, c.generation);
	}

	/**
	 * Walks the straight line a-b over the mesh from the last triangle of <code>tris</code>,
	 * appending the triangles and edges crossed.
	 * @return false if a step is not allowed or a wall comes closer than <code>clear</code>
	 */
	private static boolean walk(Point3d a, Point3d b, Predicate<PathChange> filter, Predicate<Tri> region, double clear,
		List<Tri> tris, List<WingedEdge> portals)
	{
		Tri cur = tris.get(tris.size() - 1);
		WingedEdge entry = null;
		double sCur = 0;
		// Bounds the walk at 100000 triangles.
		for (int guard = 0; guard < 100000; ++guard) {
			if (clear > 0 && nearWall(cur, a, b, clear)) return false;
			// exit[0] is the index of the edge left through, and exit[1] the line parameter there;
			// at or past 1, b lies before that edge.
			final double[] exit = Util.lineExit(cur, entry, a, b, sCur, 1e-9);
			if (exit == null || exit[1] >= 1 - 1e-9) return inside(cur, b);
			final int ix = (int) exit[0];
			final WingedEdge e = cur.eu[ix].wedge;
			final Tri o = cur.t.length > ix ? cur.t[ix] : null;
			if (o == null || e.isBoundary() || (region != null && !region.test(o)) || !filter.test(new PathChange(cur, e, o))) return false;
			portals.add(e);
			tris.add(o);
			entry = e;
			sCur = exit[1];
			cur = o;
		}
		return false;
	}

	/** True if b lies in t, seen from above (with a small tolerance). */
	private static boolean inside(Tri t, Point3d b) {
		for (int i = 0; i < 3; ++i) {
			final Point3d p = t.v[i].p, q = t.v[(i + 1) % 3].p;
			// The tolerance grows with edge length. b must lie left of every edge, which holds for
			// vertices ordered counter-clockwise seen from above.
			if (cross2d(p, q, b) < -1e-9 * (1 + p.distance(q))) return false;
		}
		return true;
	}

	/** True if a wall edge of t or of its neighbours is closer than <code>clear</code> to segment a-b. */
	private static boolean nearWall(Tri t, Point3d a, Point3d b, double clear) {
		// k = -1 checks t itself, then each neighbour.
		for (int k = -1; k < t.t.length; ++k) {
			final Tri u = k < 0 ? t : t.t[k];
			if (u == null) continue;
			for (int i = 0; i < 3; ++i) {
				final WingedEdge e = u.eu[i].wedge;
				final Tri o = u.t.length > i ? u.t[i] : null;
				// The distance is measured in x and y only; height is ignored.
				if ((e.isBoundary() || o == null) && Util.segSegDist2d(a, b, e.p1(), e.p2()) < clear) return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// Funnel

	/**
	 * The waypoints of the taut path from <code>start</code> (in the corridor's first triangle)
	 * through the corridor to its goal, keeping <code>radius</code> from wall corners. The start
	 * point itself is not included; the last waypoint is always the end point.
	 */
	public static List<IPathSeek> funnel(Point3d start, Corridor c, double radius) {
		final int np = c.portals.length;
		// One slot for the start, one per portal, one for the goal edge if any, and one for the
		// end.
		final int n = np + 2 + (c.goalEdge != null ? 1 : 0);
		final Point3d[] left = new Point3d[n], right = new Point3d[n];
		final Tri[] side = new Tri[n], to = new Tri[n];
		final WingedEdge[] edges = new WingedEdge[n];
		left[0] = right[0] = start;
		for (int i = 0; i < np; ++i) {
			setPortal(c.tris[i], c.portals[i], radius, i + 1, left, right);
			side[i + 1] = c.tris[i];
			to[i + 1] = c.tris[i + 1];
			edges[i + 1] = c.portals[i];
		}
		final Tri last = c.tris[c.tris.length - 1];
		final TriPoint endTp;
		if (c.goalEdge != null) {
			setPortal(last, c.goalEdge, radius, np + 1, left, right);
			side[np + 1] = last;
			to[np + 1] = c.goalEdge.t1 == last ? c.goalEdge.t2 : c.goalEdge.t1;
			edges[np + 1] = c.goalEdge;
			// end at the point of the goal edge closest to the last corner before it
			left[n - 1] = right[n - 1] = mid(left[np + 1], right[np + 1]);
			final List<int[]> cs = pull(left, right, n);
			final Point3d from = cs.size() > 1 ? cornerPt(cs.get(cs.size() - 2), left, right) : start;
			endTp = new TriPoint(last, closestOnSeg(from, left[np + 1], right[np + 1]));
		} else {
			endTp = ((PointGoal) c.goal).getPoint();
		}
		left[n - 1] = right[n - 1] = endTp.p;
		final List<int[]> cs = pull(left, right, n);

		// waypoints: corners, plus the crossings of door edges
		final List<IPathSeek> out = new ArrayList<>();
		Point3d prev = start;
		int prevIx = 0;
		for (int[] cc : cs) {
			final int ci = cc[0];
			final Point3d corner = cornerPt(cc, left, right);
			boolean added = false;
			// Door and goal-edge portals between the previous corner and this one become waypoints
			// where the straight line crosses them.
			for (int k = prevIx + 1; k <= ci && k < n - 1; ++k) {
				final ANode door = doorOf(side[k], edges[k], to[k]);
				final boolean isGoal = edges[k] == c.goalEdge;
				if (door == null && !isGoal) continue;
				// At the corner's own portal the corner point itself is used.
				final Point3d x = k == ci ? corner : crossing(prev, corner, left[k], right[k]);
				final TriPoint tp = new TriPoint(side[k], x);
				out.add(door == null ? new PointSeek(tp) : door.isExitDoor() && isGoal ? new ExitSeek(edges[k], tp) : new DoorSeek(edges[k], tp));
				// True only when the corner's own portal made a waypoint, so no second PointSeek
				// lands on the same spot.
				added = k == ci;
			}
			if (ci < n - 1 && !added) {
				out.add(new PointSeek(new TriPoint(side[ci], corner)));
			}
			prev = corner;
			prevIx = ci;
		}
		// With a goal edge, the crossing of that edge is the last waypoint; the end point is added
		// only if nothing else was.
		if (c.goalEdge == null || out.isEmpty()) {
			out.add(new PointSeek(endTp));
		}
		return out;
	}

	private static Point3d cornerPt(int[] cc, Point3d[] left, Point3d[] right) {
		// cc[1] is 1 for the portal's left point and 0 for its right.
		return cc[1] != 0 ? left[cc[0]] : right[cc[0]];
	}

	/** Portal i: the edge's ends as seen from inside <code>t</code>, shrunk by radius at wall corners. */
	private static void setPortal(Tri t, WingedEdge e, double radius, int i, Point3d[] left, Point3d[] right) {
		final Point3d a = e.p1(), b = e.p2();
		final boolean wa = isWallVertex(t, e.v1()), wb = isWallVertex(t, e.v2());
		// seen from the centre, a is on the right when (centre, a, b) turns counter-clockwise
		if (cross2d(t.center, a, b) >= 0) {
			shrink(b, a, wb, wa, radius, i, left, right);
		} else {
			shrink(a, b, wa, wb, radius, i, left, right);
		}
	}

	private static void shrink(Point3d l, Point3d r, boolean wl, boolean wr, double radius, int i, Point3d[] left, Point3d[] right) {
		final double len = l.distance(r);
		// For example a 2 m edge with walls at both ends and a 0.3 m radius becomes 0.3 to 1.7 m
		// along it.
		final double sl = wl ? radius : 0, sr = wr ? radius : 0;
		if (sl + sr >= len) {
			// too narrow: squeeze through the middle of the free part
			final Point3d m = lerp(l, r, (sl + sr) > 0 ? sl / (sl + sr) : 0.5);
			left[i] = m;
			right[i] = m;
			return;
		}
		left[i] = lerp(l, r, sl / len);
		right[i] = lerp(r, l, sr / len);
	}

	/** True if <code>v</code> of <code>t</code> touches a boundary edge. */
	private static boolean isWallVertex(Tri t, Vertex v) {
		// Walks around v from triangle to triangle; a boundary or missing neighbour means a wall,
		// and coming back to t means an interior vertex. At most 256 steps.
		Tri prev = null, cur = t;
		for (int guard = 0; guard < 256; ++guard) {
			Tri next = null;
			for (int i = 0; i < 3; ++i) {
				final WingedEdge e = cur.eu[i].wedge;
				if (e.v1() != v && e.v2() != v) continue;
				final Tri o = cur.t.length > i ? cur.t[i] : null;
				if (o == null || e.isBoundary()) return true;
				// Takes the first neighbour round v that is not the one just left, so the walk
				// keeps one direction.
				if (o != prev && next == null) next = o;
			}
			if (next == null || next == t) return false;
			prev = cur;
			cur = next;
		}
		return false;
	}

	/**
	 * The simple funnel algorithm over portals 0..n-1 (0 = start, n-1 = end).
	 * @return the corners as {portal index, 1 if it is the portal's left point else 0}; the last
	 *  is the end point
	 */
	private static List<int[]> pull(Point3d[] left, Point3d[] right, int n) {
		final List<int[]> out = new ArrayList<>();
		Point3d apex = left[0], pl = left[0], pr = right[0];
		int apexIx = 0, leftIx = 0, rightIx = 0;
		for (int i = 1; i < n; ++i) {
			final Point3d l = left[i], r = right[i];
			if (area2(apex, pr, r) <= 0) {
				// A right point on the apex itself always tightens, since the funnel has no width
				// there.
				if (eq2d(apex, pr) || area2(apex, pl, r) > 0) {
					pr = r;
					rightIx = i;
				} else {
					// The end is never made an apex here; it is appended after the loop.
					if (leftIx == n - 1) break;
					apex = pl;
					apexIx = leftIx;
					out.add(new int[] {apexIx, 1});
					pl = pr = apex;
					leftIx = rightIx = apexIx;
					// The loop's increment restarts the scan at the portal after the new apex.
					i = apexIx;
					continue;
				}
			}
			if (area2(apex, pl, l) >= 0) {
				if (eq2d(apex, pl) || area2(apex, pr, l) < 0) {
					pl = l;
					leftIx = i;
				} else {
					if (rightIx == n - 1) break;
					apex = pr;
					apexIx = rightIx;
					out.add(new int[] {apexIx, 0});
					pl = pr = apex;
					leftIx = rightIx = apexIx;
					i = apexIx;
					continue;
				}
			}
		}
		// The end is always the last corner; its left and right points are the same.
		out.add(new int[] {n - 1, 1});
		return out;
	}

	/** Twice the signed area of (a,b,c), positive when c is right of a->b (x,y only). */
	private static double area2(Point3d a, Point3d b, Point3d c) {
		return (c.x - a.x) * (b.y - a.y) - (b.x - a.x) * (c.y - a.y);
	}

	private static double cross2d(Point3d a, Point3d b, Point3d c) {
		return -area2(a, b, c);
	}

	private static boolean eq2d(Point3d a, Point3d b) {
		return Math.abs(a.x - b.x) < 1e-9 && Math.abs(a.y - b.y) < 1e-9;
	}

	/** The point where segment a-b crosses the line l-r, clamped to l-r. */
	private static Point3d crossing(Point3d a, Point3d b, Point3d l, Point3d r) {
		final double dx = b.x - a.x, dy = b.y - a.y, ex = r.x - l.x, ey = r.y - l.y;
		final double den = dx * ey - dy * ex;
		// Nearly parallel lines fall back to the point of l-r closest to a.
		if (Math.abs(den) < 1e-12) return closestOnSeg(a, l, r);
		final double s = ((l.x - a.x) * dy - (l.y - a.y) * dx) / den;
		return lerp(l, r, Math.max(0, Math.min(1, s)));
	}

	private static Point3d closestOnSeg(Point3d p, Point3d a, Point3d b) {
		final double dx = b.x - a.x, dy = b.y - a.y;
		final double l2 = dx * dx + dy * dy;
		// A zero-length segment returns a copy of a.
		if (l2 == 0) return new Point3d(a);
		final double s = ((p.x - a.x) * dx + (p.y - a.y) * dy) / l2;
		return lerp(a, b, Math.max(0, Math.min(1, s)));
	}

	static Point3d mid(Point3d a, Point3d b) {
		return lerp(a, b, 0.5);
	}

	private static Point3d lerp(Point3d a, Point3d b, double s) {
		final Point3d p = new Point3d();
		p.interpolate(a, b, s);
		return p;
	}
}
