package inferno.sim.path;

import inferno.data2.Tri;
import inferno.data2.WingedEdge;

/**
 * One step of a path or trace over the mesh: crossing <code>edge</code> from <code>from</code>
 * into <code>to</code> (null when the edge is a boundary).
 */
public class PathChange {
	public final Tri from;
	public final WingedEdge edge;
	public final Tri to;

	/**
	 * The path filters read from.node, so from must not be null; to may be.
	 */
	public PathChange(Tri from, WingedEdge edge, Tri to) {
		this.from = from;
		this.edge = edge;
		this.to = to;
	}
}
