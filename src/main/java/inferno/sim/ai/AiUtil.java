/*
 * Static helpers that read an agent's goal history, when its AI core keeps one, to find the
 * current or an earlier goal. When none matches, they fall back to point goals built from the
 * agent's position or initial location.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.data2.ai.PointGoal;
import inferno.sim.OccAgent;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.function.Supplier;

import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypeFilter;

public class AiUtil {
	/**
	 * Matches only seek goal instances, so the cast in getGoal holds for the seek lookups.
	 */
	private static final Predicate<IGoalInstance> s_seekFilter = new TypeFilter(new Class[]{ISeekGoalInstance.class});

	public static ISeekGoalInstance getCurrentSeek(OccAgent agent) {
		return getGoal(agent, s_seekFilter, 0, () -> {
			return getDefaultCurrGoal(agent);
		});
	}

	public static ISeekGoalInstance getDefaultCurrGoal(OccAgent agent) {
		return new PointGoal(agent.getLoc(), 0.5); //TODO what to do if the agent is on an edge? (i think we need to find a pts-bearing thing to stop at)
	}
	
	public static ISeekGoalInstance getPreviousSeek(OccAgent agent) {
		return getGoal(agent, s_seekFilter, 1, () -> {
			return getDefaultInitGoal(agent);
		});
	}
	
	public static IGoalInstance getCurrentGoal(OccAgent agent) {
		return getGoal(agent, Predicates.alwaysTrue(), 0, () -> {
			return getDefaultCurrGoal(agent);
		});
	}
	
	public static IGoalInstance getPreviousGoal(OccAgent agent) {
		return getGoal(agent, Predicates.alwaysTrue(), 1, () -> {
			return getDefaultInitGoal(agent);
		});
	}
	
	/**
	 * Walks the history newest first and returns the entry after the one identical to currentGoal,
	 * which is the goal recorded just before it. Returns null when currentGoal is not found, is
	 * the oldest entry, or the core keeps no history.
	 */
	public static IGoalInstance getPreviousGoal(OccAgent agent, IGoalInstance currentGoal) {
		IAiCore aiCore = agent.getAiCore();
		if (aiCore instanceof IGoalAiCore) {
			Collection<IGoalInstance> goals = ((IGoalAiCore) aiCore).getGoalHistory();
			Iterator<IGoalInstance> iter = goals.iterator();
			while (iter.hasNext()) {
				IGoalInstance goal = iter.next();
				if (goal == currentGoal) {
					return iter.hasNext() ? iter.next() : null;
				}
			}
		}
		return null;
	}
	
	/**
	 * Skips n matching entries and takes the next, so n = 0 gives the newest match and n = 1 the
	 * one before it. Too few matches, or a core without history, yields def.
	 */
	private static <T extends IGoalInstance> T getGoal(OccAgent agent, Predicate<IGoalInstance> filter, int n, Supplier<T> def) {
		IAiCore aiCore = agent.getAiCore();
		if (aiCore instanceof IGoalAiCore) {
			Collection<IGoalInstance> goals = ((IGoalAiCore) aiCore).getGoalHistory();
			return (T) goals.stream().filter(filter).skip(n).findFirst().orElseGet(def);
		}
		else {
			return def.get();
		}
	}
	
	public static ISeekGoalInstance getDefaultInitGoal(OccAgent agent) {
		return new PointGoal(agent.getOcc().initLoc, 0.5);
	}
}
