package uk.ac.ic.doc.automed.p2p.son.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

import ow.dht.ValueInfo;
import ow.id.ID;

import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTImpl;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTRingTest;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.util.graph.impl.HDMGraph;

/**
 * A stored HDM schema indexed by a peer over two DHT nodes: its neighbourhood comes back by
 * keyword as a graph, and the other node reads the same metadata.
 */
public class IndexerTest {

	/** Stores the hdm schema of that name, nodes author and publication joined by an edge, and indexes it. */
	public static Schema indexAuthorPublication(Indexer indexer, String name) throws Exception {
		// A schema of that name left by an earlier run is removed, so createSchema starts from an
		// empty name.
		if (Schema.exists(name))
			Schema.retract(name);
		Schema s = Schema.createSchema(name);
		Model hdm = Model.getModel("hdm");
		Construct node = hdm.getConstruct("node");
		SchemaObject author = s.createSchemaObject(node, new Object[] {"author"});
		SchemaObject pub = s.createSchemaObject(node, new Object[] {"publication"});
		// The edge takes the label "_" and then its two nodes; it reads back as
		// <<_,author,publication>>.
		s.createSchemaObject(hdm.getConstruct("edge"), new Object[] {"_", author, pub});
		indexer.indexSchema(s, name, null, 0);
		return s;
	}

	@Test
	public void storedSchemaIsIndexedAndFoundByKeyword() throws Exception {
		AppToolKit.setConfigFile("p2pcfg-test.xml");
		AutoMedDHTImpl[] nodes = new AutoMedDHTImpl[2];
		Peer peer = null;
		try {
			for (int i = 0; i < nodes.length; i++) {
				// Node 0 starts the ring and node 1 joins it; neither gets the context until the
				// peer exists.
				nodes[i] = AutoMedDHTRingTest.startNode(i == 0 ? null : nodes[0], null);
			}
			// the domain "nodsp" of p2pcfg-test.xml has no directory peer: the peer stays stand-alone
			peer = Peer.newPeer("nodsp_indexer", new PeerStateHandler(), null, null, true, new Properties());
			AppContext cxt = AppContext.getInstance(peer);
			Indexer indexer = Indexer.getInstance(cxt);
			for (AutoMedDHTImpl d : nodes)
				d.setAppContext(cxt);

			String name = "ixtest_pubs";
			indexAuthorPublication(indexer, name);

			Collection graphs = indexer.retrieveByKey("author", false);
			assertNotNull(graphs);
			assertEquals(1, graphs.size());
			HDMGraph g = (HDMGraph) graphs.iterator().next();
			assertEquals(name, g.getSchemaName());
			assertEquals("nodsp_indexer", g.getPeer());
			// The neighbourhood of author holds author itself and publication, the node joined by
			// the edge.
			assertEquals(2, g.getNodes().size());
			assertEquals("[<<_,author,publication>>]", g.getEdges().toString());

			// Read through node 0 under the SHA-1 of "author", the same metadata shows
			// k2node="author".
			Set other = nodes[0].get(ID.getSHA1BasedID("author".getBytes("UTF-8")), null);
			assertNotNull(other);
			assertTrue(((String) ((ValueInfo) other.iterator().next()).getValue()).contains("k2node=\"author\""));
			// Retracted only when every assertion passes; a leftover is removed by
			// indexAuthorPublication on the next run.
			Schema.retract(name);
		} finally {
			// Null when startup fails before the peer is made.
			if (peer != null)
				peer.shutdown();
			for (AutoMedDHTImpl d : nodes)
				if (d != null)
					d.stop();
		}
	}
}
