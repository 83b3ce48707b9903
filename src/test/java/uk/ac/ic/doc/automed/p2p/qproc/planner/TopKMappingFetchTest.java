/*
 * Tests the query planner's store of object mappings for one query edge. Three mappings of
 * different rank are added for the same pair of sources, which forms a single coverage set. A
 * top-k fetch of that set must return the highest ranks in descending order. A second test checks
 * that mappings of equal rank are not merged in a TreeSet.
 */
package uk.ac.ic.doc.automed.p2p.qproc.planner;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import uk.ac.ic.doc.automed.p2p.qproc.model.ObjectMapping;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult.CoverageSet;
import uk.ac.ic.doc.automed.util.graph.impl.DNode;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;

/**
 * The planner's store of object mappings (in the repository): the coverage set of a query edge
 * and the top-k fetch a peer answers FETCH_MAPPINGS with.
 */
public class TopKMappingFetchTest {

	@Test
	public void topKFetchOfACoverageSetGivesItsHighestRankedMappings() {
		// The query graph has two nodes, article and article_year, joined by the edge ke that the
		// mappings are attached to.
		GTree q = new GTree();
		DNode art = new DNode("article", "article"), year = new DNode("article_year", "article_year");
		q.addNode(art);
		q.addNode(year);
		Edge ke = new Edge(art, year, null);
		q.addEdge(ke);
		// a query peer of its own: the m_* rows of an earlier query with the same id stay in the repository
		String qpeer = "kqtest" + System.currentTimeMillis();
		QueryPlannerResult r = new QueryPlannerResult();
		// The query graph is registered under the per-run peer name. clear(true) in the finally
		// block runs whether or not the assertions pass.
		r.setQueryGraph(q, qpeer, true);
		try {
			// All three mappings go from kqtestbib to kqtestpubs, so they share one coverage set
			// and differ only in rank.
			double[] ranks = {0.2, 0.9, 0.5};
			for (int i = 0; i < ranks.length; i++) {
				ObjectMapping om = new ObjectMapping("kqtestbib", "kqtestpubs");
				om.setSourceObj(om.addNodeObject("article", "any"));
				om.setTargetObj(om.addNodeObject("article_year", "any"));
				om.setRank(ranks[i]);
				r.addMapping(ke, om);
			}
			Collection csets = r.getCoverageSets(ke);
			assertEquals(1, csets.size());
			CoverageSet cs = (CoverageSet) csets.iterator().next();
			// The coverage string lists kqtestpubs before kqtestbib, in that order.
			assertEquals("kqtestpubs kqtestbib", cs.getCoverage());
			// With k = 2 and ranks 0.2, 0.9 and 0.5, the fetch keeps 0.9 then 0.5 and drops 0.2.
			Collection top = r.getMappingsTopK(ke, ke.getID(), r.getQueryID() + "", qpeer, (String) cs.getCoverage(), 2);
			List got = new ArrayList();
			for (Iterator it = top.iterator(); it.hasNext();)
				got.add(new Double(((ObjectMapping) it.next()).getRank()));
			assertEquals("[0.9, 0.5]", got.toString());
		} finally {
			r.clear(true);
		}
	}

	@Test
	public void mappingsOfEqualRankAreEachFoundInTheSortedSetTheyAreKeptIn() {
		// TreeSet tells members apart by compareTo. If equal ranks compared as equal, the set
		// would keep one mapping and size would be 1, not 3.
		java.util.Set set = new java.util.TreeSet();
		ObjectMapping[] oms = new ObjectMapping[3];
		for (int i = 0; i < oms.length; i++) {
			oms[i] = new ObjectMapping("kqtestbib", "kqtestpubs");
			oms[i].setRank(0.5);
			set.add(oms[i]);
		}
		assertEquals(3, set.size());
		for (int i = 0; i < oms.length; i++)
			assertTrue(set.contains(oms[i]));
	}
}
