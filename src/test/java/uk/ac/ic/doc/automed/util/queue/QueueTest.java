/*
 * Checks that a queue made by QueueManager with two workers passes every job to its JobHandler,
 * even after one handler call throws. It also checks that a job added together with its own
 * handler goes to that handler rather than to the worker's. Collecting records each job's profile
 * and counts down a latch, so the test can wait for the expected number of calls.
 */
package uk.ac.ic.doc.automed.util.queue;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.util.thread.TimedThread;

public class QueueTest {

	static class Collecting implements JobHandler {
		final List jobs = new CopyOnWriteArrayList();
		final CountDownLatch latch;

		Collecting(int n) {
			latch = new CountDownLatch(n);
		}

		public void handleJob(Job job) throws AutoMedException {
			job.setDetails("handled " + job.getProfile());
			jobs.add(job.getProfile());
			// The latch counts down before the throw, so the failing job still counts toward the
			// four the test waits for.
			latch.countDown();
			if ("bad".equals(job.getProfile()))
				throw new AutoMedException("bad job");
		}
	}

	@Test
	public void workersHandEachJobToItsHandler() throws Exception {
		Collecting h = new Collecting(4);
		Queue q = QueueManager.createQueue(h, 2);
		q.addJob(new Job("a", null, null));
		q.addJob(new Job("bad", null, null)); // a failing job does not stop the workers
		q.addJob(new Job("b", null, null));
		Job c = new Job("c", new byte[] {1}, QueueWorker.getHandlerType(h));
		q.addJob(c);
		assertTrue(h.latch.await(5, TimeUnit.SECONDS));
		assertTrue(h.jobs.containsAll(java.util.Arrays.asList(new Object[] {"a", "b", "bad", "c"})));
		assertEquals("handled c", c.getDetails());

		// a job added with a handler goes to that one, not to the worker's
		Queue q2 = new Queue();
		Collecting own = new Collecting(1), other = new Collecting(1);
		// This worker holds own, while the job below is added with other, and own must see
		// nothing.
		new TimedThread("w", 0, new QueueWorker(q2, own), true);
		q2.addJob(new Job("x", null, null), other);
		assertTrue(other.latch.await(5, TimeUnit.SECONDS));
		assertTrue(own.jobs.isEmpty());
	}
}
