package uk.ac.ic.doc.automed.p2p.qproc.operator;

import java.util.Map;
import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;

/**
 * This class is an operator that executes mapping transformation
 * rules on IQL queries according to query plan graph qGraph and 
 * corresponding joinMap
 */
public class ExecuteMapping implements PlanOperator{
//	 set up logger 
    private Logger logger=QProcLogger.getLogger();

    private Graph qGraph;
    private Map jMap;

	/**
	 * Both arguments are kept by reference, so later changes the caller makes to the tree or map
	 * are seen here.
	 */
	public ExecuteMapping(GTree qGraph, Map jMap){
        this.qGraph=qGraph;
        this.jMap=jMap;
	}
	
	public synchronized Object perform(Object[] objects) throws OperatorException {
        return null;
	}
}
