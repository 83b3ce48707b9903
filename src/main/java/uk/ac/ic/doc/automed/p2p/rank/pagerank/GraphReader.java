/*
 * Iterates over a graph's link tuples, one source node per call.
 */
package uk.ac.ic.doc.automed.p2p.rank.pagerank;

public interface GraphReader {
	
	public boolean hasNext();
	
	public LinkTuple readNext();

}
