package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.sim.OccAgent;

import java.util.Collection;
import java.util.Iterator;

/**
 * An AI core that runs goal instances and keeps their history.
 */
public interface IGoalAiCore extends IAiCore {

	/**
	 * @return the goal instances, newest (current) first.
	 */
	public Collection<IGoalInstance> getGoalHistory();

	/**
	 * @return the newest goal instance, or the default point goal at the agent when there is none.
	 */
	public default IGoalInstance getCurrentGoalInstance(OccAgent agent) {
		Iterator<IGoalInstance> it = getGoalHistory().iterator();
		// The head is taken as the current goal; an empty history and a null head both fall back
		// to the default point goal at the agent.
		IGoalInstance inst = it.hasNext() ? it.next() : null;
		return inst != null ? inst : AiUtil.getDefaultCurrGoal(agent);
	}
}
