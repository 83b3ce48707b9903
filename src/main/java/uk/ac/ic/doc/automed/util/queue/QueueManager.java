package uk.ac.ic.doc.automed.util.queue;

import uk.ac.ic.doc.automed.util.thread.TimedThread;

/**
 * Makes queues served by worker threads.
 */
public class QueueManager {

	private static int count;

	private QueueManager() {
	}

	/** A new queue whose jobs numWorkers daemon threads hand to the handler. */
	public static synchronized Queue createQueue(JobHandler handler, int numWorkers) {
		Queue q = new Queue();
		// One worker object serves all the threads; each thread takes its own jobs from the shared
		// queue.
		QueueWorker worker = new QueueWorker(q, handler);
		count++;
		// At least one thread, even when numWorkers is zero or negative.
		for (int i = 0; i < Math.max(1, numWorkers); i++)
			new TimedThread("queue " + count + " worker " + i, 0, worker, true);
		return q;
	}
}
