/*
 * Replaces the base transition table with a looser one that adds states 15 and 16. From 15 or 16
 * any new value is accepted, while every other current state, inherited ones included, throws.
 */
package uk.ac.ic.doc.automed.p2p.state;

public class DHTRoutingState extends PeerStateHandler {

	public static final int STATE_JOINED_BUT_UNSTABLISED=15;
	public static final int STATE_JOINED_COMPLETE=16;

	
	public synchronized void changePeerState(int newState) throws StateChangedException {
		switch (_currentState) {
	    // The literal 15 is STATE_JOINED_BUT_UNSTABLISED, so 1 or 15 passes here but 16 throws.
	    case STATE_INIT:	if (newState<=15) {
	    					_currentState = newState;
							notifyListeners();
	    				}
	    				else
	    					throw new StateChangedException("Invalid peer state transition from " + _currentState + " to "+ newState);
	    				break;
	    
	    case STATE_JOINED_BUT_UNSTABLISED:
	    				_currentState = newState;
	    				notifyListeners();
	    				break;
	    				
	    case STATE_JOINED_COMPLETE:
	    				_currentState = newState;
	    				notifyListeners();
	    				break;
	    
	    default:
	    	throw new StateChangedException("Invalid peer state transition from " + _currentState + " to "+ newState);
		}
	}
	
}
