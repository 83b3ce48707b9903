// Stand-in for Overlay Weaver's ow.util.Timer, which no registry serves: runs a task at an
// absolute time (milliseconds) on a shared scheduler thread.
package ow.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Timer {
	private static Timer singleton;

	private final ScheduledExecutorService daemonExec = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "ow-timer");
		t.setDaemon(true);
		return t;
	});
	private final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1, r -> new Thread(r, "ow-timer"));

	private Timer() {
	}

	public static synchronized Timer getSingletonTimer() {
		if (singleton == null)
			singleton = new Timer();
		return singleton;
	}

	public void schedule(Runnable task, long absoluteTime, boolean isDaemon) {
		long delay = Math.max(0, absoluteTime - System.currentTimeMillis());
		(isDaemon ? daemonExec : exec).schedule(task, delay, TimeUnit.MILLISECONDS);
	}
}
