package inferno.sim;

import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds groups of stopped agents that block each other in a cycle (each one
 * avoiding the next) and picks one agent per cycle that may push through.
 */
public class CycleBreaker implements Serializable
{
	static final long serialVersionUID = 1L;

	/** speed (m/s) below which an agent that avoids another counts as blocked by it */
	private static final double BLOCKED_SPEED = 0.01;

	/** breaker -> members of its cycle; replaced whole by each resolve */
	private volatile Map<OccAgent, Collection<OccAgent>> d_breakers = new IdentityHashMap<>();

	public CycleBreaker() {
	}

	/**
	 * Period (s) of {@link #resolve}: the slowest reaction time of the agents,
	 * at least 1 s; 0 (never) without agents.
	 */
	public static double getUpdateInterval(List<OccAgent> agents) {
		// With no agents the interval is 0. Otherwise it is the largest reaction time, but never
		// below 1 s: times 0.5 and 2.5 give 2.5, and all below 1 give 1.
		if (agents.isEmpty()) return 0;
		double ret = 1.0;
		for (OccAgent oa : agents)
			ret = Math.max(ret, oa.getOcc().reacTime);
		return ret;
	}

	/** Rebuilds the blocked-by graph from the agents' last steering and chooses the breakers. */
	public void resolve(KB kb, double dt, List<OccAgent> agents) {
		Map<OccAgent, OccAgent> blockedBy = new IdentityHashMap<>();
		for (OccAgent oa : agents) {
			Steer s = oa.getLastSteer();
			// An agent counts as blocked only if it is not done, slower than BLOCKED_SPEED and
			// avoiding someone. Only the first avoided occupant is taken, so each agent has at
			// most one successor.
			if (oa.isDone() || s == null || s.avoidOccs == null || s.avoidOccs.length == 0
					|| s.avoidOccs[0] == null || s.vel.length() >= BLOCKED_SPEED)
				continue;
			blockedBy.put(oa, s.avoidOccs[0]);
		}

		Map<OccAgent, Collection<OccAgent>> breakers = new IdentityHashMap<>();
		Set<OccAgent> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		for (OccAgent start : agents) {
			// each agent has at most one successor, so a walk ends in a cycle or at an unblocked agent
			List<OccAgent> walk = new ArrayList<>();
			OccAgent cur = start;
			// The visited set is shared by all walks, so each agent is walked once. A walk that
			// runs into an agent from an earlier walk stops there, and indexOf then gives -1, so
			// each cycle is recorded only once.
			while (cur != null && visited.add(cur)) {
				walk.add(cur);
				cur = blockedBy.get(cur);
			}
			int ix = (cur == null ? -1 : walk.indexOf(cur));
			if (ix < 0) continue;
			List<OccAgent> cycle = walk.subList(ix, walk.size());
			OccAgent breaker = cycle.get(0);
			// The lowest id breaks the cycle, so the choice does not depend on which agent the
			// walk started from.
			for (OccAgent oa : cycle)
				if (oa.getId() < breaker.getId()) breaker = oa;
			Set<OccAgent> members = Collections.newSetFromMap(new IdentityHashMap<>());
			members.addAll(cycle);
			breakers.put(breaker, Collections.unmodifiableSet(members));
		}
		// A single write of the volatile field publishes the new map whole. Readers see either the
		// old map or the new one.
		d_breakers = breakers;
	}

	public boolean isCycleBreaker(OccAgent oa) {
		return d_breakers.containsKey(oa);
	}

	/** @return the members of the cycle oa was chosen to break, or null */
	public Collection<OccAgent> getCycleToBreak(OccAgent oa) {
		return d_breakers.get(oa);
	}
}
