/*
 * Tests the P2P directory repository: its main method sets up the tables in the local PostgreSQL
 * database, and a registered peer is first marked inactive and later removed. waitForStatus polls
 * the repository for a peer's status and is also used by P2PNetworkTest.
 */
package uk.ac.ic.doc.automed.p2p;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import uk.ac.ic.doc.automed.p2p.directory.P2PDirectory;
import uk.ac.ic.doc.automed.p2p.directory.P2PDirectoryRepository;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;

/**
 * The directory repository and the ageing of the peers registered in it.
 */
public class DirectoryTest {

	/** Waits up to ten seconds for the status (null: no row) of a peer. */
	static boolean waitForStatus(P2PDirectoryRepository rep, String peer, String status) throws Exception {
		// 100 tries with a 100 ms sleep between them give the ten-second limit.
		for (int i = 0; i < 100; i++) {
			// For a null status the active list is fetched only to check that the peer has left
			// it.
			String[] peers = rep.getPeers(status == null ? Constants.PEER_STATUS_ACTIVE : status);
			boolean listed = peers != null && Arrays.asList(peers).contains(peer);
			// Null status: the peer must be gone from the active list and have no description row.
			// Otherwise it only has to be listed under the status.
			if (status == null ? !listed && rep.getPeerDescription(peer, null).isEmpty() : listed)
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void repositoryMainCreatesTheDirectoryTables() throws Exception {
		P2PDirectoryRepository.main(new String[0]);
		Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/p2pdirectory", "postgres", "");
		try {
			for (String table : new String[] {"peer_info", "public_schema_info", "peer_schema", "pathway", "data_source",
					"child_domain", "dictionary"}) {
				ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table);
				rs.next();
				// The table name is the assertion message, so a failure says which table was not
				// empty.
				assertEquals(table, 0, rs.getInt(1));
			}
		} finally {
			c.close();
		}
	}

	@Test
	public void registeredPeerTurnsInactiveThenIsFlushed() throws Exception {
		// The test config has to be chosen before the directory instance is created.
		AppToolKit.setConfigFile("p2pcfg-test.xml");
		P2PDirectory dir = P2PDirectory.getDirectoryInstance("dsp", null);
		dir.initialiseRepository();
		PeerDescription pd = new PeerDescription("ageing", "test.net.test.domain");
		pd.setURL("127.0.0.1");
		pd.setPort("4000");
		assertTrue(dir.registerPeer(pd));
		P2PDirectoryRepository rep = dir.getDirectoryRepository();
		List names = Arrays.asList(rep.getPeers(Constants.PEER_STATUS_ACTIVE));
		assertTrue(names.contains("ageing"));
		// Inactive is waited for first, because the flush check alone would also pass for a peer
		// that was never registered.
		assertTrue("inactive", waitForStatus(rep, "ageing", Constants.PEER_STATUS_INACTIVE));
		assertTrue("flushed", waitForStatus(rep, "ageing", null));
	}
}
