package inferno.data2;

import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * Steering priority encoded as a double: the integer part is the level (higher outranks), the
 * fraction the step within it. A fraction of 0.5 or more marks a raised priority: a base priority
 * is raised, steering lowers it, and a free pass raises it back (raise(lower(base)) == base).
 * The comparisons return &gt;0 when b outranks a.
 */
public final class OccPriority
{
	private static final double RAISED = 0.5;

	private OccPriority() { }

	/** @param sub step within the level, in [0, 0.5) */
	public static double init(int level, double sub) {
		// The stored value starts raised: init(2, 0.1) is 2.6, and lower gives 2.1. A sub of 0.5
		// or more would spill into the next level.
		return level + RAISED + sub;
	}

	private static double level(double p) {
		return Math.floor(p);
	}

	/** @return p with its raise dropped */
	public static double lower(double p) {
		// Only a raised value is changed, so lowering twice gives the same result as lowering
		// once.
		return isLocallyHighest(p) ? p - RAISED : p;
	}

	/** @return p raised within its level */
	public static double raise(double p) {
		// Only an unraised value is changed, so raise(raise(p)) == raise(p).
		return isLocallyHighest(p) ? p : p + RAISED;
	}

	public static boolean isLocallyHighest(double p) {
		return p - level(p) >= RAISED;
	}

	public static int compareLevels(double a, double b) {
		// The arguments are swapped so that the result is >0 when b has the higher level.
		return Double.compare(level(b), level(a));
	}

	public static int compareStrict(double a, double b) {
		return Double.compare(b, a);
	}

	/**
	 * @return &gt;0 when b outranks a. Levels decide first; then a side whose raised-priority
	 *         filter accepts the other is lifted; then the exact values.
	 */
	public static int compare(OccAgent a, double pa, Predicate<OccAgent> raisedA, OccAgent b, double pb,
			Predicate<OccAgent> raisedB) {
		int c = compareLevels(pa, pb);
		if (c != 0) return c;
		// A side is lifted only when its own filter accepts the other agent. When both sides are
		// lifted, or neither is, the exact values decide.
		int ra = (raisedA != null && raisedA.test(b)) ? 1 : 0;
		int rb = (raisedB != null && raisedB.test(a)) ? 1 : 0;
		if (ra != rb) return rb - ra;
		return compareStrict(pa, pb);
	}
}
