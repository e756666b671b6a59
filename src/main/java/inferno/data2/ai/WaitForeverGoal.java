/*
 * A goal that is never reached, used through one shared instance that is both the goal and its
 * instance. Steering keeps the agent idle where it is, and progress is judged by whether the
 * simulation has any events.
 */
package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Wander;
import inferno.sim.steering.simple.Arrive;

/**
 * Represents a goal to rest forever.
 */
public class WaitForeverGoal extends AIdleGoalInstance implements IIdleGoal {
	/** Singleton instance */
	public static final WaitForeverGoal INSTANCE = new WaitForeverGoal();
	static final long serialVersionUID = 1L;
	protected WaitForeverGoal() {
		// no external instantiation
	}
	@Override
	public int hashCode() {
		return 82467088;
	}
	@Override
	public boolean equals(Object obj) {
		// Every WaitForeverGoal, subclass objects included, is equal, which matches the constant
		// hash.
		return obj==this || obj instanceof WaitForeverGoal;
	}
	@Override
	public IIdleGoal getGoal() {
		return this;
	}
	@Override
	public IIdleGoalInstance begin(KB simulation,OccAgent ag) {
		return this;
	}
	@Override
	public ISteeringBehavior generateSteeringBehavior(KB simulation,OccAgent ag) {
		  if (simulation.getParams().reactive_steering) {
		      return new NavigateMesh(new Wander());
		    }
		    
			// Without reactive steering, the agent arrives at the spot it held when this behavior
			// was made.
			return new Arrive(new ITpSource.ConstTpSource(ag.getLoc()));
	}
	@Override
	public boolean isReached(KB kb,OccAgent ag) {
		return false;
	}
	@Override
	public void doorCrossed(OccAgent ag,DoorQueue door) {
		// nothing to do here
	}
	@Override
	public IProgressNote getProgress(KB simulation,OccAgent ag) {
		return ProgressNote.INSTANCE;
	}
	private static class ProgressNote implements IProgressNote {
	    public static final ProgressNote INSTANCE = new ProgressNote();
		@Override
		public boolean isMakingProgress(KB simulation,OccAgent ag, IProgressNote prev) {
			// Counts as progress whenever the simulation's event list is non-empty, ignoring the
			// agent and the previous note.
			return !simulation.getEvents().isEmpty();
		}
		
	}
}
