/*
 * Steers into any room of a fixed set: the path table is built for all rooms at once, and a node
 * counts as reached when it is one of them, compared with equals.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.path.Estimate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Enter any of a set of rooms.
 */
public class RoomTarget implements IGlobalTarget {
	static final long serialVersionUID = 1L;
	private final List<ANode> d_rooms;

	public RoomTarget(Collection<ANode> rooms) {
		// Copied, so later changes to the caller's collection do not alter the target.
		d_rooms = new ArrayList<>(rooms);
	}

	@Override
	public Estimate.Table getTable(KB kb, boolean stairs) {
		return kb.getPathEstimates().forRooms(d_rooms, stairs);
	}

	@Override
	public boolean contains(ANode node) {
		return d_rooms.contains(node);
	}

	@Override
	public TriPoint getPointIn(ANode node) {
		// No single point stands for a set of rooms.
		return null;
	}

	@Override
	public String toString() {
		return d_rooms.size() == 1 ? d_rooms.get(0).name : "rooms " + d_rooms;
	}
}
