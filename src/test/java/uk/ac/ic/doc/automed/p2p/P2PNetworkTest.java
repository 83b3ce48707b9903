/*
 * Starts one directory service peer for the whole class and starts peers beside it in the same
 * JVM. The tests check joining, keep-alive, leaving, unreachable and stand-alone peers, schema and
 * keyword publication, and a distributed query. For the query, a second JVM holding the data is
 * started through startJvm, which waits for it to print "ready"; closing that process's standard
 * input makes it shut down its peer and exit. Peers are shut down in finally blocks, so a failed
 * assertion does not leave them running for the next test.
 */
package uk.ac.ic.doc.automed.p2p;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.directory.P2PDirectoryRepository;
import uk.ac.ic.doc.automed.p2p.protocol.SICP;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerProcessDescription;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.wrappers.SQLWrapperTest;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.SQLModelDef;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.PostgresWrapperFactory;

/**
 * A directory service peer and peers on 127.0.0.1, in this JVM, with the
 * settings of p2pcfg-test.xml.
 */
public class P2PNetworkTest {

	/**
	 * Started once in startDirectory and shared by every test, which reads peer status and
	 * descriptions through it.
	 */
	private static DirectoryServicePeer dsp;

	private static P2PDirectoryRepository rep;

	@BeforeClass
	public static void startDirectory() throws Exception {
		// The config file has to be chosen before the directory service peer is started.
		AppToolKit.setConfigFile("p2pcfg-test.xml");
		dsp = (DirectoryServicePeer) P2PNetworkFactory.startDSP("127.0.0.1");
		rep = dsp.getDirectory().getDirectoryRepository();
	}

	private static Peer newPeer(String name) throws Exception {
		Properties props = new Properties();
		props.setProperty("p2p.description", "test peer " + name);
		// The p2p.description property becomes the peer's textual description in the directory,
		// which the first test checks.
		return Peer.newPeer(name, new PeerStateHandler(), null, null, true, props);
	}

	@Test
	public void peersSayHelloStayAliveAndLeave() throws Exception {
		Peer a = newPeer("peerA"), b = newPeer("peerB");
		try {
			assertTrue(a.isJoinedNetwork() && b.isJoinedNetwork());
			assertEquals(PeerStateHandler.STATE_JOINED_LOCAL, a.getStateHandler().getPeerState());
			assertEquals("test peer peerA", dsp.getDirectory().getPeerTextualDescription("peerA", null));
			// peers that keep alive stay active past keepAliveTime
			Thread.sleep(2500);
			List active = Arrays.asList(rep.getPeers(Constants.PEER_STATUS_ACTIVE));
			assertTrue(active.toString(), active.containsAll(Arrays.asList(new String[] {"peerA", "peerB"})));
			b.shutdown();
			// Shutdown puts the state handler back to STATE_INIT at once, but the directory drops
			// the peer only later, hence the wait.
			assertEquals(PeerStateHandler.STATE_INIT, b.getStateHandler().getPeerState());
			assertTrue("peerB flushed", DirectoryTest.waitForStatus(rep, "peerB", null));
			assertTrue(Arrays.asList(rep.getPeers(Constants.PEER_STATUS_ACTIVE)).contains("peerA"));
		} finally {
			a.shutdown();
			b.shutdown();
		}
	}

	@Test
	public void peerThatIsNotRunningCannotBeReached() throws Exception {
		Peer a = newPeer("peerC");
		try {
			// "nobody" is not running, so the ask request cannot be delivered.
			a.getMessagingHelper().doSimpleAnonymousRequest(a, Util.getAskRequest("peerC", "nobody", "desc",
					new HashMap()), new PeerProcessDescription("127.0.0.1", "nobody"));
			fail("reached a peer that does not run");
		} catch (CommunicationException ce) {
			assertEquals("Could not reach peer nobody at 127.0.0.1", ce.getMessage());
		} finally {
			a.shutdown();
		}
	}

	@Test
	public void peerWithoutDirectoryServicePeerStaysStandAlone() throws Exception {
		// the domain "nodsp" names a port where no directory service peer listens
		Peer a = newPeer("nodsp_peerF");
		try {
			assertTrue(a.isRunning());
			assertFalse(a.isJoinedNetwork());
			assertEquals(PeerStateHandler.STATE_STAND_ALONE, a.getStateHandler().getPeerState());
		} finally {
			a.shutdown();
		}
	}

	@Test
	public void publishedSchemaAndKeywordsAreFoundByAnotherPeer() throws Exception {
		String name = "p2ptest_pub";
		// The schema is created only if missing, so reruns reuse the one left by an earlier run.
		if (!Schema.exists(name))
			Schema.createSchema(name);
		Peer a = newPeer("peerD");
		Peer b = newPeer("peerE");
		try {
			SICP sicp = SICP.getInstance(a);
			sicp.publishSchema(name, "public_" + name, null);
			Map keywords = new HashMap();
			// The map key is the keyword and the list holds its related terms.
			keywords.put("publication", Arrays.asList(new String[] {"paper", "article"}));
			sicp.advertiseKeywords("public_" + name, keywords);

			// The lookups below run as peerE, which published nothing itself.
			sicp = SICP.getInstance(b);
			Collection peers = sicp.askPeersImplementingSchema("public_" + name, null);
			assertEquals(1, peers.size());
			PeerDescription pd = (PeerDescription) peers.iterator().next();
			assertEquals("peerD", pd.getName());
			assertEquals(a.getServerPort() + "", pd.getPort());
			Map found = sicp.askDomainKeywords("public_" + name);
			List terms = (List) found.get("public_" + name);
			// The terms found include the keyword itself as well as its related terms.
			assertTrue(terms.toString(), terms.containsAll(Arrays.asList(new String[] {"publication", "paper", "article"})));
		} finally {
			a.shutdown();
			b.shutdown();
		}
	}

	@Test
	public void keywordAnotherSchemaHasIsAdvertisedForASecondSchema() throws Exception {
		Peer a = newPeer("peerG");
		try {
			Map keywords = new HashMap();
			keywords.put("journal", Arrays.asList(new String[] {"journal"}));
			SICP.getInstance(a).advertiseKeywords("kw_first", keywords);
			// no new related term: the directory still records the keyword of the second schema
			SICP.getInstance(a).advertiseKeywords("kw_second", keywords);
			// The keyword and its single related term are both listed, hence journal twice.
			assertEquals("[journal, journal]", SICP.getInstance(a).askDomainKeywords("kw_second").get("kw_second").toString());
		} finally {
			a.shutdown();
		}
	}

	static final String PAPERS = "jdbc:postgresql://127.0.0.1:5432/p2pqtest";

	/**
	 * A peer in a JVM of its own (QEP serves the first peer of a JVM): wraps the
	 * PostgreSQL database p2pqtest as schema p2pnet_q, publishes it, says
	 * "ready" and runs until its input closes.
	 */
	public static class QueryHolder {
		public static void main(String[] args) throws Exception {
			AppToolKit.setConfigFile("p2pcfg-test.xml");
			Peer p = newPeer("holderQ");
			// A schema left by an earlier run is retracted, so the wrapper builds it afresh from
			// the current table.
			if (Schema.exists("p2pnet_q"))
				Schema.retract("p2pnet_q");
			AutoMedWrapperFactory f = new PostgresWrapperFactory();
			f.getModelDefinition().setFeatures(SQLModelDef.PRIMARY_KEY | SQLModelDef.FOREIGN_KEY);
			// Wraps the database using the factory's model definition with both key features set,
			// creating the schema p2pnet_q.
			AutoMedWrapper.selectNewAutoMedWrapper("postgres", "", null, "org.postgresql.Driver", PAPERS, "p2pnet_q", f)
					.newAutoMedSchema("p2pnet_q");
			p.getSICP().publishSchema("p2pnet_q", null, null);
			// startJvm reads standard output up to this line before the test goes on.
			System.out.println("ready");
			// Blocks until the parent closes this process's standard input.
			System.in.read();
			p.shutdown();
			System.exit(0);
		}
	}

	/** Runs the main class with the arguments in a JVM of its own and returns once it has printed "ready". */
	public static Process startJvm(Class main, String... args) throws Exception {
		// Uses this JVM's own java binary and class path, so the child sees the same classes and
		// test config.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dcom.mchange.v2.log.MLog=jdk14", "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so reading one stream drains both and the
		// child cannot block on an unread error pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		// Skips every line before "ready". If the child exits first, the line is null and the
		// assertion below fails.
		while ((line = out.readLine()) != null && !line.equals("ready"))
			;
		assertEquals("ready", line);
		return p;
	}

	@Test
	public void queryThroughQEPComesBackFromThePeerThatHoldsTheSchema() throws Exception {
		Connection c = SQLWrapperTest.postgres("p2pqtest");
		// The paper table is rebuilt on each run; only rows 2 and 3 have a year after 2005.
		c.createStatement().executeUpdate("DROP TABLE IF EXISTS paper");
		c.createStatement().executeUpdate("CREATE TABLE paper (id INTEGER PRIMARY KEY, title VARCHAR(40), year INTEGER)");
		c.createStatement().executeUpdate("INSERT INTO paper VALUES (1,'Peer data management',2004),"
				+ "(2,'Schema mappings',2007),(3,'Query rewriting',2009)");
		c.close();
		Process holder = startJvm(QueryHolder.class);
		Peer b = null;
		try {
			b = newPeer("peerQ");
			// Returns the titles of papers whose year is above 2005, joining the title and year
			// extents on the key k.
			Map result = b.getQEP().executeQuery("[t | {k,t} <- <<paper,title>>; {k,y} <- <<paper,year>>; y > 2005]",
					"p2pnet_q", new QueryProcessorConfiguration());
			// Results come back keyed by the name of the peer that answered.
			assertEquals("['Schema mappings','Query rewriting']", String.valueOf(result.get("holderQ")));
		} finally {
			// Closing its input ends the holder's System.in.read, and waitFor makes sure it has
			// exited before the test ends.
			holder.getOutputStream().close();
			holder.waitFor();
			if (b != null)
				b.shutdown();
		}
	}
}
