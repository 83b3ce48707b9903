package uk.ac.ic.doc.automed.util.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread-safe first-in first-out queue of jobs, served by QueueWorkers.
 */
public class Queue {

	private final LinkedBlockingQueue jobs = new LinkedBlockingQueue();

	public void addJob(Job job) {
		// The queue is unbounded, so add never blocks.
		jobs.add(job);
	}

	/** Adds a job that is to go to this handler rather than to the worker's own. */
	public void addJob(Job job, JobHandler handler) {
		// The handler is set before the job is queued, so the worker that takes the job sees it.
		job.handler = handler;
		jobs.add(job);
	}

	/** Waits for the next job and takes it. */
	Job takeJob() throws InterruptedException {
		return (Job) jobs.take();
	}

	/** Drops the jobs that wait. */
	public void clear() {
		jobs.clear();
	}
}
