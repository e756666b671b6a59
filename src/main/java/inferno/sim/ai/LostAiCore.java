/*
 * Keeps an agent waiting: init begins a WaitForeverGoal and takes its steering, and this core
 * never moves on to another goal.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.WaitForeverGoal;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

public class LostAiCore implements IGoalAiCore, Serializable {

	private IGoalInstance d_goalInstance;
	private ISteeringBehavior d_steer;

	@Override
	public Collection<IGoalInstance> getGoalHistory() {
		// A one-element history, so AiUtil lookups see the wait goal; before init that element is
		// null.
		return Arrays.asList(d_goalInstance);
	}

	@Override
	public void init(KB kb, OccAgent me) {
		d_goalInstance = WaitForeverGoal.INSTANCE.begin(kb, me);
		d_steer = d_goalInstance.generateSteeringBehavior(kb, me);
	}

	@Override
	public ISteeringBehavior getSteering(OccAgent agent) {
		return d_steer;
	}

	@Override
	public void preMove(KB kb, OccAgent agent, double dt) {
	}

	@Override
	public void update(Engine engine, KB kb, OccAgent occ) {
		// Only stats advance; no goal is checked or ended here.
		occ.updateStats(engine.getCurrentDt(), kb.getParams());
	}

	@Override
	public void doorCrossed(double time, OccAgent agent, DoorQueue door) {
		// Door crossings reach the goal only, not the steering.
		d_goalInstance.doorCrossed(agent, door);
	}

	@Override
	public IProgressNote getProgress(KB kb, OccAgent me) {
		return d_goalInstance.getProgress(kb, me);
	}
}
