/*
 * Starts two DHT nodes that share one peer's application context, with the second joining the ring
 * of the first. It then routes a look-up-with-filter message from the first node to the second
 * node's ID and expects a QueryPlannerResult as the first reply element. The query graph is a
 * two-node tree, parent inproceeding over child inproceedings_title. The after-method clears the
 * planner factory before it stops each started node.
 */
package uk.ac.ic.doc.automed.p2p.son.dht;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerFactory;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerMain;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult;
import uk.ac.ic.doc.automed.p2p.son.dht.messaging.Tag;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

/**
 * A look-up with filter (k-range on the child keyword only) is answered by the peer of the child
 * keyword, which holds no planner of the query yet.
 */
public class LookUpWithFilterTest {

	/**
	 * The after-method skips null slots, so a test that fails before both nodes start still stops
	 * the ones that did.
	 */
	private AutoMedDHTImpl[] nodes = new AutoMedDHTImpl[2];

	@After
	public void stop() {
		QPlannerFactory.clear();
		for (AutoMedDHTImpl d : nodes)
			if (d != null)
				d.stop();
	}

	@Test
	public void thePeerOfTheChildKeywordAnswersWithAPlannerMadeForTheMessage() throws Exception {
		// Both nodes get this context, so startNode registers the same indexer for each node.
		AppContext cxt = AppContext.getInstance(Peer.newPeer("lupfilter", new PeerStateHandler(), null, null, false, null));
		nodes[0] = AutoMedDHTRingTest.startNode(null, cxt);
		nodes[1] = AutoMedDHTRingTest.startNode(nodes[0], cxt);
		GTree q = new GTree();
		Node n = new Node("inproceeding", "inproceeding"), nn = new Node("inproceedings_title", "inproceedings_title");
		q.addNode(n);
		q.addNode(nn);
		q.addEdge(new Edge(n, nn, null));
		RuntimeParameters p = new RuntimeParameters();
		// The message id and the peer name below carry the current time, so repeated runs use
		// distinct values.
		p.setParameter("qproc.query.mesg.id", "lupfilter:" + System.currentTimeMillis());
		p.setParameter("qproc.planner.class", QPlannerMain.class.getName());
		p.setParameter("qproc.query.peername", "lupfiltertest" + System.currentTimeMillis());
		p.setParameter("qproc.query.graph", q);
		// The current keyword is set twice: as a local parameter it is the child nn, and as a
		// remote parameter it is the parent n.
		p.setParameter("qproc.current.keyword", nn);
		p.setRemoteParameter("qproc.current.keyword", n);
		p.setRemoteParameter("qproc.smr.remote.objects", new ArrayList());

		// The target key is the second node's own ID, and the parameters built above go in the
		// last argument.
		Serializable[] reply = nodes[0].route(nodes[1].getSelfIDAddressPair().getID(), true,
				Tag.LUP_WFILTER, Tag.LUP_WFILTER_REPLY, null, p);
		assertNotNull(reply);
		assertTrue(reply[0] instanceof QueryPlannerResult);
	}
}
