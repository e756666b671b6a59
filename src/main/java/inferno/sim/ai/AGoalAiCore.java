/*
 * Keeps an agent's goal history in a deque, newest first, and treats the front entry as the
 * current goal. It caps how many seek goals the history holds. Subclasses add entries through
 * recordGoal and drive goal progress.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;

public abstract class AGoalAiCore implements IGoalAiCore, Serializable {
	private static final long serialVersionUID = 1L;
	
	private static final int MAX_SEEK_GOALS = 2;
	
	/**
	 * Newest entry first. getGoalHistory returns this same deque, not a copy.
	 */
	private final ArrayDeque<IGoalInstance> d_goals;
	private int d_seekCount = 0;
	private int d_nonseekCount = 0;
	
	public AGoalAiCore() {
		d_goals = new ArrayDeque<>();
	}
	
	protected void recordGoal(IGoalInstance goal) {
		d_goals.addFirst(goal);
		if (goal instanceof ISeekGoalInstance) {
			// Once the seek limit is hit, drop the oldest seek goal and everything recorded before it
			if (d_seekCount == MAX_SEEK_GOALS) {
				// Example with the cap reached: a history of S2, S1, N0 plus a new S3 drops N0,
				// then S1, leaving S3, S2.
				while (!(d_goals.peekLast() instanceof ISeekGoalInstance)) {
					d_goals.removeLast();
				}
				d_goals.removeLast();
			}
			else {
				d_seekCount++;
			}
		}
	}
	
	@Override
	public Collection<IGoalInstance> getGoalHistory() {
		return d_goals;
	}
	
	@Override
	public IGoalInstance getCurrentGoalInstance(OccAgent agent) {
		// With an empty history, the fallback is a point goal at the agent's position.
		return !d_goals.isEmpty() ? d_goals.peekFirst() : AiUtil.getDefaultCurrGoal(agent);
	}
}
