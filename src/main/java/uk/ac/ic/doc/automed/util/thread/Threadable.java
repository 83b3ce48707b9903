package uk.ac.ic.doc.automed.util.thread;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * An action run by a TimedThread (again and again) or an AsynchThread (once).
 */
public interface Threadable {

	/** Runs the action once. */
	void runAction() throws AutoMedException;

	/** Called when runAction failed. */
	void handleAction();

	/** Whether the action may run now; a TimedThread skips a turn when it is false. */
	boolean getReadyState();
}
