/*
 * Value naming one way out of the current node: the door node and the node entered beyond it, with
 * null for outside.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;

/**
 * Leaving the current node through a door, into the node beyond it (null: outside).
 */
public class DoorLocalTarget implements ILocalTarget {
	static final long serialVersionUID = 1L;
	public final ANode door, into;

	public DoorLocalTarget(ANode door, ANode into) {
		this.door = door;
		this.into = into;
	}

	@Override
	public boolean equals(Object o) {
		// Compares both nodes by identity, matching the identity hashes in hashCode, so each
		// door-and-next-node pair keys one candidate.
		return o instanceof DoorLocalTarget && ((DoorLocalTarget) o).door == door && ((DoorLocalTarget) o).into == into;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(door) * 31 + System.identityHashCode(into);
	}

	@Override
	public String toString() {
		return door.name + " -> " + (into == null ? "outside" : into.name);
	}
}
