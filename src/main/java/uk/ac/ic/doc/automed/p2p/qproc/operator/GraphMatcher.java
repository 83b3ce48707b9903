package uk.ac.ic.doc.automed.p2p.qproc.operator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.reps.SchemaI;
import uk.ac.ic.doc.automed.p2p.reps.SchemaObjectI;
import uk.ac.ic.doc.automed.p2p.util.SchemaToolKit;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.SetUtil;

/**
 * This class implements the operation of matching between a schema
 * and a schema graph fragment
 *
 */
public class GraphMatcher extends Match{

	public GraphMatcher(AppContext cxt)
	{
        super(cxt);
	}
	
	/**
	 * Map subgraph(snode) of the first input model to one or more subgraph(s) of the second 
	 * input model. 
	 * @param snode the anchor node in the first graph input
	 * @param tnode the anchor node in the second input graph
	 * @param inputGraph  the graph in which the snode map is to be found
	 * @param outputGraph the graph in which the resulting mappings found will be placed
	 * @param maxLength maximum length of the path. not used.
	 * @param candKey not used
	 * @return  always return null;
	 * @exception AutoMedException if an error occurs
	 */
	public Object perform(Object snode, Object tnode, SchemaI inputGraph, SchemaI outputGraph, int maxLength, boolean candKey) 
		throws AutoMedException
	{
	    Stack visited=new Stack();
	    int minLength=0;
	    int currLength=1;
	    List candnodes=new ArrayList();
	    SchemaObjectI sobj=(SchemaObjectI)snode;
	    SchemaObjectI tobj=(SchemaObjectI)tnode;
        // The starting anchor is passed as both snode and csnode; snode stays fixed through the
        // recursion while csnode moves to each newly reached node.
        findMM(sobj, sobj, tobj, inputGraph, outputGraph, visited);
	    return null;
	}
	
	/**
	 * Helper method for perform(). Find a match for csnode within the given input graph
	 * @param snode the initial anchor source model Object in input graph 
	 * @param csnode the anchor source model Object in input graph (refreshed during every iteration of recursion)
	 * @param tnode the anchor model Object in input graph (does not change during recursion)
	 * @param inputGraph the graph in which to find csnode mapping
	 * @param outputGraph the graph in which to put the resulting node and edge mappings
	 * @param visited the objects already visited
	 * @return true if a mapping found; otherwise, false
	 * @exception AutoMedException if an error occurs
	 */
	private boolean findMM(SchemaObjectI snode, SchemaObjectI csnode, SchemaObjectI tnode, SchemaI inputGraph, 
	                           SchemaI outputGraph, Stack visited) throws AutoMedException
    {
		boolean debug=Debugger.isDebugInfo(section);
		if(debug) Logger.debugInfo("GraphMatcher.findMM(): csnode "+csnode+"; tnode "+tnode);
	    boolean hasMapping=false;
  		// The neighbourhood graph of the current anchor decides the branch: either tnode is
  		// directly reachable from it, or the search continues from its related objects.
  		SchemaI h = SchemaToolKit.getNeighbourhoodGraph(csnode, inputGraph, "null");
  		Stack edgeHist=new Stack();
  		
  		if(h.containsObject(tnode)){
  		    // tNode found in h, so a path exists from tnode to csnode in inputGraph
  		    // get path and map to equivalent path in outputGraph from snode to tnode
			if(debug)Logger.debugInfo("** found mapping 1: tnode appears in neighbourhood of "+csnode);
  			edgeHist.clear();		    
  		    // The edge path from csnode to tnode found in h is written into outputGraph, and the
  		    // starting anchor is then added there as well.
  		    SchemaToolKit.getEdgePath(csnode, tnode, h, edgeHist, outputGraph, true);
  		   	outputGraph.createSchemaObject(snode);
		    if(!hasMapping)hasMapping=true;
  		}else{
  		    // build objectMap for anchor node csnode, using neighbourhood Graph h
  		    Map objectMap=SchemaToolKit.getSemanticObjects(h, inputGraph);
	  		String schemaName = inputGraph.getSchemaName();
	  		String peerName = inputGraph.getPeer();
	  		Collection graphs=null;
	  		SchemaI tmpGraph=null;
  		    if(objectMap!=null){
   		        Collection objects=objectMap.keySet();
   		        // Recursive calls get a copy of visited extended with this level's anchor objects,
   		        // so the caller's stack is never modified by this call.
   		        Stack visitedCopy=(Stack)SetUtil.copyCollection(visited);
  		        visitedCopy.addAll(objects);
  		        for(Iterator oit=objects.iterator(); oit.hasNext(); ){
  		            // select each anchor node in objectMap
  		            SchemaObjectI n=(SchemaObjectI)oit.next();
  		            Collection cons=(Collection)objectMap.get(n);
  		            for(Iterator it=cons.iterator(); it.hasNext();){
  		            	// select each connection to anchor node n
	  		            SchemaObjectI c=(SchemaObjectI)it.next();
		  		        List cobjects=c.getSchemeDefinition();
		  		        // recursively calls itself to match next new anchor node on inputGraph
		  			    for(Iterator oi=cobjects.iterator(); oi.hasNext();){
	  		                Object o=(Object)oi.next();
	  	  	  		        // Entries of the scheme definition that are not schema objects, and
	  	  	  		        // the anchor n itself, are not followed.
	  	  	  		        if(o instanceof SchemaObjectI && !o.equals(n)){
	  	  	  		            if(!visited.contains(o)){
	  	  	  		                SchemaObjectI tn=(SchemaObjectI)o; // select other related source node in the same connection c
	  	  	  		                // An object that no edge depends on is looked up through the
	  	  	  		                // indexer; an object inside an edge is searched for in
	  	  	  		                // inputGraph itself.
	  	  	  		                if((inputGraph.getDependentSchemaObjects(tn, "edge"))==null){
	  	  	  		                    // this object is not part of any edge constraint
	  	  	  		                    graphs=indexer.retrieve(tn.getSchemeNamesString(false), schemaName, peerName, false);
	  	  	  		                    if(graphs!=null){
	  	  	  		                        // Only the first graph returned by the indexer is
	  	  	  		                        // searched.
	  	  	  		                        tmpGraph=(SchemaI)(graphs.iterator()).next();
	  	  	  		                    }else{
	  	  	  		                        System.err.println("no index graphs found for object "+tn);
	  	  	  		                        tmpGraph=null;
	  	  	  		                    }
	  	  	  		                }else{
	  	  	  		                    // this object is part of an edge, so search the input graph itself
	  	  	  		                    tmpGraph=inputGraph;
	  	  	  		                }
	  	  	  		                if(tmpGraph!=null) {
	  	  	  		                    // A successful deeper match records the path from csnode
	  	  	  		                    // to n and the connection c in outputGraph, in that order.
	  	  	  		                    boolean _hasMapping=findMM(snode, tn, tnode, tmpGraph, outputGraph, visitedCopy);
	  	  	  		                    if(_hasMapping){
	  	  	  		                        if(!hasMapping) hasMapping=true;
	  	  	  		                        if(debug)Logger.debugInfo("update TR mapping: create node  "+snode);
	  	  	  		                        edgeHist.clear();
	  	  	  		                        SchemaToolKit.getEdgePath(csnode, n, h, edgeHist, outputGraph, true);
	  	  	  		                        outputGraph.createSchemaObject(c);
	  	  	  		                    }
	  	  	  		                }
	  	  	  		            }
	  	  	  		        }
		  			    }
  		            }
  		        }
  		    }
  		}
  		if(debug)Logger.debugInfo("END Match.findMM() csnode "+csnode+"; tnode "+tnode);
	  	// True if tnode was reached directly or through any recursive branch.
	  	return hasMapping;
    }
}
