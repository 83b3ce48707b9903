package uk.ac.evmerel.dcs.automed.qproc;

import static org.junit.Assert.assertEquals;
import static uk.ac.evmerel.dcs.automed.qproc.evaluate.EvaluatorTest.eval;

import org.junit.Test;

/**
 * The XMLDSS UID functions of restructuring queries: the queries that add a new element between
 * the ends of an edge must give its instances the same UIDs.
 */
public class UIDFunctionsTest {

	@Test
	public void skolemisedEdgeGivesOneUIDPerPairInEveryQuery() throws Exception {
		// The title UID is built from the element name, the parent UID and the value. For example,
		// '7&book$1&1' and 'Emma' give '7&title$2&book$1&1/Emma'.
		String edge = "(skolemiseEdge [{'7&book$1&1','Emma'},{'7&book$1&2','Ulysses'}] <<title$2>>)";
		assertEquals("['7&title$2&book$1&1/Emma','7&title$2&book$1&2/Ulysses']",
				eval("[o2|{o1,o2,o3}<-" + edge + "]"));
		assertEquals("[{'7&item$1&1','7&title$2&book$1&1/Emma'},{'7&item$1&2','7&title$2&book$1&2/Ulysses'}]",
				eval("[{renUID o1 'item$1',o2}|{o1,o2,o3}<-" + edge + "]"));
		// generateUID with the same parent and value must give the same UID as skolemiseEdge does.
		assertEquals("['7&title$2&book$1&1/Emma']", eval("[generateUID 'title$2' [b,'Emma']|b<-['7&book$1&1']]"));
	}

	/** A parent with no child of the element is paired with a generated child UID. */
	@Test
	public void unnestCollectionKeepsTheSinglePairs() throws Exception {
		// Parent '7&p$1&2' has no child in the edge, so it gets the generated child '7&e$1&p$1&2'.
		String edge = "[{'7&p$1&1','a'},{'7&p$1&1','b'}]";
		assertEquals("[{'a','7&p$1&1'},{'b','7&p$1&1'},{'7&e$1&p$1&2','7&p$1&2'}]",
				eval("unnestCollection [if (member [p|{p,e}<-" + edge + "] p1) [{e,p}|{p,e}<-" + edge
						+ ";p=p1] {(generateUID 'e$1' [p1]),p1}|p1<-['7&p$1&1','7&p$1&2']]"));
	}
}
