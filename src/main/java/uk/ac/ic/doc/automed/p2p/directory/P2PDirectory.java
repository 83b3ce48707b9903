package uk.ac.ic.doc.automed.p2p.directory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.Constants;
import uk.ac.ic.doc.automed.p2p.PathwayDescription;
import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.RequestListener;
import uk.ac.ic.doc.automed.p2p.communication.ResponseHandler;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.protocol.P2PConstants;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;
import uk.ac.ic.doc.automed.p2p.protocol.model.SchemaDescription;
import uk.ac.ic.doc.automed.p2p.tree.Root;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.util.DateUtil;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.queue.Queue;

/**
 * The directory of a domain, kept by its directory service peer over the
 * directory repository. It hands the requests that reach the directory service
 * peer to the registered request listeners, fires peer and schema events to the
 * event listeners, and ages the registered peers through the hello, hold and
 * flush time helpers.
 */
public class P2PDirectory extends AbstractRequestListener
{
	/**
	 * One directory per JVM. Later calls to getDirectoryInstance get it whatever name and file
	 * they pass.
	 */
	private static P2PDirectory _instance;

	/**
	 * Read by the time helpers.
	 */
	P2PDirectoryRepository repository;

	private String _name;
	/**
	 * Listeners can be added while requests are handled. Iterations work on a copy.
	 */
	private List _requestListeners = new Vector();
	private List _eventListeners = new Vector();
	private HelloTimeHelper _helloHelper;

	private P2PDirectory(String name, P2PDirectoryRepository rep)
	{
		_name = name;
		repository = rep;
	}

	/**
	 * Returns the directory of this JVM, opening its repository and starting the
	 * peer ageing on first use.
	 *
	 * @param name       the name of the directory service peer
	 * @param repCfgFile the repository configuration file, or null for
	 *                   {@link P2PDirectoryRepository#DEFAULT_DSP_REP_CFG}
	 */
	public static synchronized P2PDirectory getDirectoryInstance(String name, String repCfgFile) throws AutoMedException
	{
		if (_instance == null) {
			try {
				String cfg = repCfgFile != null ? repCfgFile : P2PDirectoryRepository.DEFAULT_DSP_REP_CFG;
				P2PDirectory dir = new P2PDirectory(name, P2PDirectoryRepository.getRepository(cfg));
				dir._helloHelper = new HelloTimeHelper(new Queue(), dir);
				// Set only once the repository has opened. A failed open leaves _instance null, so
				// the next call tries again.
				_instance = dir;
			} catch (SQLException sqle) {
				throw new AutoMedException("Failed to open the directory repository", sqle);
			}
		}
		return _instance;
	}

	/**
	 * Drops and creates again all tables of the repository.
	 */
	public void initialiseRepository() throws AutoMedException
	{
		// the ageing threads, already running, use the repository's synchronized methods: none
		// of them may run while the tables are dropped and made again
		synchronized (repository) {
			repository.initialiseRepository();
		}
	}

	public P2PDirectoryRepository getDirectoryRepository()
	{
		return repository;
	}

	/**
	 * The configuration of the domain of the directory service peer.
	 */
	public AppToolKit.NodeConfig getConfig() throws AutoMedException
	{
		// Read anew on every call, with the name given to the first getDirectoryInstance.
		return AppToolKit.getConfig(AppToolKit.getConfigKey(_name));
	}

	public void addRequestListener(RequestListener listener)
	{
		_requestListeners.add(listener);
	}

	/**
	 * Adds a PeerEventListener, SchemaEventListener or DomainEventListener.
	 */
	public void addEventListener(EventListener listener)
	{
		_eventListeners.add(listener);
	}

	/**
	 * Hands an event to the listeners of its kind, in the order they were added.
	 */
	private void fireEvent(EventObject event) throws CommunicationException
	{
		// Iterates a copy, so a listener may add listeners while an event fires. Those listeners
		// see only later events.
		for (Iterator it = new ArrayList(_eventListeners).iterator(); it.hasNext();) {
			Object l = it.next();
			// An event goes only to listeners of its own kind. A CommunicationException from one
			// listener stops the remaining ones.
			if (event instanceof PeerEvent && l instanceof PeerEventListener)
				((PeerEventListener) l).performAction((PeerEvent) event);
			else if (event instanceof SchemaEvent && l instanceof SchemaEventListener)
				((SchemaEventListener) l).performAction((SchemaEvent) event);
			else if (event instanceof DomainEvent && l instanceof DomainEventListener)
				((DomainEventListener) l).performAction((DomainEvent) event);
		}
	}

	/**
	 * Handles a request to the directory service peer: a schema registration
	 * here, anything else in the first request listener that takes it.
	 *
	 * @return {@link Constants#FOUND_NWK_HANDLER_FLAG} when the request was
	 *         handled, null otherwise
	 */
	public byte[] handleRequest(byte[] request, ResponseHandler output) throws CommunicationException
	{
		try {
			// Parsed here only to pick out schema registrations. A malformed request throws before
			// any listener sees it.
			AbstractMessage msg = Util.getMessageFromBytes(request);
			if (msg.getPerformative().equals(P2PConstants.ADVERTISE)
					&& msg.getContext().equals(P2PConstants.SCHEMA_REGISTRATION)) {
				registerSchema(msg, output);
				// Schema registrations are never handed to the request listeners.
				return Constants.FOUND_NWK_HANDLER_FLAG;
			}
		} catch (MalformedMessageException mme) {
			throw new CommunicationException("Invalid request to the directory", mme);
		}
		for (Iterator it = new ArrayList(_requestListeners).iterator(); it.hasNext();) {
			byte[] res = ((RequestListener) it.next()).handleRequest(request, output);
			// The flag is compared by identity, so a listener must return that very array. When
			// SINGLE_HANDLER_PER_EVENT is false, every listener sees the request and the method
			// ends with null.
			if (res == Constants.FOUND_NWK_HANDLER_FLAG && Constants.SINGLE_HANDLER_PER_EVENT)
				return res;
		}
		return null;
	}

	/**
	 * Stores a schema published by a peer, with the peer as one that holds it,
	 * and confirms; replies "fail" when the schema cannot be stored.
	 */
	private void registerSchema(AbstractMessage msg, ResponseHandler output) throws CommunicationException, MalformedMessageException
	{
		Map content = msg.getContent();
		String schema = Util.getNotNullString(content, P2PConstants.SCHEMA);
		Object tree = content.get(P2PConstants.AUTOMED_OBJECTS);
		// A Root is stored as its XML. Anything else is stored as its string, and a missing tree
		// as "null".
		String structure = tree instanceof Root ? ((Root) tree).getXMLString() : String.valueOf(tree);
		String desc = Util.getOptionalString(content, P2PConstants.DESCRIPTION);
		try {
			// A missing description is stored as an empty string.
			repository.addSchema(schema, desc != null ? desc : "", structure);
			// The schema is stored before the link to the peer. If the link fails, the schema
			// stays stored and the peer gets a fail reply.
			if (repository.addPeerSchema(schema, msg.getSender())) {
				Util.outputConfirm(msg.getRequestId(), output);
				return;
			}
		} catch (SQLException sqle) {
			Logger.error("Failed to register schema " + schema, sqle);
		}
		// Reached both when the link is refused and on a repository error.
		Util.outputFailMessage(msg, "Failed to register schema " + schema + " of peer " + msg.getSender(), output);
	}

	/**
	 * Registers a peer as active now, or marks it active again when it is
	 * registered already, and fires a PeerEvent (register or update).
	 *
	 * @return false when the repository fails
	 */
	public boolean registerPeer(PeerDescription pd) throws CommunicationException
	{
		try {
			String active = getConfig().getProperty("psActive", Constants.PEER_STATUS_ACTIVE);
			long now = DateUtil.getDateAsMillisecs();
			Properties props = new Properties();
			// A null port or domain is left out of the properties.
			if (pd.getPort() != null) props.setProperty("port", pd.getPort());
			if (pd.getDomain() != null) props.setProperty("domain", pd.getDomain());
			int action = PeerEvent.ACTION_UPDATE;
			// false from updatePeer means no row for this name and URL, so the peer is stored as
			// new and the event says register.
			if (!repository.updatePeer(pd.getName(), pd.getURL(), active, Long.valueOf(now), props)) {
				pd.setStatus(active);
				pd.setLastUpdate(now + "");
				pd.persist();
				action = PeerEvent.ACTION_REGISTER;
			}
			// Fired only after the repository has changed.
			fireEvent(new PeerEvent(action, pd, this));
			return true;
		} catch (SQLException sqle) {
			Logger.error("Failed to register peer " + pd.getName(), sqle);
		} catch (AutoMedException ame) {
			Logger.error("Failed to register peer " + pd.getName(), ame);
		}
		return false;
	}

	/**
	 * Marks a registered peer active now.
	 *
	 * @return false when the peer at this url is not registered, or the
	 *         repository fails
	 */
	public boolean keepPeerAlive(String peerName, String peerURL)
	{
		return setPeerStatus(peerName, peerURL, "psActive", Constants.PEER_STATUS_ACTIVE, DateUtil.getDateAsMillisecs());
	}

	/**
	 * Marks a peer that leaves the domain for flushing, so the flush time helper
	 * removes it on its next pass.
	 *
	 * @return false when the peer at this url is not registered, or the
	 *         repository fails
	 */
	public boolean unregisterPeer(String peerName, String peerURL)
	{
		// The last update becomes 0 along with the flush status.
		return setPeerStatus(peerName, peerURL, "psFlush", Constants.PEER_STATUS_FLUSH, 0);
	}

	private boolean setPeerStatus(String peerName, String peerURL, String statusKey, String def, long time)
	{
		try {
			String status = getConfig().getProperty(statusKey, def);
			return repository.updatePeer(peerName, peerURL, status, Long.valueOf(time), null);
		} catch (SQLException sqle) {
			Logger.error("Failed to update peer " + peerName, sqle);
		} catch (AutoMedException ame) {
			Logger.error("Failed to update peer " + peerName, ame);
		}
		return false;
	}

	public boolean addKeywords(String schema, Map keywords)
	{
		try {
			return repository.addKeywords(schema, keywords);
		} catch (SQLException sqle) {
			Logger.error("Failed to add keywords of schema " + schema, sqle);
			return false;
		}
	}

	public Map getKeywords(String schema)
	{
		try {
			return repository.getKeywords(schema);
		} catch (SQLException sqle) {
			Logger.error("Failed to get keywords of schema " + schema, sqle);
			return null;
		}
	}

	public Collection getRelatedKeywords(String keyword)
	{
		try {
			return repository.getRelatedKeywords(keyword);
		} catch (SQLException sqle) {
			Logger.error("Failed to get keywords related to " + keyword, sqle);
			return null;
		}
	}

	/**
	 * @param peerURL the URL of the peer, or null for any
	 * @return the description of the peer, or null when there is none
	 */
	public String getPeerTextualDescription(String peerName, String peerURL)
	{
		try {
			Vector rows = repository.getPeerDescription(peerName, peerURL);
			// With several matching rows, for example when peerURL is null, only the first row's
			// description is returned.
			if (rows.isEmpty()) return null;
			return (String) ((Map) rows.get(0)).get("description");
		} catch (SQLException sqle) {
			Logger.error("Failed to get description of peer " + peerName, sqle);
			return null;
		}
	}

	/**
	 * @return the PathwayDescriptions of the pathways to the public schema
	 */
	public List getPathwayAbstractDescriptions(String schemaName)
	{
		// List lookups give an empty list on a repository failure. Single lookups such as
		// getKeywords give null.
		List result = new ArrayList();
		try {
			Vector rows = repository.getPathwayAbstractDescriptions(schemaName);
			for (Iterator it = rows.iterator(); it.hasNext();)
				result.add(PathwayDescription.deserialise((Map) it.next()));
		} catch (SQLException sqle) {
			Logger.error("Failed to get pathways of schema " + schemaName, sqle);
		}
		return result;
	}

	/**
	 * Records that a registered peer implements a known schema, and fires a
	 * SchemaEvent (register) so the peer is asked for its pathways.
	 *
	 * @return false when the peer or the schema is not registered
	 */
	public boolean peerImplementsSchema(String peerName, String schemaName)
	{
		try {
			if (!repository.addPeerSchema(schemaName, peerName))
				return false;
			Vector schemas = repository.getPublicSchema(schemaName);
			// get(0) relies on the schema row that addPeerSchema has just accepted.
			SchemaDescription sd = new SchemaDescription((Map) schemas.get(0));
			PeerDescription pd = new PeerDescription(peerName, null);
			Vector assoc = repository.getPeerSchemaAssociations(peerName, schemaName);
			if (!assoc.isEmpty()) {
				Map row = (Map) assoc.get(0);
				pd.setURL((String) row.get("url"));
				// Without an association row, the event carries only the peer name. A missing port
				// becomes "null".
				pd.setPort(String.valueOf(row.get("port")));
			}
			// Fired after the link is stored. If a listener fails, false is returned although the
			// link stays.
			fireEvent(new SchemaEvent(SchemaEvent.ACTION_REGISTER, sd, pd, this));
			return true;
		} catch (SQLException sqle) {
			Logger.error("Failed to record that peer " + peerName + " implements " + schemaName, sqle);
		} catch (CommunicationException ce) {
			Logger.error("Failed to handle the registration of schema " + schemaName + " of peer " + peerName, ce);
		}
		return false;
	}

	/**
	 * @param peerName   a peer name, or "*" for any
	 * @param schemaName a schema name, or "*" for any
	 * @return one {peer, url, port, schema} array per association
	 */
	public List getPeerSchemaAssociations(String peerName, String schemaName)
	{
		List result = new ArrayList();
		try {
			Vector rows = repository.getPeerSchemaAssociations(peerName, schemaName);
			for (Iterator it = rows.iterator(); it.hasNext();) {
				Map row = (Map) it.next();
				// Callers read the array by position: peer, URL, port, schema.
				result.add(new Object[] {row.get("name"), row.get("url"), row.get("port"), row.get("schema_name")});
			}
		} catch (SQLException sqle) {
			Logger.error("Failed to get peer-schema associations", sqle);
		}
		return result;
	}

	public List<String> getDHTContacts()
	{
		try {
			// null on failure, unlike an empty list of contacts.
			return repository.getDHTContacts();
		} catch (SQLException sqle) {
			Logger.error("Failed to get DHT contacts", sqle);
			return null;
		}
	}

	public Map getChildContactsNotInDomain(String domain)
	{
		try {
			return repository.getChildContactsNotInDomain(domain);
		} catch (SQLException sqle) {
			Logger.error("Failed to get contacts of child domains", sqle);
			return null;
		}
	}

	public boolean addDHTContact(String peerName, String contact)
	{
		try {
			return repository.addDHTContact(peerName, contact);
		} catch (SQLException sqle) {
			Logger.error("Failed to add DHT contact of peer " + peerName, sqle);
			return false;
		}
	}

	public boolean addChildContact(String peerName, String domain, String contact)
	{
		try {
			return repository.addChildContact(peerName, domain, contact);
		} catch (SQLException sqle) {
			Logger.error("Failed to add contact of child domain " + domain, sqle);
			return false;
		}
	}
}
