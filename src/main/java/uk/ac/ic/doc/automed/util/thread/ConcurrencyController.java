package uk.ac.ic.doc.automed.util.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * Runs tasks on at most maxThreads threads. Up to maxThreads more tasks wait; when they are full,
 * the policy decides what happens to a new task: POLICY_ABORT throws RejectedExecutionException,
 * POLICY_DISCARD drops it, POLICY_CALLER_RUNS runs it on the caller's thread, POLICY_DISCARD_OLDEST
 * drops the oldest waiting task.
 */
public class ConcurrencyController {

	public static final int POLICY_ABORT = 1;
	public static final int POLICY_DISCARD = 2;
	public static final int POLICY_CALLER_RUNS = 3;
	public static final int POLICY_DISCARD_OLDEST = 4;

	private final ThreadPoolExecutor pool;

	public ConcurrencyController(int maxThreads, int policy) {
		// A maxThreads of zero or less still gives one thread.
		int n = Math.max(1, maxThreads);
		RejectedExecutionHandler h;
		switch (policy) {
		// The Future of a discarded task is never completed.
		case POLICY_DISCARD: h = new ThreadPoolExecutor.DiscardPolicy(); break;
		case POLICY_CALLER_RUNS: h = new ThreadPoolExecutor.CallerRunsPolicy(); break;
		case POLICY_DISCARD_OLDEST: h = new ThreadPoolExecutor.DiscardOldestPolicy(); break;
		// Unknown policy values fall back to abort.
		default: h = new ThreadPoolExecutor.AbortPolicy();
		}
		// Core and maximum size are both n, so the pool never grows past n threads. The queue
		// holds n more: with n = 4, the ninth task submitted while eight are present goes to the
		// policy.
		pool = new ThreadPoolExecutor(n, n, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(n),
				new ThreadFactory() {
					private int count;

					// Synchronized so that threads made at the same time get distinct numbers.
					public synchronized Thread newThread(Runnable r) {
						Thread t = new Thread(r, "task-thread-" + (++count));
						// Daemon threads do not keep the JVM running.
						t.setDaemon(true);
						return t;
					}
				}, h);
	}

	/** Submits a Callable or a Runnable; the name is for the log. */
	public Future createTask(String name, Object task) {
		if (Debugger.atSectionDebugLevel(20, 8))
			Logger.debug("ConcurrencyController", "createTask()", "submitting task " + name);
		if (task instanceof Callable)
			return pool.submit((Callable) task);
		// Anything that is not a Callable is cast to Runnable; another type throws
		// ClassCastException.
		return pool.submit((Runnable) task);
	}

	/** No new task is taken; those submitted still run. */
	public void shutdown() {
		pool.shutdown();
	}

	/** True once shut down and every task has finished. */
	public boolean isCompleted() {
		return pool.isTerminated();
	}
}
