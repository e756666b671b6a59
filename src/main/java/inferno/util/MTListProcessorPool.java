package inferno.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Worker threads shared by the MTListProcessors of a run, created on demand. Worker i of the list
 * returned by getThreads always runs its work as thread index i.
 */
public class MTListProcessorPool {
	private final List<MTListProcessorThread> d_threads = new ArrayList<>();

	/** Gets n workers, starting any that do not exist yet. */
	public synchronized List<MTListProcessorThread> getThreads(int n) {
		while (d_threads.size() < n)
			d_threads.add(new MTListProcessorThread(d_threads.size()));
		return new ArrayList<>(d_threads.subList(0, n));
	}

	/** Stops every worker and empties the pool; later calls to getThreads start new ones. */
	public synchronized void stopAndClearThreads() {
		for (MTListProcessorThread t : d_threads)
			t.stop();
		d_threads.clear();
	}
}
