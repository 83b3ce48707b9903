package uk.ac.ic.doc.automed.util.queue;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.thread.Threadable;

/**
 * Takes the jobs of a Queue one at a time, when a TimedThread runs it, and hands each to the
 * handler it was added with, or else to this worker's handler.
 */
public class QueueWorker implements Threadable {

	private final Queue queue;
	private final JobHandler handler;

	public QueueWorker(Queue queue, JobHandler handler) {
		this.queue = queue;
		this.handler = handler;
	}

	/** The type of a handler, as a job records it: the handler's class name. */
	public static String getHandlerType(JobHandler handler) {
		return (handler == null) ? null : handler.getClass().getName();
	}

	/** Waits for a job and handles it; an interrupt ends the wait and keeps the thread's interrupt. */
	public void runAction() throws AutoMedException {
		Job job;
		try {
			job = queue.takeJob();
		} catch (InterruptedException e) {
			// Restores the interrupt so that TimedThread's loop sees it and ends, unless
			// restartThread asked for it.
			Thread.currentThread().interrupt();
			return;
		}
		// A handler given with the job wins over this worker's own.
		JobHandler h = (job.handler != null) ? job.handler : handler;
		h.handleJob(job);
	}

	public void handleAction() {
		// Neither the job nor the exception reaches this method; the thread logs the exception
		// itself.
		Logger.error("QueueWorker", "handleAction()", "a job failed", null);
	}

	public boolean getReadyState() {
		// Always ready, so TimedThread never idles; the wait for work happens in takeJob.
		return true;
	}
}
