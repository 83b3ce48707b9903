package uk.ac.ic.doc.automed.util.queue;

/**
 * A unit of work in a Queue: its profile (what the job is about), its details (its data, which a
 * handler may replace with a result) and the type of handler it is meant for.
 */
public class Job {

	private final Object profile;
	private Object details;
	private final Object handlerType;
	/** The handler given with the job to Queue.addJob(Job, JobHandler), if any. */
	JobHandler handler;

	public Job(Object profile, Object details, Object handlerType) {
		this.profile = profile;
		this.details = details;
		this.handlerType = handlerType;
	}

	public Object getProfile() {
		return profile;
	}

	/**
	 * Synchronized because a handler on a worker thread may replace the details while another
	 * thread reads them.
	 */
	public synchronized Object getDetails() {
		return details;
	}

	public synchronized void setDetails(Object details) {
		this.details = details;
	}

	public String toString() {
		return "Job[" + profile + ", handler type " + handlerType + "]";
	}
}
