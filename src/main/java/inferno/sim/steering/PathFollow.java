package inferno.sim.steering;

import inferno.data2.TriPoint;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;
import inferno.sim.path.PointSeek;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Follows the path of a planner: re-plans from the agent's location each step and supplies the
 * current waypoint to seek.
 */
public class PathFollow implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * A corner closer than this (m, horizontally) counts as reached and the next waypoint is sought;
	 * a door crossing counts only once crossed (the path is then planned from beyond it).
	 */
	private static final double REACHED = 0.05;

	private final IPathPlanner d_planner;
	private Path d_path;
	/** Index of the current waypoint in the path. */
	private int d_seekIx;

	/**
	 * The path stays null until planPath is first called.
	 */
	public PathFollow(KB kb, OccAgent oa, IPathPlanner planner) {
		d_planner = planner;
	}

	/** Plans (or updates) the path from the agent's current location. */
	public void planPath(KB kb, OccAgent oa) throws LostException {
		final Path p = d_planner.plan(kb, oa, d_path);
		final Point3d pos = oa.getPos();
		int ix = 0;
		// Skips corners already within REACHED but never the last point, so ix stays valid; it
		// stops at the first door or exit waypoint. Corners at 0.02 m and 0.03 m, then one at 1 m,
		// give ix = 2.
		while (ix < p.getNumPoints(true) - 1 && p.pointAt(ix) instanceof PointSeek && Util.dist2d(pos, p.pointAt(ix).getSeekPt().p) < REACHED) {
			++ix;
		}
		d_path = p;
		d_seekIx = ix;
		if (oa.isSelected()) {
			// A copy, so the debug value does not share the path's point.
			kb.getProps().setDbg(oa.getOcc(), "pt_seek", new Point3d(p.pointAt(ix).getSeekPt().p));
		}
	}

	/** The current waypoint; null before planning. */
	public TriPoint getSeekPt() {
		return d_path == null ? null : d_path.pointAt(d_seekIx).getSeekPt();
	}

	public IPathPlanner getPathPlanner() {
		return d_planner;
	}

	/** The current path; null before planning. */
	public Path getPath() {
		return d_path;
	}

	/** Index of the current waypoint in {@link #getPath()}. */
	int getSeekIndex() {
		return d_seekIx;
	}

	/**
	 * Distance from the agent along the rest of the path, with or without its estimated tail;
	 * infinite if nothing has been planned.
	 */
	public double getRemainingDistance(OccAgent oa, boolean includeTail) {
		final Path p = d_path;
		if (p == null) return Double.POSITIVE_INFINITY;
		double d = 0;
		Point3d prev = oa.getPos();
		// Straight segments from the agent through each remaining waypoint, in 3D unlike the 2D
		// reached test: agent at (0,0), waypoints (3,4) and (3,10) give 5 + 6 = 11.
		for (int i = d_seekIx; i < p.getNumPoints(includeTail); ++i) {
			final Point3d q = p.pointAt(i).getSeekPt().p;
			d += prev.distance(q);
			prev = q;
		}
		return d;
	}

	/** Distance along the known (exactly planned) part of the path. */
	public double getRemainingKnownDistance(OccAgent oa) {
		return getRemainingDistance(oa, false);
	}

	/**
	 * Appends the waypoints ahead, from the current one, until <code>maxDist</code> of path length
	 * from <code>from</code> is covered.
	 *
	 * @param includeFrom also append <code>from</code> first
	 * @param includeTail also use the estimated tail of the path
	 */
	public void getSeekPoints(KB kb, Point3d from, double maxDist, boolean includeFrom, boolean includeTail, List<Point3d> out) {
		if (includeFrom) out.add(new Point3d(from));
		final Path p = d_path;
		if (p == null) return;
		double d = 0;
		Point3d prev = from;
		// The point that first reaches maxDist is still appended, so the last one may lie beyond
		// it; maxDist of zero or less adds nothing after from.
		for (int i = d_seekIx; i < p.getNumPoints(includeTail) && d < maxDist; ++i) {
			final Point3d q = p.pointAt(i).getSeekPt().p;
			d += prev.distance(q);
			out.add(new Point3d(q));
			prev = q;
		}
	}
}
