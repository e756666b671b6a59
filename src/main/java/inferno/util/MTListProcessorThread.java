package inferno.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A pooled worker thread. Each hand-off is queued and run once on the worker, with the worker's
 * index in the pool's list.
 */
public class MTListProcessorThread {
	private final int d_threadIx;
	private final BlockingQueue<IRunner> d_queue = new LinkedBlockingQueue<>();
	private final Thread d_thread;

	MTListProcessorThread(int threadIx) {
		d_threadIx = threadIx;
		d_thread = new Thread(this::loop, "MTListProcessor-" + threadIx);
		d_thread.setDaemon(true);
		d_thread.start();
	}

	/** Hands the runner to this worker, which calls runner.run(index) asynchronously. */
	public void run(IRunner runner) {
		d_queue.add(runner);
	}

	/** Stops the worker once its current runner returns. */
	void stop() {
		d_thread.interrupt();
	}

	private void loop() {
		try {
			for (;;)
				d_queue.take().run(d_threadIx);
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/** Work run on a worker thread. */
	public interface IRunner {
		/** @param threadIx the worker's index in the list the pool returned. */
		void run(int threadIx);
	}
}
