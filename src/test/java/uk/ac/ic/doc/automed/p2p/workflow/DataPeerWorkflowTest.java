package uk.ac.ic.doc.automed.p2p.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.DirectoryServicePeer;
import uk.ac.ic.doc.automed.p2p.P2PNetworkFactory;
import uk.ac.ic.doc.automed.p2p.apps.MainApp;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Each data peer workflow wraps its source, turns the schema into HDM under the public name and
 * publishes the schema and its keywords to the directory service peer of p2pcfg-test.xml.
 */
public class DataPeerWorkflowTest {

	private static DirectoryServicePeer dsp;

	@BeforeClass
	public static void startDirectory() throws Exception {
		AppToolKit.setConfigFile("p2pcfg-test.xml");
		dsp = (DirectoryServicePeer) P2PNetworkFactory.startDSP("127.0.0.1");
	}

	/**
	 * Runs the workflow with bits 1 (peer), 4 (wrap), 16 (HDM), 32, 64 (publish) and 8192 (public
	 * name); the HDM schema has the node, the directory the keyword (its stem) for the schema.
	 */
	private static void publish(String type, String peer, String source, String node, String keyword) throws Exception {
		// The public schema name, e.g. "wfxml" gives "wfxmlpubs".
		String ps = peer + "pubs";
		// Workflow 8309 = 1 + 4 + 16 + 32 + 64 + 8192; with a null peer, the workflow makes its
		// own, shut down below.
		P2PWorkflow wf = new MainApp().getWorkflowInstance(null, new String[] { "-aT", type, "-aW", "8309", "-aH", peer,
				"-aF", "p2pcfg-test.xml", "-aPS", ps, "-aDS", source }, false);
		wf.execute();
		try {
			Schema hdm = Schema.getKnownSchema(ps);
			assertTrue(hdm.getSchemaObject("<<" + node + ">>").getConstruct().getName().equals("node"));
			assertEquals(1, dsp.getDirectory().getPeerSchemaAssociations(peer, ps).size());
			Map keywords = dsp.getDirectory().getKeywords(ps);
			// The keywords are listed per schema name; for XML the node "publications" is
			// published as its stem "publication".
			assertTrue(keywords.toString(), ((List) keywords.get(ps)).contains(keyword));
		} finally {
			// Shut down in finally, so a failed assertion leaves no peer running for the next
			// test.
			wf.getPeer().shutdown();
		}
	}

	@Test
	public void xmlPeerPublishesItsSchemaAndKeywords() throws Exception {
		publish(MainApp.TYPE_XML, "wfxml", "src/test/resources/p2p/xmlpeer.xsd", "publications", "publication");
	}

	@Test
	public void bibtexPeerPublishesItsSchemaAndKeywords() throws Exception {
		publish(MainApp.TYPE_BIBTEX, "wfbib", "src/test/resources/p2p/bibpeer.bib", "article_author", "article_author");
	}

	@Test
	public void sqlPeerPublishesItsSchemaAndKeywords() throws Exception {
		publish(MainApp.TYPE_SQL, "wfsql", "sqlpeerdb", "publication_title", "publication_title");
	}
}
