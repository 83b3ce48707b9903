// Stand-in for Overlay Weaver's ow.routing.linearwalker.LinearWalkerConfiguration, which no
// registry serves.
package ow.routing.linearwalker;

import ow.routing.RoutingAlgorithmConfiguration;

public class LinearWalkerConfiguration extends RoutingAlgorithmConfiguration {
	private boolean aggressiveJoiningMode = false;
	private int updatePredecessorFreq = 3;
	private long stabilizeMinInterval = 1000;
	private long stabilizeMaxInterval = 5000;

	public boolean getAggressiveJoiningMode() {
		return aggressiveJoiningMode;
	}

	public void setAggressiveJoiningMode(boolean b) {
		aggressiveJoiningMode = b;
	}

	public int getUpdatePredecessorFreq() {
		return updatePredecessorFreq;
	}

	public long getStabilizeMinInterval() {
		return stabilizeMinInterval;
	}

	public long getStabilizeMaxInterval() {
		return stabilizeMaxInterval;
	}
}
