// Stand-in for Overlay Weaver's ow.routing.chord.ChordConfiguration, which no registry serves:
// the finger-table fixing settings.
package ow.routing.chord;

import ow.routing.linearwalker.LinearWalkerConfiguration;

public class ChordConfiguration extends LinearWalkerConfiguration {
	/**
	 * Only recorded in this stub, which never fixes fingers, while Overlay Weaver's Chord runs a
	 * periodic finger fixer when this is set.
	 */
	private boolean doFixFingers = true;
	private long fixFingersMinInterval = 2000;
	private long fixFingersMaxInterval = 20000;
	private double fixFingersIntervalPlayRatio = 0.5;
	private double probProportionalToIDSpace = 0.2;

	public boolean getDoFixFingers() {
		return doFixFingers;
	}

	public void setDoFixFingers(boolean b) {
		doFixFingers = b;
	}

	public long getFixFingersMinInterval() {
		return fixFingersMinInterval;
	}

	public long getFixFingersMaxInterval() {
		return fixFingersMaxInterval;
	}

	public double getFixFingersIntervalPlayRatio() {
		return fixFingersIntervalPlayRatio;
	}

	public double getProbProportionalToIDSpace() {
		return probProportionalToIDSpace;
	}
}
