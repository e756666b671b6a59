package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * A goal with no location, which is not actively sought.
 */
public interface IIdleGoal extends IGoal {

	/**
	 * The narrower return type lets callers use the idle instance without a cast.
	 */
	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent me);
}
