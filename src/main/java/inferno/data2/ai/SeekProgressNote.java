package inferno.data2.ai;

import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * Progress of a seek goal: the first door on the path and the remaining known distance.
 */
public class SeekProgressNote implements IProgressNote {
	/** Smallest decrease of the distance to the goal that counts as progress. */
	private static final double MIN_PROGRESS = 0.1;

	private final WingedEdge d_firstDoor;
	private final double d_distToGoal;

	/**
	 * @param firstDoor first door on the path, may be null
	 */
	public SeekProgressNote(WingedEdge firstDoor, double distToGoal) {
		d_firstDoor = firstDoor;
		d_distToGoal = distToGoal;
	}

	@Override
	public boolean isMakingProgress(KB kb, OccAgent agent, IProgressNote prev) {
		// A null previous note, or one of another class, gives nothing to compare and counts as
		// progress.
		if (!(prev instanceof SeekProgressNote)) {
			return true;
		}
		// Doors are compared by identity. The distance must fall by more than MIN_PROGRESS: from
		// 10.0, a distance of 9.95 is not progress, but 9.85 is.
		SeekProgressNote p = (SeekProgressNote) prev;
		// a new first door means a door was passed (or the route changed)
		return d_firstDoor != p.d_firstDoor || d_distToGoal < p.d_distToGoal - MIN_PROGRESS;
	}
}
