// Stand-in for the outside library thunderheadeng.geometry: parameter helpers.
package thunderheadeng.geometry;

/** Parameter helpers. */
public final class Util {
	private Util() {
	}

	/** Clamps each entry into [lo,hi], in place. */
	public static void clampTs(double[] ts, double lo, double hi) {
		for (int i = 0; i < ts.length; i++)
			ts[i] = Math.max(lo, Math.min(hi, ts[i]));
	}
}
