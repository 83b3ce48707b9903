package uk.ac.ic.doc.automed.wrappers;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ow.dht.DHT;
import ow.dht.ValueInfo;
import ow.id.ID;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.son.SMRController;
import uk.ac.ic.doc.automed.p2p.son.SMRException;
import uk.ac.ic.doc.automed.p2p.son.index.Indexer;
import uk.ac.ic.doc.automed.p2p.util.XmlHandler;

/**
 * Wrapper of the schema-metadata repository (SMR) of the peer running in this JVM, reached by a
 * url such as "smr://chord": the schema metadata the peer's indexer keeps on the DHT under
 * keywords. Its schema (model "smr") has a root named after the url's host, the keywords this
 * node holds metadata for as item1 objects and the schemas that metadata describes as item2
 * objects. The extent of &lt;&lt;root,keyword&gt;&gt; is the metadata stored under the keyword.
 */
public class SMRWrapper extends AutoMedWrapper {

	public static final String driverString = "uk.ac.ic.doc.automed.wrappers.SMRWrapper";

	public static final String protocolName = "smr";

	private SMRController smr;
	private DHT dht;

	protected SMRWrapper() {
	}

	public SMRWrapper(AccessMethod am, String password) throws DataSourceException {
		super(am, password);
	}

	/**
	 * Takes the SMR and the DHT of the running peer.
	 */
	protected void connect() throws DataSourceException {
		// Only a Peer offers the SMR and DHT protocols, so the running peer is cast to one.
		Peer p = (Peer) AutoMedPeer.getAutoMedPeer();
		// A missing SMR fails here with a clear message rather than on first use.
		if (p == null || p.getSMRProtocol() == null)
			throw new DataSourceException("No peer with a schema-metadata repository is running");
		smr = p.getSMRProtocol();
		dht = p.getDHTProtocol();
	}

	protected AutoMedWrapperFactory getDefaultWrapperFactory() {
		return new SMRWrapperFactory();
	}

	public String getProtocolName() {
		return protocolName;
	}

	/**
	 * The name of the SMR: the host of the url ("chord" for smr://chord).
	 */
	public String getRootName() {
		String host = URI.create(url).getHost();
		return host != null ? host : "smr";
	}

	/**
	 * The keywords (or, with schemas set, the schema names) of the metadata this node holds.
	 */
	Set getLocalNames(boolean schemas) {
		// Sorted and deduplicated across all local keys.
		Set names = new TreeSet();
		for (Iterator kit = dht.getLocalKeys().iterator(); kit.hasNext();) {
			Set values = dht.getValueLocally((ID) kit.next());
			// A key with no local values (null) contributes nothing.
			for (Iterator vit = values == null ? null : values.iterator(); vit != null && vit.hasNext();) {
				Serializable v = ((ValueInfo) vit.next()).getValue();
				// Only string values that look like XML are parsed; other values are skipped.
				if (!(v instanceof String) || !((String) v).trim().startsWith("<"))
					continue;
				try {
					Document doc = XmlHandler.parseString((String) v);
					// With schemas, the name attributes of the schema elements are read; otherwise
					// the k2node attributes of the object elements are read.
					NodeList l = doc.getElementsByTagName(schemas ? Indexer.ELEMENT_SCHEMA : Indexer.ELEMENT_OBJECT);
					for (int i = 0; i < l.getLength(); i++) {
						String a = ((Element) l.item(i)).getAttribute(schemas ? Indexer.ATTRIB_NAME : Indexer.ATTRIB_K2NODE);
						// DOM gives "" for an absent attribute, and such elements are skipped.
						if (a.length() > 0)
							names.add(a);
					}
				} catch (Exception ex) {
					// not metadata of the indexer
				}
			}
		}
		return names;
	}

	/**
	 * Answers &lt;&lt;root,keyword&gt;&gt;: the metadata the SMR holds under the keyword, as a list of
	 * strings.
	 */
	protected ASG executeIQL(ASG q) throws DataSourceException, NotFoundException {
		// Relies on the query's printed form being the scheme itself.
		String scheme = q.toString().trim();
		if (!scheme.startsWith("<<") || !scheme.endsWith(">>"))
			throw new DataSourceException("The SMR answers only schemes <<root,keyword>>: " + q);
		// "<<chord,author>>" gives key "author". Only the last component is used, so the root name
		// is not checked.
		String[] parts = scheme.substring(2, scheme.length() - 2).split(",");
		String key = parts[parts.length - 1].trim();
		try {
			Collection values = smr.get(key, null);
			List items = new ArrayList();
			for (Iterator it = values.iterator(); it.hasNext();)
				items.add(new Cell("'" + it.next() + "'"));
			return ASG.toASGList(items);
		} catch (SMRException ex) {
			throw new DataSourceException("Failed to read " + key + " from the SMR", ex);
		}
	}
}
