package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * An entry of an occupant's goal list; begins an instance for a particular agent.
 */
public interface IGoal extends Serializable {

	/**
	 * Starts pursuing this goal for {@code me}.
	 */
	public IGoalInstance begin(KB kb, OccAgent me);
}
