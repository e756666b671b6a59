// Stand-in for the outside library thunderheadeng.util: a wall-clock stopwatch.
package thunderheadeng.util;

/** Wall-clock stopwatch. */
public class theTimer {
	private long d_start = System.nanoTime();

	public theTimer() {
	}

	public void reset() {
		d_start = System.nanoTime();
	}

	/** Seconds since construction or the last reset. */
	public double curr() {
		return (System.nanoTime() - d_start) * 1e-9;
	}
}
