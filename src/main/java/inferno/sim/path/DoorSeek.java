package inferno.sim.path;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

/**
 * A waypoint where the path crosses a door edge.
 */
public class DoorSeek implements IPathSeek {
	static final long serialVersionUID = 1L;
	/** The door edge crossed. */
	public final WingedEdge door;
	private final TriPoint d_pt;

	/**
	 * Stores pt as given; nothing checks that it lies on the door edge.
	 */
	public DoorSeek(WingedEdge door, TriPoint pt) {
		this.door = door;
		d_pt = pt;
	}

	@Override
	public TriPoint getSeekPt() {
		return d_pt;
	}
}
