package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Overtaking: a direction that leads up behind a slower occupant walking the same way costs the
 * fraction of speed the agent would lose following it.
 */
public class PassBehavior
{
	/** Occupants slower than this fraction of the agent's speed are worth passing. */
	private static final double SLOW_FRACTION = 0.8;

	/** True if seeking, not in counterflow, and a slower occupant walks ahead the same way. */
	public static boolean isNeeded(KB kb, OccInfo oi, SeekInfo si, Senses s, boolean inCounterFlow)
	{
		if (inCounterFlow || !si.seeking)
			return false;
		Vector3d rel = new Vector3d();
		// si.seekDir is non-null here because seeking was checked above.
		for (OccAgent other : s.getNearOccs(AvoidOccs.FILTERID, oi))
		{
			rel.sub(other.getPos(), oi.oa.getPos());
			// Ahead means a positive component along the seek direction.
			if (rel.dot(si.seekDir) > 0 && isSlower(oi, si, other))
				return true;
		}
		return false;
	}

	private static boolean isSlower(OccInfo oi, SeekInfo si, OccAgent other)
	{
		if (other.isWaiting())
			return false;
		double along = other.getVel().dot(si.seekDir);
		// Worked: with a maximum of 1.5 m/s the cutoff is 1.2 m/s. An occupant walking the same
		// way at 1.0 counts; one at 1.3, or walking away, does not.
		return along > 0 && along < SLOW_FRACTION * oi.cache.maxVel;
	}

	public double[] getCost(KB kb, OccInfo oi, Senses s, SeekInfo si, Vector3d dir, List<OccAgent> highCost)
	{
		// A zero maximum speed would divide by zero below.
		if (dir == null || oi.cache.maxVel == 0)
			return new double[] { 0, oi.cache.maxVel };
		List<Pair<OccAgent,Double>> hits = new ArrayList<>();
		s.senseNearestOccHits(kb, AvoidOccs.FILTERID, oi, dir, null, hits);
		if (hits.isEmpty())
			return new double[] { 0, oi.cache.maxVel };
		// Only the first occupant the direction runs into matters.
		OccAgent first = hits.get(0).v1;
		if (!isSlower(oi, si, first))
			return new double[] { 0, oi.cache.maxVel };
		// Adds each occupant only once; a null list means the caller collects none.
		if (highCost != null && !highCost.contains(first))
			highCost.add(first);
		// isSlower puts the speed along the seek direction in (0, 0.8 of max), so the cost lies in
		// (0.2, 1). Worked: max 1.5 and other 0.9 give 0.4.
		double cost = 1 - first.getVel().dot(si.seekDir) / oi.cache.maxVel;
		return new double[] { InvSteerUtil.clampCost(cost), oi.cache.maxVel };
	}
}
