package uk.ac.ic.doc.automed.p2p.state;

/**
 * Receives notifications of peer state changes
 */
public interface StateChangedListener {

	/**
	 * Called with the state that has already been set, while the handler's lock is held.
	 */
	public void performStateAction(int newState);

}
