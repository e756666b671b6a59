package inferno.sim.path;

import inferno.data2.TriPoint;

/**
 * A waypoint at a point: a corner of the path or its end point.
 */
public class PointSeek implements IPathSeek {
	static final long serialVersionUID = 1L;
	private final TriPoint d_pt;

	/**
	 * Holds the given point as is; getSeekPt always returns this same object.
	 */
	public PointSeek(TriPoint pt) {
		d_pt = pt;
	}

	@Override
	public TriPoint getSeekPt() {
		return d_pt;
	}
}
