package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * A goal with a location that is sought along a path.
 */
public interface ISeekGoal extends IGoal {

	/**
	 * The narrower return type lets callers use the seek instance without a cast.
	 */
	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent me);
}
