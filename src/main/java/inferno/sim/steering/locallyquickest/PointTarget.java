/*
 * Steers toward whatever point the source reports at each call, so a moving point is followed: the
 * path table and the local point both come from the source's current point, never from a copy kept
 * here.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.path.Estimate;
import inferno.sim.steering.ITpSource;

/**
 * Reach a point, which may move.
 */
public class PointTarget implements IGlobalTarget {
	static final long serialVersionUID = 1L;
	private final ITpSource d_src;

	public PointTarget(ITpSource src) {
		d_src = src;
	}

	/** The current target point. */
	TriPoint getPoint() {
		return d_src.getTriPoint();
	}

	@Override
	public Estimate.Table getTable(KB kb, boolean stairs) {
		return kb.getPathEstimates().forPoint(d_src.getTriPoint(), stairs);
	}

	@Override
	public boolean contains(ANode node) {
		// A point is never a whole node, so no node counts as reached; arrival shows through
		// getPointIn instead.
		return false;
	}

	@Override
	public TriPoint getPointIn(ANode node) {
		final TriPoint p = d_src.getTriPoint();
		// Null when the source has no point, the point has no triangle, or its triangle lies in
		// another node.
		return p != null && p.tri != null && p.tri.node == node ? p : null;
	}

	@Override
	public String toString() {
		final TriPoint p = d_src.getTriPoint();
		return "point " + (p == null ? null : p.p);
	}
}
