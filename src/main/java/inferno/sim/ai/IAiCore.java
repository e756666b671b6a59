package inferno.sim.ai;

import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

/**
 * <p>Controller for agents. 
 */
public interface IAiCore {

	/**
	 * Agent is 'lost' or 'nowhere'
	 * @param agent
	 */
	default void processLost(OccAgent agent) {
	}
	
	/**
	 * @return Merely the current instance.
	 */
	ISteeringBehavior getSteering(OccAgent agent);

	/**
	 * @param kb
	 * @param me
	 */
	void init(KB kb, OccAgent me);
	
	/**
	 * Called before movement with the step length dt.
	 */
	void preMove(KB kb, OccAgent agent, double dt);
	
	/**
	 * SIDE EFFECTS. However, it should NOT be making any meaningful OpRecord
	 * 
	 * <p>Update the agent's Ai. This may involve updating any steering behaviors.
	 * @param engine
	 * @param kb
	 * @param occ
	 */
	void update(Engine engine, KB kb, OccAgent occ);

	/**
	 * Report that {@code agent} has touched {@code door} at time {@code time} and changed state.
	 * @param time
	 * @param agent
	 * @param door
	 */
	void doorCrossed(double time, OccAgent agent, DoorQueue door);
	
	/**
	 * So that we can know a given agent's pursuit of his goal for purposes unrelated to pathfinding, e.g. grouping behavior
	 * @param kb
	 * @param agent
	 */
	IProgressNote getProgress(KB kb, OccAgent agent);
}
