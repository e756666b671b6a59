/*
 * Keeps a severely injured agent standing still. Steering is always a StandStill, progress is
 * always reported as PROGRESSING, and updates only advance stats.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.StandStill;

import java.io.Serializable;

/**
 * <p>Ensures that the agent just stands still.
 * 
 */
public class SevereInjuryAiCore implements IAiCore, Serializable {

	private ISteeringBehavior d_steer;
	private IGoalInstance d_goalInstance = null;
	
	public SevereInjuryAiCore() {
		d_steer = new StandStill();
	}
	
	@Override
	public void init(KB kb, OccAgent me) {
		// Begins the occupant's goal at the agent's current index, but this core never advances
		// that index.
		d_goalInstance = me.getOcc().goal.get(me.getGoalIx()).begin(kb, me);
	}

	@Override
	public ISteeringBehavior getSteering(OccAgent agent) {
		return d_steer;
	}

	@Override
	public void doorCrossed(double time, OccAgent agent, DoorQueue door) {
		// Door crossings go to the StandStill steering only.
		d_steer.doorCrossed(time, agent, door);
	}

	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent) {
		// Always PROGRESSING, even though he's physically still.
		return IProgressNote.PROGRESSING;
	}

	@Override
	public void preMove(KB kb, OccAgent agent, double dt) {
	}

	@Override
	public void update(Engine engine, KB kb, OccAgent occ) {
		occ.updateStats(engine.getCurrentDt(), kb.getParams());
	}

}
