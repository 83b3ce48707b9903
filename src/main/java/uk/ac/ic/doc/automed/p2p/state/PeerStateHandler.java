/*
 * Tracks one peer's numeric state and tells registered listeners after each accepted change.
 * changePeerState checks the requested value against a table keyed by the current state, updates
 * _currentState, then calls notifyListeners, which hands the new value to every listener in
 * registration order. A rejected change throws StateChangedException and leaves the state and the
 * listeners untouched.
 */
package uk.ac.ic.doc.automed.p2p.state;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PeerStateHandler {

	public static final int STATE_INIT=0;			// initial state
	public static final int STATE_STAND_ALONE=1;	// remote peer discovery mode
	public static final int STATE_HELLO_INIT=5;		// attempt handshake with remote peer
	public static final int STATE_HELLO_COMPLETE=6;	// handshake with remote peer complete successfully
	public static final int STATE_JOINED_LOCAL=10;	// official member of adhoc mapping network (adhoc mode)
	public static final int STATE_REGISTER_GLOBAL=20; //peer submits bootstrap address to global MappingAgent (global mode)
	public static final int STATE_JOINED_GLOBAL=40;	// official member of global mapping network (adhoc and global mode)
	
	/**
	 * Protected so subclasses such as DHTRoutingState can replace the transition table and still
	 * update the state.
	 */
	protected int _currentState;
	/**
	 * Listeners are never removed, and adding the same one twice makes it run twice per change.
	 */
	private List _stateListeners = new ArrayList();
	
	public PeerStateHandler() {
		_currentState = STATE_INIT;
	}
	
	public void addListener(StateChangedListener listener) {
		_stateListeners.add(listener);
	}

	
	/**
	 * Synchronized, so listeners run while the lock is held and a second change waits until they
	 * finish.
	 */
	public synchronized void changePeerState(int newState) throws StateChangedException {
		switch (_currentState) {
	    case STATE_INIT:	if (newState<=STATE_STAND_ALONE) {
	    					_currentState = newState;
							notifyListeners();
	    				}
	    				else
	    					throw new StateChangedException("Invalid peer state transition from " + _currentState + " to "+ newState);
	    				break;
	    				
	    // Accepts 5, 10 or any value up to 1, so staying at 1 or dropping back to 0 is allowed,
	    // while 6 throws.
	    case STATE_STAND_ALONE:	if ((newState==STATE_HELLO_INIT)||(newState==STATE_JOINED_LOCAL)||(newState<=STATE_STAND_ALONE)) {
	    					_currentState = newState;
	    					notifyListeners();
	    				}
	    				else
	    					throw new StateChangedException("Invalid peer state transition from " + _currentState + " to "+ newState);
	    				break;
	    				
	    case STATE_HELLO_INIT:	if ((newState==STATE_HELLO_COMPLETE)||(newState==STATE_STAND_ALONE)) {
	    					_currentState = newState;
	    					notifyListeners();
	    				}
	    				else
	    					throw new StateChangedException("Invalid peer state transition from " + _currentState + " to "+ newState);
	    				break;
	    
	    case STATE_HELLO_COMPLETE:	if ((newState==STATE_JOINED_LOCAL)||(newState==STATE_HELLO_INIT)) {
	    				_currentState = newState;
	    				notifyListeners();
	    			}
					else
						throw new StateChangedException("Invalid peer state transition from " + _currentState + " to "+ newState);
	    				break;
	    
	    // No check here: any value is accepted, including 20, 40 or a number that matches no
	    // constant.
	    case STATE_JOINED_LOCAL:	// hello stage complete. Can go ahead and add peer to topology
	    				_currentState = newState;
	    				notifyListeners();
	    				break;
	    				
	    case STATE_REGISTER_GLOBAL:	if ((newState==STATE_JOINED_LOCAL)||(newState==STATE_JOINED_GLOBAL)) {
	    				_currentState = newState;
	    				notifyListeners();
	    			}
					else
						throw new StateChangedException("Invalid peer state transition from " + _currentState + " to "+ newState);
	    				break;
	    
	    // From 40 only 10 or 1 is allowed.
	    case STATE_JOINED_GLOBAL:	if ((newState==STATE_JOINED_LOCAL)||(newState==STATE_STAND_ALONE)) {
					_currentState = newState;
					notifyListeners();
				}
				else
					throw new StateChangedException("Invalid peer state transition from " + _currentState + " to "+ newState);
				break;
	    default:
	    	throw new StateChangedException("Invalid peer state transition from " + _currentState + " to "+ newState);
		}
	}
	
	
	/**
	 * If a listener throws, the later listeners are skipped, but the state has already changed.
	 */
	protected void notifyListeners() {
			
		for (Iterator it = _stateListeners.iterator(); it.hasNext(); ) {
			StateChangedListener listener = (StateChangedListener)it.next();
		    listener.performStateAction(_currentState);
	    }
	}

	public int getPeerState() {
		return _currentState;
	}
	

}
