/*
 * Starts a DHT node and a peer, indexes a small author and publication schema, then wraps the
 * peer's schema-metadata repository as the schema smrschema and checks its objects and one extent.
 * Both schemas are retracted after the checks, and the peer and node are stopped in finally.
 */
package uk.ac.ic.doc.automed.p2p.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.TreeSet;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTImpl;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTRingTest;
import uk.ac.ic.doc.automed.p2p.son.index.Indexer;
import uk.ac.ic.doc.automed.p2p.son.index.IndexerTest;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

/**
 * The peer's schema-metadata repository wrapped as a schema after a schema was indexed: its
 * keywords and the schema show up as objects, and a keyword's extent is its metadata.
 */
public class SMRToolTest {

	@Test
	public void wrappedRepositoryShowsTheIndexedKeywords() throws Exception {
		AppToolKit.setConfigFile("p2pcfg-test.xml");
		AutoMedDHTImpl dht = AutoMedDHTRingTest.startNode(null, null);
		Peer peer = null;
		try {
			// The peer name carries the nodsp prefix used by the other tests' peers that have no
			// directory service peer to join.
			peer = Peer.newPeer("nodsp_smr", new PeerStateHandler(), null, null, true, new Properties());
			AppContext cxt = AppContext.getInstance(peer);
			Indexer indexer = Indexer.getInstance(cxt);
			// Gives the DHT node the peer's context before anything is indexed.
			dht.setAppContext(cxt);
			String name = "smrtest_pubs";
			Schema s = IndexerTest.indexAuthorPublication(indexer, name);

			Schema smr = SMRTool.wrapSMRSchema("smrschema");
			// The TreeSet sorts the "scheme construct" strings, so the list compares in a fixed
			// order.
			TreeSet objs = new TreeSet();
			SchemaObject[] so = smr.getSchemaObjects();
			for (int i = 0; i < so.length; i++)
				objs.add(so[i].getSchemeNamesString() + " " + so[i].getConstruct().getName());
			assertEquals("[<<chord,author>> item1, <<chord,publication>> item1, <<chord,smrtest_pubs>> item2, <<chord>> root]",
				objs.toString());
			ASG extent = AutoMedWrapper.getWrapper(smr).executeSourceIQL(new ASG("<<chord,author>>"), null, 0);
			assertTrue(extent.toString(), extent.toString().contains("k2node"));
			// queryExtent gives null for an object of the indexed schema when its first argument
			// is null.
			assertNull(SMRTool.queryExtent(null, new Object[] {s.getSchemaObject("<<author>>")}));
			Schema.retract(name);
			Schema.retract("smrschema");
		} finally {
			if (peer != null)
				peer.shutdown();
			dht.stop();
		}
	}
}
