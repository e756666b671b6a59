package inferno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.Test;

import inferno.util.MTListProcessor.Schedule;

public class MTListProcessorTest {
	private static List<Integer> list(int n) {
		List<Integer> l = new ArrayList<>();
		for (int i = 0; i < n; i++)
			l.add(i);
		return l;
	}

	/** Every schedule and thread count processes each element once, with its own index; two
	 * processors share a pool in turn, also after the pool was stopped. */
	@Test(timeout = 20000)
	public void everyScheduleProcessesEachElementOnce() throws Exception {
		MTListProcessorPool pool = new MTListProcessorPool();
		// The second round runs after stopAndClearThreads, so the pool must start its threads
		// again.
		for (int round = 0; round < 2; round++) {
			for (Schedule s : Schedule.values()) {
				for (int threads : new int[] {1, 2, 3, 5}) {
					// a and b share one pool and are used alternately.
					MTListProcessor<Integer> a = new MTListProcessor<>(threads, s, pool);
					MTListProcessor<Integer> b = new MTListProcessor<>(threads, s, pool);
					// Covers an empty list, one item, fewer items than threads (4 with 5), and a
					// size that no thread count splits evenly (37).
					for (int size : new int[] {0, 1, 4, 37}) {
						for (int rep = 0; rep < 20; rep++) {
							MTListProcessor<Integer> p = rep % 2 == 0 ? a : b;
							p.setList(list(size));
							AtomicIntegerArray seen = new AtomicIntegerArray(size);
							p.process((t, threadIx, ix) -> {
								assertEquals(ix, (int) t);
								if (threadIx < 0 || threadIx >= threads)
									fail("thread index " + threadIx);
								seen.incrementAndGet(ix);
							});
							// A count of 0 means a skipped item and 2 means a doubled one.
							for (int i = 0; i < size; i++)
								assertEquals(s + " " + threads + " threads, item " + i, 1, seen.get(i));
						}
					}
				}
			}
			pool.stopAndClearThreads();
		}
	}

	/** STATIC gives thread i the i-th contiguous block, larger blocks first; each index runs on one
	 * thread of its own and the master runs the last. */
	@Test(timeout = 10000)
	public void staticScheduleSplitsByThreadIndex() throws Exception {
		MTListProcessor<Integer> p = new MTListProcessor<>(3, Schedule.STATIC, new MTListProcessorPool());
		p.setList(list(10));
		int[] owner = new int[10];
		Thread[] runner = new Thread[3];
		p.process((t, threadIx, ix) -> {
			owner[ix] = threadIx;
			synchronized (runner) {
				if (runner[threadIx] == null)
					runner[threadIx] = Thread.currentThread();
				assertSame(runner[threadIx], Thread.currentThread());
			}
		});
		// Ten items over three threads: blocks of 4, 3 and 3.
		assertEquals("[0, 0, 0, 0, 1, 1, 1, 2, 2, 2]", java.util.Arrays.toString(owner));
		// The calling thread works as index 2, the last.
		assertSame(Thread.currentThread(), runner[2]);
		assertEquals(3, new HashSet<>(java.util.Arrays.asList(runner)).size());
	}

	/** A failure in a worker reaches the caller as ExecutionException; the next run is clean. */
	@Test(timeout = 10000)
	public void workerFailureSurfacesAsExecutionException() throws Exception {
		MTListProcessor<Integer> p = new MTListProcessor<>(2, Schedule.STATIC, new MTListProcessorPool());
		p.setList(list(4));
		IllegalStateException boom = new IllegalStateException("boom");
		try {
			p.process((t, threadIx, ix) -> {
				// Only thread 0, holding items 0 and 1, throws.
				if (threadIx == 0)
					throw boom;
			});
			fail("no exception");
		} catch (ExecutionException e) {
			assertSame(boom, e.getCause());
		}
		Set<Integer> done = java.util.Collections.synchronizedSet(new HashSet<>());
		// The same processor must complete a run after the failed one.
		p.process((t, threadIx, ix) -> done.add(ix));
		assertEquals(4, done.size());
	}
}
