package uk.ac.ic.doc.automed.util.queue;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Does the work of the jobs a QueueWorker takes from its Queue.
 */
public interface JobHandler {

	/**
	 * Runs on a worker thread; an AutoMedException thrown here goes to the worker's handleAction
	 * and the thread goes on.
	 */
	void handleJob(Job job) throws AutoMedException;
}
