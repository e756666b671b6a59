package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Filters over mesh edges, saying which edges may be crossed.
 */
public class EdgeFilters {
	private EdgeFilters() {}

	private enum Kind { ALL, NOT_CLOSED_DOORS, NOT_EXITS, NOT_DOORS }

	/** Serializable; resolved to the shared instance on reading. */
	private static class Filter implements Predicate<WingedEdge>, Serializable {
		static final long serialVersionUID = 1L;
		private final Kind d_kind;

		Filter(Kind kind) {
			d_kind = kind;
		}

		@Override
		public boolean test(WingedEdge we) {
			// A null door means a plain edge, which every kind accepts.
			final ANode door = PathGen.doorOf(we);
			switch (d_kind) {
			case NOT_CLOSED_DOORS: return door == null || !door.isClosed();
			case NOT_EXITS: return door == null || !door.isExitDoor();
			case NOT_DOORS: return door == null;
			default: return true;
			}
		}

		/**
		 * Swaps a read filter for the shared instance of its kind, so a filter read from a
		 * snapshot is the same object the factories return.
		 */
		private Object readResolve() {
			return FILTERS[d_kind.ordinal()];
		}
	}

	/**
	 * Indexed by Kind.ordinal(): entries must stay in the enum's declaration order, or the
	 * factories and readResolve hand out the wrong filter.
	 */
	private static final Filter[] FILTERS = {
		new Filter(Kind.ALL), new Filter(Kind.NOT_CLOSED_DOORS), new Filter(Kind.NOT_EXITS), new Filter(Kind.NOT_DOORS) };

	public static Predicate<WingedEdge> acceptAll() {
		return FILTERS[Kind.ALL.ordinal()];
	}

	/** Rejects the edges of closed doors. */
	public static Predicate<WingedEdge> rejectAllClosedDoors() {
		return FILTERS[Kind.NOT_CLOSED_DOORS.ordinal()];
	}

	/** Rejects the edges of exit doors. */
	public static Predicate<WingedEdge> rejectAllExits() {
		return FILTERS[Kind.NOT_EXITS.ordinal()];
	}

	/** Rejects all door edges. */
	public static Predicate<WingedEdge> rejectAllDoors() {
		return FILTERS[Kind.NOT_DOORS.ordinal()];
	}
}
