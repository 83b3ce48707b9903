/*
 * An event describing a register, update or delete action on a peer. It exposes the peer's domain,
 * name and URL, read from the wrapped PeerDescription.
 */
package uk.ac.ic.doc.automed.p2p.directory;

import java.util.EventObject;

import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;

public class PeerEvent extends EventObject
{
	/**
	 * These are the action codes returned by getAction. The constructor does not check that a
	 * value is one of them.
	 */
	public static final int ACTION_REGISTER = 1;
	public static final int ACTION_UPDATE = 2;
	public static final int ACTION_DELETE = 3;
	
	private int _action;
	private PeerDescription _peerDesc;
	
	public PeerEvent(int action, PeerDescription peerDesc, Object source)
	{
		super(source);
		_action = action;
		_peerDesc = peerDesc;
	}
	
	public int getAction() { return _action; }
	
	/**
	 * Each getter reads the description on every call, so a null description causes a
	 * NullPointerException here.
	 */
	public String getDomain() { return _peerDesc.getDomain(); }
	
	public String getPeerName() { return _peerDesc.getName(); }
	
	public String getPeerAddress() { return _peerDesc.getURL(); }
}
