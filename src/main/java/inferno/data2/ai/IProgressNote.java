package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * A snapshot of an agent's progress towards its goal, compared with an earlier snapshot.
 */
public interface IProgressNote {

	/**
	 * Always making progress (e.g. no path yet, or a goal that never gets stuck).
	 */
	public static final IProgressNote PROGRESSING = (kb, agent, prev) -> true;

	/**
	 * @param prev the earlier note for the same agent, of any class.
	 */
	public boolean isMakingProgress(KB kb, OccAgent agent, IProgressNote prev);
}
