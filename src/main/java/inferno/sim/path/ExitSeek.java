package inferno.sim.path;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

/**
 * The last waypoint of a path that leaves the mesh through an exit edge.
 */
public class ExitSeek implements IPathSeek {
	static final long serialVersionUID = 1L;
	/** The exit edge. */
	public final WingedEdge edge;
	private final TriPoint d_pt;

	/**
	 * The funnel builds one only for the goal edge when it belongs to an exit door.
	 */
	public ExitSeek(WingedEdge edge, TriPoint pt) {
		this.edge = edge;
		d_pt = pt;
	}

	@Override
	public TriPoint getSeekPt() {
		return d_pt;
	}
}
