package inferno.sim.profiling;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Named wall-clock timers. A name may be begun again before it ends, on any thread: it runs while
 * more begins than ends were seen, and an end without a begin is ignored. Each timer is nested under
 * the innermost timer running when it was first begun.
 */
public class TimeAccum implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order is the order printTree lists sibling timers.
	 */
	private final Map<String, Timer> d_timers = new LinkedHashMap<>();
	/** Running timers, in the order they started. */
	private transient List<Timer> d_running = new ArrayList<>();

	/** Starts (or re-enters) the named timer. */
	public synchronized void begin(String name) {
		Timer tm = d_timers.get(name);
		if (tm == null) {
			// The parent is the innermost running timer at the first begin only; later begins
			// never change it.
			String parent = null;
			if (!d_running.isEmpty())
				parent = d_running.get(d_running.size() - 1).name;
			tm = new Timer(name, parent);
			d_timers.put(name, tm);
		}
		tm.count++;
		// Only the outermost begin starts the clock and joins d_running; nested begins only raise
		// depth and count.
		if (tm.depth++ == 0) {
			tm.start = System.nanoTime();
			d_running.add(tm);
		}
	}

	/** Leaves the named timer; it stops when every begin has been ended. */
	public synchronized void end(String name) {
		Timer tm = d_timers.get(name);
		// An unmatched end is ignored, so depth never drops below zero.
		if (tm == null || tm.depth == 0)
			return;
		if (--tm.depth == 0) {
			tm.total += System.nanoTime() - tm.start;
			// Removed wherever it sits, since timers may end out of start order.
			d_running.remove(tm);
		}
	}

	/** Gets the time accumulated by the named timer in seconds, including a running interval. */
	public synchronized double getTime(String name) {
		Timer tm = d_timers.get(name);
		return tm == null ? 0 : tm.nanos(System.nanoTime()) * 1e-9;
	}

	/** Prints the root timer, then the timers nested under it with seconds, % of root and count. */
	public synchronized void printSummary(PrintStream out, String root) {
		double rootTime = getTime(root);
		printTree(out, root, "", rootTime);
		out.flush();
	}

	private void printTree(PrintStream out, String name, String indent, double rootTime) {
		Timer tm = d_timers.get(name);
		int count = tm == null ? 0 : tm.count;
		double t = getTime(name);
		out.println(String.format(Locale.ENGLISH, "%-40s %10.3f s %6.1f %% %8d", indent + name, t,
				100 * t / rootTime, count));
		for (Timer child : d_timers.values()) {
			if (name.equals(child.parent))
				printTree(out, child.name, indent + "  ", rootTime);
		}
	}

	/** Moves running intervals into the totals, so a restored copy keeps them. */
	private synchronized void writeObject(ObjectOutputStream stream) throws IOException {
		long now = System.nanoTime();
		for (Timer tm : d_running) {
			// Folds the running interval into total and restarts it at now, so getTime is
			// unchanged and the interval is not counted twice.
			tm.total = tm.nanos(now);
			tm.start = now;
		}
		stream.defaultWriteObject();
	}

	/** A restored copy has no running timer. */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// d_running is transient and would come back null without this.
		d_running = new ArrayList<>();
	}

	private static class Timer implements Serializable {
		private static final long serialVersionUID = 1L;
		final String name;
		final String parent;
		int count;
		long total;
		/**
		 * Transient, so a restored timer has depth 0 and reads as stopped at its total.
		 */
		transient int depth;
		transient long start;

		Timer(String name, String parent) {
			this.name = name;
			this.parent = parent;
		}

		long nanos(long now) {
			return depth > 0 ? total + now - start : total;
		}
	}
}
