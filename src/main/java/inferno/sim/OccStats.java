package inferno.sim;

import inferno.data2.Occupant;

import java.io.Serializable;
import java.util.function.ToDoubleFunction;

/**
 * Occupant-related statistics over the occupants of a KB.
 */
public class OccStats implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Min, max, mean and standard deviation of a quantity; all 0 for an empty set. */
	public static class QuantityStats
	{
		public double min, max, avg, stddev;
	}

	public OccStats() {
	}

	/** Exit times (s) of the occupants that have finished. */
	public QuantityStats getExitTimeStats(KB kb) {
		return stats(kb, true, occ -> occ.getFinishTime());
	}

	/** Distances (m) walked by all occupants. */
	public QuantityStats getTravelDistanceStats(KB kb) {
		return stats(kb, false, occ -> occ.totalDistanceMeters);
	}

	private static QuantityStats stats(KB kb, boolean doneOnly, ToDoubleFunction<Occupant> fn) {
		QuantityStats s = new QuantityStats();
		int n = 0;
		double sum = 0, sum2 = 0;
		for (Occupant occ : kb.getOccs()) {
			if (doneOnly && !occ.isDone()) continue;
			double v = fn.applyAsDouble(occ);
			// The first value seeds min and max, so they never start from the 0 defaults.
			s.min = (n == 0 ? v : Math.min(s.min, v));
			s.max = (n == 0 ? v : Math.max(s.max, v));
			sum += v;
			sum2 += v * v;
			n++;
		}
		// With no matching occupant, every field stays 0.
		if (n > 0) {
			s.avg = sum / n;
			// Population deviation from the mean of squares minus the squared mean. Rounding can
			// make that difference slightly negative, and max(0, …) keeps sqrt from giving NaN.
			// Example: 2 and 4 give avg 3 and sum2/n 10, so 10 - 9 = 1 and stddev 1.
			s.stddev = Math.sqrt(Math.max(0, sum2 / n - s.avg * s.avg));
		}
		return s;
	}
}
