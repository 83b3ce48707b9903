/*
 * An event describing a register, update or delete action on a schema. It carries the schema
 * description and, alongside it, the description of a peer. The schema getters read their
 * description on each call, while the peer description is returned as a whole.
 */
package uk.ac.ic.doc.automed.p2p.directory;

import java.util.EventObject;

import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;
import uk.ac.ic.doc.automed.p2p.protocol.model.SchemaDescription;

public class SchemaEvent extends EventObject
{
	/**
	 * These codes match PeerEvent's, and the constructor accepts any int.
	 */
	public static final int ACTION_REGISTER = 1;
	public static final int ACTION_UPDATE = 2;
	public static final int ACTION_DELETE = 3;
	
	private int _action;
	private SchemaDescription _schemaDesc;
	private PeerDescription _peerDesc;
	
	public SchemaEvent(int action, SchemaDescription schemaDesc, PeerDescription peerDesc, Object source)
	{
		super(source);
		_action = action;
		_schemaDesc = schemaDesc;
		_peerDesc = peerDesc;
	}
	
	public int getAction() { return _action; }
	
	public String getSchemaName() { return _schemaDesc.getName(); }
	
	public String getSchemaDescription() { return _schemaDesc.getDescription(); }

	/**
	 * Returned as stored, so it may be null, unlike the schema getters, which dereference their
	 * description.
	 */
	public PeerDescription getPeerDescription() { return _peerDesc; }
}
