package uk.ac.ic.doc.automed.p2p.qproc.operator;

import java.util.Map;
import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;

/**
 * This class is an operator that executes mapping transformation
 * rules on IQL queries according to G-map qTree and corresponding joinMap
 */
public class ExecuteAMapping implements PlanOperator{
//	 set up logger 
    private Logger logger=QProcLogger.getLogger();

	public ExecuteAMapping(GTree qGraph, Map jMap){
	}
	
	public synchronized Object perform(Object[] objects) throws OperatorException {
		return null;
	}
	
	private long nextRand(){
        // Math.random() is in [0,1), so the result lies in 100000..199999; for example 0.25 gives
        // 125000.
        return (long)((1.0+Math.random())*100000.0);		
	}
}
