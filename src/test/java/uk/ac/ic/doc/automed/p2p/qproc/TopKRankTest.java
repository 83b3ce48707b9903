/*
 * Ranks query mappings and object mappings of a keyword query tree with QProcToolKit. A mapping
 * that covers more keywords, or whose range metadata meets the query's range, gets the higher
 * rank.
 */
package uk.ac.ic.doc.automed.p2p.qproc;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import uk.ac.ic.doc.automed.p2p.qproc.model.ObjectMapping;
import uk.ac.ic.doc.automed.p2p.qproc.operator.KQueryParser;
import uk.ac.ic.doc.automed.p2p.qproc.model.QueryMapping;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.HDMObject;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

public class TopKRankTest {

	@Test
	public void ranksQueryMappingsCoveringMoreKeywordsFirst() throws Exception {
		GTree q = new GTree();
		Node pub = new Node("publication", "publication"), year = new Node("year", "year");
		q.addNode(pub);
		q.addNode(year);
		q.addEdge(year, pub);
		// The year keyword carries a range from 1990 up to, but not including, 2100.
		q.addMetadata(year, KQueryParser.parseKExpression("in[1990,2100)"));

		HDMObject p = new HDMObject("publication", "publication", "string");
		HDMObject y = new HDMObject("year", "year", "integer");
		// both maps both keywords, while one maps only publication.
		QueryMapping both = new QueryMapping(), one = new QueryMapping();
		for (Node k : new Node[]{pub, year}) both.addKNode(k);
		both.addK2ONode(pub, p);
		both.addK2ONode(year, y);
		// Its year range 1995..2000 falls inside the query's range.
		both.addMetadata(y, KQueryParser.parseKExpression("in[1995,2000)"));
		one.addKNode(pub);
		one.addK2ONode(pub, p);
		// rank stores its result in the mapping, where getRank reads it back.
		QProcToolKit.rank(q, both);
		QProcToolKit.rank(q, one);
		assertTrue(both.getRank() > one.getRank());
		List sorted = Arrays.asList(new Object[]{one, both});
		// Sorting puts the higher-ranked mapping first.
		java.util.Collections.sort(sorted);
		assertSame(both, sorted.get(0));

		// an object whose range meets the keyword's range ranks above one that does not
		ObjectMapping in = new ObjectMapping("p1", "s1"), out = new ObjectMapping("p1", "s1");
		// The only edge, from year to publication.
		Edge e = (Edge) q.getEdges().get(0);
		for (ObjectMapping om : new ObjectMapping[]{in, out}) {
			om.setSourceObj(p);
			om.setTargetObj(y);
		}
		in.addMetadata(y, KQueryParser.parseKExpression("in[1995,2000)"));
		// 1800..1900 lies wholly outside the query's 1990..2100.
		out.addMetadata(y, KQueryParser.parseKExpression("in[1800,1900)"));
		QProcToolKit.rankEdge(q, e, in);
		QProcToolKit.rankEdge(q, e, out);
		assertTrue(in.getRank() > out.getRank());
	}
}
