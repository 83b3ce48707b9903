package uk.ac.ic.doc.automed.util.thread;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * A thread that starts when it is made and runs a Threadable's action every interval
 * milliseconds (0: again as soon as it returns), as long as the Threadable is ready. A failed
 * action is handed to handleAction() and the thread goes on. interrupt() ends the thread;
 * restartThread() begins the interval anew.
 */
public class TimedThread extends Thread {

	/** Pause while the Threadable is not ready, or after a failure when there is no interval. */
	private static final long IDLE_WAIT = 100;

	private final long interval;
	private final Threadable target;
	private boolean restart;

	public TimedThread(String name, long interval, Threadable target, boolean daemon) {
		super(name);
		this.interval = interval;
		this.target = target;
		setDaemon(daemon);
		start();
	}

	/** Starts the thread if it has not been started. */
	public synchronized void startThread() {
		// The constructor already starts the thread; the state check keeps a second start from
		// throwing IllegalThreadStateException.
		if (getState() == State.NEW)
			start();
	}

	/** The next action runs one full interval from now. */
	public synchronized void restartThread() {
		restart = true;
		// The interrupt wakes a sleep; the catch below finds restart set and sleeps the full
		// interval again.
		interrupt();
	}

	private synchronized boolean takeRestart() {
		boolean r = restart;
		restart = false;
		return r;
	}

	public void run() {
		while (true) {
			long wait = interval;
			if (target.getReadyState()) {
				try {
					target.runAction();
				} catch (AutoMedException e) {
					// An AutoMedException is logged only at this debug level; a RuntimeException
					// below is always logged.
					if (Debugger.atSectionDebugLevel(3, 6))
						Logger.error(getName(), "run()", "action failed", e);
					target.handleAction();
					// A failing action waits at least IDLE_WAIT, so it is not retried in a busy
					// loop when the interval is 0.
					wait = Math.max(wait, IDLE_WAIT);
				} catch (RuntimeException e) {
					Logger.error(getName(), "run()", "action failed", e);
					target.handleAction();
					wait = Math.max(wait, IDLE_WAIT);
				}
			} else
				wait = Math.max(wait, IDLE_WAIT);
			while (true) {
				try {
					if (wait > 0)
						sleep(wait);
					else if (interrupted() && !takeRestart())
						return;
					break;
				} catch (InterruptedException e) {
					// An interrupt without restartThread ends the thread.
					if (!takeRestart())
						return;
				}
			}
		}
	}
}
