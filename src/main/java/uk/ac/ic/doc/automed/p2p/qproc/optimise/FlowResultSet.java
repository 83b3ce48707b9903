/*
 * Bundles an optimised tree and its flow vector so callers can read both back after optimisation
 * finishes, through getters that return the stored objects.
 */
package uk.ac.ic.doc.automed.p2p.qproc.optimise;

import Jama.Matrix;

import uk.ac.ic.doc.automed.util.graph.impl.GTree;

public class FlowResultSet
{
	/**
	 * Never assigned here, so D() returns its default of 0.0.
	 */
	private double D;
	private GTree T;
	private Matrix f;  ///is the FLOW vector, not the MINIMUM FLOW VECTOR

	public FlowResultSet(GTree optimisedTree, Matrix flowVector)
	{
		T = optimisedTree;
		f = flowVector;
	}
	
	public double D()
	{
		return D;
	}
	
	public GTree optimalFlow()
	{
		return T;
	}
	
	public Matrix flowVector()
	{
		return f;
	}
	

}
