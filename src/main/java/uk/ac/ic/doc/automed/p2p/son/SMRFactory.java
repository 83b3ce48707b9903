package uk.ac.ic.doc.automed.p2p.son;

import java.io.PrintStream;
import java.util.Properties;

import uk.ac.ic.doc.automed.p2p.AutoMedPeer;

/**
 * Makes the schema-metadata repository (SMR) controller of this peer. The controller runs on the
 * Chord DHT (SMRControllerChord); the P-Grid variant is not part of the build.
 */
public class SMRFactory {

	/**
	 * Gets the SMR controller for the given peer id, joining the overlay through the
	 * "smr.initial.contact" of the network properties when one is set.
	 * @param policy	storage policy, one of the SMRController.POL_ values
	 * @param peerId	source of the peer's DHT ID
	 * @param selfHost	host name of this peer
	 * @param selfPort	DHT port of this peer
	 * @param initialisers	not used by the Chord controller
	 * @param nwkProps	network properties ("smr.*")
	 */
	public static SMRController getSMRControllerInstance(int policy, Object peerId, String selfHost, int selfPort,
			Object initialisers, Properties nwkProps) throws SMRException {
		// policy and initialisers are ignored. The peer passed on is the process's AutoMedPeer,
		// not one given by the caller.
		return SMRControllerChord.getInstance(peerId, selfHost, selfPort, AutoMedPeer.getAutoMedPeer(), nwkProps);
	}

	/**
	 * Prints the status of the controller.
	 */
	public static void displayStat(SMRController smr, PrintStream out) {
		smr.displayStatus(out);
	}
}
