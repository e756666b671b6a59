package inferno.sim.steering;

import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Steering helpers over a followed path.
 */
public class SteerUtil {
	private SteerUtil() {}

	/**
	 * The direction of travel at the current waypoint: toward the next waypoint, across the edge
	 * when the last waypoint is a door or exit, else from the agent to the waypoint. A new unit
	 * vector, or a zero one for an agent standing on the last waypoint (nothing left to travel).
	 */
	public static Vector3d getPredictDir(KB kb, OccAgent oa, PathFollow pf) {
		final Path p = pf.getPath();
		// No path yet: the agent's facing as a unit vector.
		if (p == null) return facing(oa);
		final int ix = pf.getSeekIndex();
		final Point3d seek = p.pointAt(ix).getSeekPt().p;
		// Toward the next waypoint when there is one that does not coincide with this one.
		if (ix + 1 < p.getNumPoints(true)) {
			final Vector3d d = dir(seek, p.pointAt(ix + 1).getSeekPt().p);
			if (d != null) return d;
		}
		final IPathSeek last = p.pointAt(ix);
		// Only door and exit waypoints carry an edge; others use the agent-to-waypoint direction.
		final WingedEdge e = last instanceof DoorSeek ? ((DoorSeek) last).door : last instanceof ExitSeek ? ((ExitSeek) last).edge : null;
		final Vector3d toSeek = dir(oa.getPos(), seek);
		if (e != null) {
			// across the edge, away from the agent's side
			final Vector3d n = new Vector3d(-(e.p2().y - e.p1().y), e.p2().x - e.p1().x, 0);
			if (n.lengthSquared() > 0) {
				n.normalize();
				final Vector3d ref = toSeek != null ? toSeek : facing(oa);
				// Flipped to match the agent's approach, or its facing when standing on the
				// waypoint.
				if (n.dot(ref) < 0) n.negate();
				return n;
			}
		}
		return toSeek != null ? toSeek : new Vector3d();
	}

	/** The direction from the current waypoint to the path point <code>lookAheadDist</code> further on. */
	public static Vector3d getPredictDir(KB kb, OccAgent oa, PathFollow pf, double lookAheadDist) {
		final Path p = pf.getPath();
		if (p == null) return facing(oa);
		final int ix = pf.getSeekIndex();
		final Point3d seek = p.pointAt(ix).getSeekPt().p;
		Point3d prev = seek;
		double left = lookAheadDist;
		for (int i = ix + 1; i < p.getNumPoints(true); ++i) {
			final Point3d q = p.pointAt(i).getSeekPt().p;
			final double d = prev.distance(q);
			// The look-ahead point falls in this segment: with 1 m left of a 4 m segment it lies a
			// quarter along.
			if (d >= left) {
				final Point3d at = new Point3d();
				at.interpolate(prev, q, left / d);
				final Vector3d r = dir(seek, at);
				if (r != null) return r;
				break;
			}
			left -= d;
			prev = q;
		}
		// A path shorter than the look-ahead uses its last point; if that is the waypoint itself,
		// the one-step direction is used.
		final Vector3d r = dir(seek, prev);
		return r != null ? r : getPredictDir(kb, oa, pf);
	}

	/** Unit vector from a to b, or null if they coincide. */
	private static Vector3d dir(Point3d a, Point3d b) {
		final Vector3d d = new Vector3d(b);
		d.sub(a);
		final double l = d.length();
		if (l < 1e-9) return null;
		d.scale(1 / l);
		return d;
	}

	private static Vector3d facing(OccAgent oa) {
		final Vector3d f = new Vector3d(oa.getDirFacing());
		if (f.lengthSquared() > 0) f.normalize();
		else f.set(1, 0, 0);
		return f;
	}
}
