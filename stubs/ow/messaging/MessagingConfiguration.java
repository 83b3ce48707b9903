// Stand-in for Overlay Weaver's ow.messaging.MessagingConfiguration, which no registry serves:
// the time-outs of the messaging layer (a fixed one in milliseconds, used as socket time-out).
package ow.messaging;

public class MessagingConfiguration {
	private boolean doTimeoutCalculation = true;
	private int staticTimeout = 10000;
	private int timeoutMax = 10000;
	private int timeoutMin = 1000;

	public void setDoTimeoutCalculation(boolean b) {
		doTimeoutCalculation = b;
	}

	public boolean getDoTimeoutCalculation() {
		return doTimeoutCalculation;
	}

	public void setStaticTimeout(int t) {
		staticTimeout = t;
	}

	public int getStaticTimeout() {
		return staticTimeout;
	}

	public void setTimeoutMax(int t) {
		timeoutMax = t;
	}

	public int getTimeoutMax() {
		return timeoutMax;
	}

	public void setTimeoutMin(int t) {
		timeoutMin = t;
	}

	public int getTimeoutMin() {
		return timeoutMin;
	}

	/** The time-out a sender waits for a reply. */
	public int getTimeout() {
		// With calculation on, this stub always waits the maximum, whereas Overlay Weaver derives
		// the time-out from measured round-trip times.
		return doTimeoutCalculation ? timeoutMax : staticTimeout;
	}
}
