/*
 * Starts three DHT nodes in one ring and gives each the link rows of the graph nodes whose key it
 * is root for. It then runs 25 rounds of DistributedPageRank on all three at once. The merged
 * ranks must match PageRank computed locally by plain iteration over the same graph. Keeping the
 * nodes in a field lets the @After method stop every node even when the test fails.
 */
package uk.ac.ic.doc.automed.p2p.rank.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import ow.id.ID;

import uk.ac.ic.doc.automed.p2p.rank.pagerank.GraphReader;
import uk.ac.ic.doc.automed.p2p.rank.pagerank.LinkTuple;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTImpl;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTRingTest;

/**
 * PageRank over three DHT peers of the graph a->b, a->c, b->c, c->a: each peer holds the links
 * of the nodes it is the root of, and the rounds reach the ranks of the whole graph.
 */
public class DistributedPageRankTest {

	/**
	 * Each row is a source node followed by the nodes it links to.
	 */
	private static final String[][] LINKS = { {"a", "b", "c"}, {"b", "c"}, {"c", "a"} };

	private AutoMedDHTImpl[] peers = new AutoMedDHTImpl[3];

	@After
	public void stop() {
		for (AutoMedDHTImpl p : peers)
			if (p != null)
				p.stop();
	}

	private static class ListReader implements GraphReader {
		private final List tuples;
		private int next = 0;

		ListReader(List tuples) {
			this.tuples = tuples;
		}

		public boolean hasNext() {
			return next < tuples.size();
		}

		public LinkTuple readNext() {
			return (LinkTuple) tuples.get(next++);
		}
	}

	@Test
	public void roundsOverThreePeersGiveTheRanksOfTheGraph() throws Exception {
		for (int i = 0; i < peers.length; i++) {
			// Node 0 starts the ring and the others join through it.
			peers[i] = AutoMedDHTRingTest.startNode(i == 0 ? null : peers[0], null);
		}
		final DistributedPageRank[] ranks = new DistributedPageRank[3];
		for (int i = 0; i < peers.length; i++) {
			List mine = new ArrayList();
			for (String[] l : LINKS) {
				ID key = ID.getSHA1BasedID(l[0].getBytes("UTF-8"));
				// A row is kept only if this peer is the first root candidate for the SHA-1 ID of
				// its source name, so each row goes to exactly one peer. The LinkTuple gets the
				// source, its out-degree (row length minus one) and the targets.
				if (peers[i].getRoutingService().getRoutingAlgorithm().rootCandidates(key, 1)[0]
						.equals(peers[i].getSelfIDAddressPair()))
					mine.add(new LinkTuple(l[0], l.length - 1, Arrays.asList(l).subList(1, l.length)));
			}
			ranks[i] = new DistributedPageRank(peers[i], new ListReader(mine), 3);
		}
		for (int round = 0; round < 25; round++) {
			Thread[] ts = new Thread[3];
			final boolean[] complete = new boolean[3];
			for (int i = 0; i < 3; i++) {
				final int p = i;
				// All three peers run the round at the same time, each in its own thread.
				ts[i] = new Thread(() -> {
					try {
						complete[p] = ranks[p].round(5000);
					} catch (Exception e) {
						// The exception is rethrown unchecked; that peer's complete flag stays
						// false, so the assertion below fails.
						throw new IllegalStateException(e);
					}
				});
				ts[i].start();
			}
			for (Thread t : ts)
				t.join();
			assertTrue("round " + round, complete[0] && complete[1] && complete[2]);
		}
		Map all = new HashMap();
		for (DistributedPageRank r : ranks)
			all.putAll(r.getRanks());

		// the same equations solved by iteration on one machine
		double ra = 1.0 / 3, rb = 1.0 / 3, rc = 1.0 / 3;
		for (int i = 0; i < 200; i++) {
			// Damping is 0.85 with (1 - 0.85) / 3 = 0.05. a gets all of c's rank, b gets half of
			// a's, and c gets the other half of a's plus all of b's.
			double na = 0.05 + 0.85 * rc, nb = 0.05 + 0.85 * ra / 2, nc = 0.05 + 0.85 * (ra / 2 + rb);
			ra = na;
			rb = nb;
			rc = nc;
		}
		assertEquals(ra, ((Double) all.get("a")).doubleValue(), 1e-3);
		assertEquals(rb, ((Double) all.get("b")).doubleValue(), 1e-3);
		assertEquals(rc, ((Double) all.get("c")).doubleValue(), 1e-3);
	}
}
