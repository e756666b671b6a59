package inferno.sim.steering;

import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Plans the route of one agent; used by {@link PathFollow}.
 */
public interface IPathPlanner extends Serializable {
	/** Mesh edges the agent may cross now; rejected edges act as walls. */
	Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent oa);

	/** The agent crossed the door of <code>dq</code> at sim time <code>time</code>. */
	void doorCrossed(double time, OccAgent oa, DoorQueue dq);

	/**
	 * Returns the path to follow from the agent's location: <code>current</code> if it is still
	 * good, otherwise a new one.
	 *
	 * @throws LostException if the agent is off the mesh or no route exists
	 */
	Path plan(KB kb, OccAgent oa, Path current) throws LostException;
}
