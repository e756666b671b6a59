package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/** 
 * "Goal" for an agent to do nothing until a certain time 
 * regardless of when we started waiting.
 */
class WaitGoalInstance extends AIdleGoalInstance implements Serializable {
	static final long serialVersionUID = 1L;
	private final IIdleGoal d_goal;
	/**
	 * Absolute simulation time at which the wait ends.
	 */
	private double d_tEnd;
	public WaitGoalInstance(IIdleGoal goal,double end) {
		d_goal = goal;
		d_tEnd = end;
	}
	@Override
	public IIdleGoal getGoal() {
		return d_goal;
	}
	public double getTEnd() {
		return d_tEnd;
	}
	@Override
	public boolean isReached(KB kb,OccAgent ag) {
		// Reached at the end time itself, not only after it.
		return kb.getCurrentSimTime()>=d_tEnd;
	}
	@Override
	public void doorCrossed(OccAgent ag,DoorQueue door) {
		// do nothing
	}
}
