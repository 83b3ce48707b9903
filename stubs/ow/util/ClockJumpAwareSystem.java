// Stand-in for Overlay Weaver's ow.util.ClockJumpAwareSystem, which no registry serves.
package ow.util;

public final class ClockJumpAwareSystem {
	private ClockJumpAwareSystem() {
	}

	public static void sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
