/*
 * Checks TimedThread and AsynchThread with a Threadable whose second run throws and whose ready
 * state can be switched off, then ConcurrencyController with a pool of two. TimedThread is
 * expected to call runAction every 10 ms while ready, pass a failing run to handleAction and keep
 * going, stop running while not ready, stay alive through restartThread, and end on interrupt.
 * AsynchThread runs the action once.
 */
package uk.ac.ic.doc.automed.util.thread;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import uk.ac.ic.doc.automed.AutoMedException;

public class ThreadsTest {

	/** Fails on its second run; is not ready while ready is false. */
	static class Action implements Threadable {
		final AtomicInteger runs = new AtomicInteger();
		final AtomicInteger failures = new AtomicInteger();
		volatile boolean ready = true;

		public void runAction() throws AutoMedException {
			if (runs.incrementAndGet() == 2)
				throw new AutoMedException("second run fails");
		}

		public void handleAction() {
			failures.incrementAndGet();
		}

		public boolean getReadyState() {
			return ready;
		}
	}

	@Test
	public void timedThreadFiresItsActionUntilInterrupted() throws Exception {
		Action a = new Action();
		TimedThread t = new TimedThread("test", 10, a, true);
		t.startThread(); // already started: no second start
		long end = System.currentTimeMillis() + 5000;
		while (a.runs.get() < 4 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		assertTrue(a.runs.get() >= 4);
		// The loop above waits up to five seconds for four runs, so the second, failing run has
		// happened by now.
		assertEquals(1, a.failures.get()); // the failed run was handed on and the thread went on
		a.ready = false;
		// The first sleep lets any run already in progress finish; the count is then read and must
		// not move over the next 150 ms.
		Thread.sleep(50);
		int runs = a.runs.get();
		Thread.sleep(150);
		assertEquals(runs, a.runs.get());
		t.restartThread();
		Thread.sleep(50);
		assertTrue(t.isAlive());
		t.interrupt();
		t.join(2000);
		assertFalse(t.isAlive());
	}

	@Test
	public void asynchThreadRunsOnceAndControllerRunsAllTasks() throws Exception {
		Action a = new Action();
		// join waits up to 2 s for the single run to finish.
		new AsynchThread("once", a).join(2000);
		assertEquals(1, a.runs.get());

		ConcurrencyController cc = new ConcurrencyController(2, ConcurrencyController.POLICY_CALLER_RUNS);
		final AtomicInteger done = new AtomicInteger();
		Future[] f = new Future[10];
		for (int i = 0; i < f.length; i++)
			f[i] = cc.createTask("t" + i, new Callable() {
				public Object call() throws Exception {
					Thread.sleep(20);
					return new Integer(done.incrementAndGet());
				}
			});
		// After shutdown the loop below polls isCompleted for up to five seconds, and all ten
		// tasks must have counted by then.
		cc.shutdown();
		long end = System.currentTimeMillis() + 5000;
		while (!cc.isCompleted() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue(cc.isCompleted());
		assertEquals(10, done.get());
		assertTrue(f[9].isDone());
	}
}
