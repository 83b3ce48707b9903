/*
 * Holds one source node, its out-degree as stored and its destination list, as returned by
 * GraphReader.readNext; the list is kept as given.
 */
package uk.ac.ic.doc.automed.p2p.rank.pagerank;

import java.util.List;

public class LinkTuple {
	
	private Object source;
	
	private int degree;
	
	private List dests;
	
	public LinkTuple(Object source, int degree, List dests){
		super();
		this.source = source;
		this.degree = degree;
		this.dests = dests;
	}
	
	public Object getSource(){
		return source;
	}
	
	public int getDegree(){
		return degree;
	}
	
	public List getDests(){
		return dests;
	}

}
