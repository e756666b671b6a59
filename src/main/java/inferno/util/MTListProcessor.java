package inferno.util;

import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class MTListProcessor<T> implements MTListProcessorThread.IRunner {
	private final int d_numThreads;
	private final CyclicBarrier d_endLock;	
	private final AtomicInteger d_ix;
	private final Object d_guidedLock;
	private Schedule d_defSchedule;
	private List<? extends T> d_list;
	private Schedule d_schedule;
	private int d_guidedOffset;
	private IProc<T> d_currProc;
	private final MTListProcessorPool d_mtlpPool;
	/**
	 * A one-element array is used as both holder and lock for the first failure seen by any
	 * thread.
	 */
	private final Throwable[] d_caughtException;
	
	public MTListProcessor(int numThreads_, Schedule defSchedule_, MTListProcessorPool mtlpPool_) {
		// The barrier counts every worker plus the master, so each thread, the master included,
		// must reach await or all block.
		d_endLock = new CyclicBarrier(numThreads_);
		d_numThreads = numThreads_;
		d_guidedLock = new Object();
		d_ix = new AtomicInteger();
		d_defSchedule = defSchedule_;
		d_mtlpPool = mtlpPool_;
		d_caughtException = new Throwable[1];
	}

	/** Get the number of threads used to process the list, including the master thread. */
	public int getNumThreads() {return d_numThreads;}
	
	/** Set the list. */
	public void setList(List<? extends T> list_) {
		d_list = list_;
	}

	/** Get the list being processed. */
	public List<? extends T> getList() {return d_list;}
	
	/**
	 * Process the list.
	 * @param proc_ Request-specific processor.
	 */
	public void process(IProc<T> proc_) throws ExecutionException {	    
		process(proc_, d_defSchedule);
	}
	
	/** Perform the processing with a particular schedule. */
	public void process(IProc<T> proc_, Schedule schedule_) throws ExecutionException {
		d_currProc = proc_;
		d_ix.set(0);
		d_guidedOffset = 0;
		d_schedule = schedule_;
	
		// The pool supplies numThreads-1 workers; the master is the last index.
		List<MTListProcessorThread> threads = d_mtlpPool.getThreads(d_numThreads-1);
		for (int threadIx = 0; threadIx < d_numThreads-1; threadIx++)
			threads.get(threadIx).run(this);
		
		run(d_numThreads-1); // run in the master thread
		// This runs after the barrier, so every thread has finished and the stored failure is
		// final.
		if (d_caughtException[0] != null) {
			final Throwable throwable = d_caughtException[0];
			d_caughtException[0] = null;
			throw new ExecutionException(throwable);
		}		
	}
	
	@Override
	public void run(int threadIx_) {
		try {
			process(threadIx_);
		} catch (Throwable t) {
			synchronized(d_caughtException) {	// only place first throwable					
				if (d_caughtException[0] == null)
					d_caughtException[0] = t;
			}
		}
		
		// Block until everyone is finished.
		try {
			d_endLock.await();
		} catch (InterruptedException e_) {
			e_.printStackTrace();
		} catch (BrokenBarrierException e_) {
			// Ignored.
		}
	}
	
	protected void process(int threadIx_) {
		List<? extends T> list = d_list;
		int listSize = d_list.size();
		final int numThreads = getNumThreads();
		switch (d_schedule) {
			case DYNAMIC: {
				int ix;
				for (;;) {
					// Each index is claimed atomically, so every item is processed exactly once
					// whatever the thread count.
					ix = d_ix.getAndIncrement();
					if (ix >= listSize)
						break;
					d_currProc.process(list.get(ix), threadIx_, ix);
				}
			} break;
			
			case STATIC: {
				// Determine the range of list entries processed by this thread
				int count = listSize/numThreads;
				int rem = listSize%numThreads;
				if (threadIx_ < rem) count++;					
				
				int offset = count*threadIx_;
				if (threadIx_ >= rem)
					offset += rem;
				
				int endIx = offset + count;
				for (int ix = offset; ix < endIx; ix++)
					d_currProc.process(list.get(ix), threadIx_, ix);
			} break;
			
			case GUIDED: {
				for (;;) {
					int localOffset;
					int ix, count;
					synchronized (d_guidedLock) {
						localOffset = d_guidedOffset;
						
						// Allocate next chunk.
						final int remaining = listSize-localOffset;
						// Each chunk takes ceil(remaining/numThreads) items: 10 on 3 threads gives
						// 4, then 2, 2, 1, 1; once remaining is 0, count is 0 and every thread
						// exits.
						count = (int) Math.ceil((double)remaining/numThreads);
						assert (remaining == 0 || count <= remaining);
						d_guidedOffset = localOffset+count;
					}
					// The offset is checked outside the lock; a zero-size chunk marks the end.
					if (localOffset == listSize)
						break;	// no more work left
					
					int endIx = localOffset + count;
					for (ix = localOffset; ix < endIx; ix++)
						d_currProc.process(list.get(ix), threadIx_, ix);
				}
			} break;
		}

	}
	
	protected int[] getNextProcParams(int threadIx_) {
		switch (d_schedule) {
			case DYNAMIC:
				return new int[] {d_ix.getAndIncrement(), 1};
			case GUIDED:
				break;
			case STATIC:
				break;
		}
		return null;
	}
	
	/** Scheduler choices. */
	public enum Schedule {
		DYNAMIC, GUIDED, STATIC		
	}
	
	// -- Inner Classes -- 
	public interface IProc<T> {
		/** Process a list entry.
		 * @param t_ The list entry.
		 * @param threadIx_ The processing thread index. The master thread has the highest index.
		 * @param index_ The list index.
		 */
		public void process(T t_, int threadIx_, int index_);		
	}	
}
