package uk.ac.ic.doc.automed.util.thread;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * A thread that starts when it is made and runs a Threadable's action once; a failure goes to
 * handleAction().
 */
public class AsynchThread extends Thread {

	private final Threadable target;

	public AsynchThread(String name, Threadable target) {
		super(name);
		this.target = target;
		start();
	}

	public void run() {
		// Only AutoMedException is caught; any other exception ends the thread without reaching
		// handleAction.
		try {
			target.runAction();
		} catch (AutoMedException e) {
			Logger.error(getName(), "run()", "action failed", e);
			target.handleAction();
		}
	}
}
