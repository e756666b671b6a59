/*
 * Runs an agent through its occupant's goal list in order. init starts the goal at the agent's
 * goal index. Each update advances the current goal, rebuilds its steering when the goal asks, and
 * starts the next goal once this one is reached.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.util.List;

public class DefaultAiCore extends AGoalAiCore {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null until init; isInitialized tests it. The asserts require init before steering, update or
	 * door calls, and forbid a second init.
	 */
	private ISteeringBehavior d_steer = null;
	
	public DefaultAiCore() {
	}
	
	private boolean isInitialized() {
		return d_steer != null;
	}
	
	@Override
	public ISteeringBehavior getSteering(OccAgent agent) {
		assert isInitialized();
		return d_steer;
	}

	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent) {
		IGoalInstance goal = getCurrentGoalInstance(agent);
		return goal.getProgress(kb, agent);
	}
	
	@Override
	public void doorCrossed(double simTime, OccAgent agent, DoorQueue queue) {
		assert isInitialized();
		
		getCurrentGoalInstance(agent).doorCrossed(agent, queue);
		d_steer.doorCrossed(simTime, agent, queue);
	}

	@Override
	public void init(KB kb, OccAgent agent) {
		assert !isInitialized();
		
		initGoal(kb, agent, agent.getGoalIx());
	}
	
	/**
	 * recordGoal puts the new instance at the front of the history, so it is already the current
	 * goal when its steering is built.
	 */
	private void initGoal(KB kb, OccAgent agent, int goalIx) {
		IGoal goal = agent.getOcc().goal.get(goalIx);
		IGoalInstance inst = goal.begin(kb, agent);
		recordGoal(inst);
		d_steer = inst.generateSteeringBehavior(kb, agent); //holds cached data for the goal
		//TODO: would probably like to use a 'GoalSubstage' system, rather than just a collection of separate goals executed in turn
	}
	
	@Override
	public void update(Engine engine, KB kb, OccAgent agent) {
		assert isInitialized();
		
		List<IGoal> goals = agent.getOcc().goal;
		final int goalIx = agent.getGoalIx();
		final IGoalInstance goal = getCurrentGoalInstance(agent);
		
		goal.update(agent);

		if (goal.needsNewSteeringBehavior(kb, agent)) {
			d_steer = goal.generateSteeringBehavior(kb, agent); //holds cached data for the goal
		}
		
		if (goal.isReached(kb, agent)) {
			goal.end(kb, agent);
			// On the last goal the ended instance stays current, so later updates keep calling
			// update and isReached on it.
			if (goalIx + 1 < goals.size()) {
				initGoal(kb, agent, goalIx + 1);
				agent.setGoalIx(goalIx + 1);
			}
		}
		
		// Stats advance on every update, whether or not a goal finished.
		agent.updateStats(engine.getCurrentDt(), kb.getParams());
	}

	@Override
	public void preMove(KB kb, OccAgent agent, double dt) {
		IGoalInstance goal = getCurrentGoalInstance(agent);
		goal.preMove(agent, dt);
	}

	@Override
	public void processLost(OccAgent agent) {
		IGoalInstance goal = getCurrentGoalInstance(agent);
		goal.processLost();
	}
}
