package uk.ac.ic.doc.automed.p2p.son.dht;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

import ow.dht.DHTConfiguration;
import ow.dht.DHTFactory;

import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerFactory;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerMain;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult;
import uk.ac.ic.doc.automed.p2p.son.dht.messaging.Tag;
import uk.ac.ic.doc.automed.p2p.son.index.Indexer;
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

	private AutoMedDHTImpl[] nodes = new AutoMedDHTImpl[2];

	private AutoMedDHTImpl startNode(int i, String contact) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		DHTConfiguration c = DHTFactory.getDefaultConfiguration();
		c.setImplementationName(AutoMedDHTImpl.getName());
		c.setSelfAddress("localhost");
		c.setSelfPort(port);
		nodes[i] = (AutoMedDHTImpl) DHTFactory.getDHT((short) 1, (short) 0, c, null);
		AppContext cxt = AppContext.getInstance(Peer.newPeer("lupfilter", new PeerStateHandler(), null, null, false, null));
		Indexer.getInstance(cxt);
		nodes[i].setAppContext(cxt);
		if (contact != null)
			nodes[i].joinOverlay(contact);
		return nodes[i];
	}

	@After
	public void stop() {
		QPlannerFactory.clear();
		for (AutoMedDHTImpl d : nodes)
			if (d != null)
				d.stop();
	}

	@Test
	public void thePeerOfTheChildKeywordAnswersWithAPlannerMadeForTheMessage() throws Exception {
		AutoMedDHTImpl first = startNode(0, null);
		startNode(1, "localhost:" + first.getSelfIDAddressPair().getAddress().getPort());
		GTree q = new GTree();
		Node n = new Node("inproceeding", "inproceeding"), nn = new Node("inproceedings_title", "inproceedings_title");
		q.addNode(n);
		q.addNode(nn);
		q.addEdge(new Edge(n, nn, null));
		RuntimeParameters p = new RuntimeParameters();
		p.setParameter("qproc.query.mesg.id", "lupfilter:" + System.currentTimeMillis());
		p.setParameter("qproc.planner.class", QPlannerMain.class.getName());
		p.setParameter("qproc.query.peername", "lupfiltertest" + System.currentTimeMillis());
		p.setParameter("qproc.query.graph", q);
		p.setParameter("qproc.current.keyword", nn);
		p.setRemoteParameter("qproc.current.keyword", n);
		p.setRemoteParameter("qproc.smr.remote.objects", new ArrayList());

		Serializable[] reply = nodes[0].route(nodes[1].getSelfIDAddressPair().getID(), true,
				Tag.LUP_WFILTER, Tag.LUP_WFILTER_REPLY, null, p);
		assertNotNull(reply);
		assertTrue(reply[0] instanceof QueryPlannerResult);
	}
}
