/*
 * Global target made of door edges. The constructor maps each edge to its door node, dropping
 * nulls and repeats, and getTable asks the path estimates for the table toward those doors.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathGen;

import java.util.ArrayList;
import java.util.List;

/**
 * Leave through any of a set of door edges (e.g. the exits).
 */
public class GlobalDoorTarget implements IGlobalTarget {
	static final long serialVersionUID = 1L;
	private final List<ANode> d_doors = new ArrayList<>();

	public GlobalDoorTarget(List<WingedEdge> goalEdges) {
		for (WingedEdge we : goalEdges) {
			final ANode d = PathGen.doorOf(we);
			if (d != null && !d_doors.contains(d)) d_doors.add(d);
		}
	}

	@Override
	public Estimate.Table getTable(KB kb, boolean stairs) {
		return kb.getPathEstimates().forDoors(d_doors, stairs);
	}

	@Override
	public boolean contains(ANode node) {
		// Arrival is never reached in a node and there is no target point, so LocallyQuickest
		// always plans through doors ranked by the estimates.
		return false;
	}

	@Override
	public TriPoint getPointIn(ANode node) {
		return null;
	}

	@Override
	public String toString() {
		return d_doors.size() == 1 ? d_doors.get(0).name : "doors " + d_doors;
	}
}
