package uk.ac.ic.doc.automed.p2p.son.dht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.Serializable;
import java.net.ServerSocket;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import ow.dht.DHTConfiguration;
import ow.dht.DHTFactory;
import ow.dht.ValueInfo;
import ow.id.ID;

import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.son.dht.messaging.Tag;
import uk.ac.ic.doc.automed.p2p.son.index.Indexer;

/**
 * Three DHT nodes on this machine: a value put through one node is kept by the root of its key
 * and read back through the others.
 */
public class AutoMedDHTRingTest {

	private static final String META = "<root><schema name=\"pubs\" model=\"hdm\" peer=\"p1\"/><nodes>"
		+ "<object name=\"&lt;&lt;author&gt;&gt;\" dtype=\"string\" k2node=\"author\"/></nodes></root>";

	/**
	 * Only three slots are filled; holders and stop skip the null ones.
	 */
	private AutoMedDHTImpl[] nodes = new AutoMedDHTImpl[4];

	/**
	 * A DHT node on a free port of this machine. With a context, the node answers through it and
	 * its indexer; with a contact node, it joins that node's ring.
	 */
	public static AutoMedDHTImpl startNode(AutoMedDHTImpl contact, AppContext cxt) throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed at once so the DHT can
		// bind that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		DHTConfiguration c = DHTFactory.getDefaultConfiguration();
		c.setImplementationName(AutoMedDHTImpl.getName());
		c.setSelfAddress("localhost");
		c.setSelfPort(port);
		AutoMedDHTImpl d = (AutoMedDHTImpl) DHTFactory.getDHT((short) 1, (short) 0, c, null);
		if (cxt != null) {
			// The context's indexer is made before the node is given the context, so it exists by
			// the time the node answers through it.
			Indexer.getInstance(cxt);
			d.setAppContext(cxt);
		}
		// Every node joins through the contact's port on this machine, so nodes 1 and 2 both enter
		// the ring by node 0.
		if (contact != null)
			d.joinOverlay("localhost:" + contact.getSelfIDAddressPair().getAddress().getPort());
		return d;
	}

	private int holders(ID key) {
		int n = 0;
		for (AutoMedDHTImpl d : nodes)
			if (d != null && d.getValueLocally(key) != null)
				n++;
		return n;
	}

	@After
	public void stop() {
		for (AutoMedDHTImpl d : nodes)
			if (d != null)
				d.stop();
	}

	@Test
	public void threeNodesPutGetAndRoute() throws Exception {
		nodes[0] = startNode(null, AppContext.getInstance());
		nodes[1] = startNode(nodes[0], AppContext.getInstance());
		nodes[2] = startNode(nodes[0], AppContext.getInstance());
		// SHA-1 of the UTF-8 bytes of "author": the same key IndexerTest reads the indexed
		// metadata under.
		ID key = ID.getSHA1BasedID("author".getBytes("UTF-8"));

		nodes[0].put(key, META, 60000L);

		Set got = nodes[2].get(key, null);
		assertNotNull(got);
		assertEquals(1, got.size());
		assertEquals(META, ((ValueInfo) got.iterator().next()).getValue());
		Serializable[] routed = nodes[1].route(key, true, Tag.AUTOMED_QUERY, Tag.AUTOMED_QUERY_RESULT, null);
		// The root of the key answers the routed query with the values it holds, so the first
		// reply equals what get returned.
		assertEquals(got, routed[0]);
		// Exactly one of the three nodes keeps the value locally, whichever node put it.
		assertEquals(1, holders(key));
	}
}
