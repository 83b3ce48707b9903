package uk.ac.ic.doc.automed.p2p.son.dht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.Properties;

import org.junit.Test;

import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.apps.MainApp;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.p2p.son.index.Indexer;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.util.graph.impl.HDMGraph;

/**
 * A BibTeX data peer publishes its keyword map with k-ranges into the DHT (workflow bits 4, 16,
 * 256 and 8192); a keyword lookup with a k-range keeps, through QueryFilter, the neighbourhoods
 * whose object values fall in the range.
 */
public class QueryFilterTest {

	private static RuntimeParameters lookup(String keyword) {
		RuntimeParameters params = new RuntimeParameters();
		params.setParameter("qproc.current.keyword", keyword);
		params.setParameter("qproc.option.filterObjects", Boolean.TRUE);
		return params;
	}

	@Test
	public void keywordRangeLookupReturnsTheMatchingNeighbourhoods() throws Exception {
		AppToolKit.setConfigFile("p2pcfg-test.xml");
		// Started without a context; the peer's context is set once the peer exists.
		AutoMedDHTImpl dht = AutoMedDHTRingTest.startNode(null, null);
		// the domain "nodsp" of p2pcfg-test.xml has no directory peer: the peer stays stand-alone
		Peer peer = Peer.newPeer("nodsp_qf", new PeerStateHandler(), null, null, true, new Properties());
		try {
			AppContext cxt = AppContext.getInstance(peer);
			Indexer indexer = Indexer.getInstance(cxt);
			dht.setAppContext(cxt);
			// Workflow 8468 = 4 + 16 + 256 + 8192.
			new MainApp().getWorkflowInstance(peer, new String[] { "-aT", "bibtex", "-aW", "8468", "-aPS", "qfpubs",
					"-aDS", "src/test/resources/p2p/bibpeer.bib" }, false).execute();

			// 'E Green' is among the article authors of bibpeer.bib, so the k-range keeps the
			// author neighbourhood.
			Collection found = indexer.retrieve("article_author", new KRange("['E Green']", "containsAll"),
					lookup("article_author"), true, 0);
			// the neighbourhoods of one schema come back merged into one graph
			assertNotNull(found);
			assertEquals(1, found.size());
			HDMGraph g = (HDMGraph) found.iterator().next();
			assertEquals("qfpubs", g.getSchemaName());
			assertEquals("nodsp_qf", g.getPeer());
			assertTrue(g.getNodes().toString(), g.getNodes().toString().contains("<<article_author>>"));
			// With no matching value the result is null, not an empty collection.
			assertNull(indexer.retrieve("article_author", new KRange("['H White']", "containsAll"),
					lookup("article_author"), true, 0));
			// the years' range (2004 to 2009) is published as a numeric k-range
			assertNotNull(indexer.retrieve("inproceedings_year", new KRange("[{2008,'>='},{2010,'<='}]", "in"),
					lookup("inproceedings_year"), true, 0));
			// 2010 to 2020 lies outside the published 2004 to 2009, so nothing is kept.
			assertNull(indexer.retrieve("inproceedings_year", new KRange("[{2010,'>='},{2020,'<='}]", "in"),
					lookup("inproceedings_year"), true, 0));
		} finally {
			// The peer is shut down before the DHT node it publishes through.
			peer.shutdown();
			dht.stop();
		}
	}
}
