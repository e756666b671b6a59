package inferno.sim.steering.locallyquickest;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;

import java.io.Serializable;

/**
 * Estimates the time to reach a local target.
 */
public abstract class LocalTimeEstimate implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * @param localDist the path length to the target (m)
	 * @return the parts of the time (s); their sum is the estimate
	 */
	public abstract double[] estimate(KB kb, OccAgent oa, ILocalTarget target, double localDist);

	/** Walking time at the agent's speed plus the wait in the door's current queue. */
	public static class QueueSizes extends LocalTimeEstimate {
		static final long serialVersionUID = 1L;

		@Override
		public double[] estimate(KB kb, OccAgent oa, ILocalTarget target, double localDist) {
			// Worked: 12 m at 1.2 m/s is 10 s of walking.
			final double walk = localDist / LocallyQuickest.getSpeed(oa);
			double queue = 0;
			// Only door targets wait in a queue; a point target adds 0 s.
			if (target instanceof DoorLocalTarget) {
				queue = Estimate.getQueueTime(kb, ((DoorLocalTarget) target).door, oa.getLoc().tri.node);
			}
			return new double[] {walk, queue};
		}
	}
}
