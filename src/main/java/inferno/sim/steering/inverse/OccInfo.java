/*
 * Bundles an agent with its radius, priority, collision and raised-priority filters and a speed
 * snapshot, so steering code reads fields instead of querying the agent again. Every field is
 * final, so the speeds stay as they were at construction.
 */
package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * Container class which contains cached data for efficiency.
 */
public class OccInfo {

	public final OccAgent oa;
	public final double radius;
	public final double priority;

	public final Predicate<OccAgent> collisionFilter;

	public final Predicate<OccAgent> raisedPriorityFilter;

	public final CachedData cache;

	public OccInfo(OccAgent oa, double radius, double priority, Predicate<OccAgent> collisionFilter, Predicate<OccAgent> raisedPriorityFilter,
			CachedData cache) {
		this.oa = oa;
		this.radius = radius;
		this.priority = priority;
		this.collisionFilter = collisionFilter;
		this.raisedPriorityFilter = raisedPriorityFilter;
		this.cache = cache;
	}

	// -----------------------------------------------------------------------------
	public static class CachedData {

		public final double maxVel;
		public final double currVel;

		public CachedData(double maxVel, double currVel) {
			this.maxVel = maxVel;
			this.currVel = currVel;
		}

		/**
		 * The maximum speed is taken for the occupant's facing direction; the current speed is the
		 * velocity's magnitude and carries no direction.
		 */
		public CachedData(KB kb, OccAgent oa) {
			this(OccAgent.getMaxVel(kb, oa.getOcc(), oa.getDirFacing()), oa.getVel().length());
		}

	}
}
