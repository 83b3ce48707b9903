// Stand-in for Overlay Weaver's ow.routing.RoutingAlgorithmConfiguration, which no registry
// serves: settings common to the routing algorithms.
package ow.routing;

public class RoutingAlgorithmConfiguration {
	private int idSizeInByte = 20;
	private boolean useTimerInsteadOfThread = false;

	public int getIDSizeInByte() {
		return idSizeInByte;
	}

	public void setIDSizeInByte(int size) {
		idSizeInByte = size;
	}

	public boolean getUseTimerInsteadOfThread() {
		return useTimerInsteadOfThread;
	}

	public void setUseTimerInsteadOfThread(boolean b) {
		useTimerInsteadOfThread = b;
	}
}
