package uk.ac.ic.doc.automed.p2p.qproc.operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * This class is an operator that builds a simple graph of the edges
 * depending on a schema object of an input schema, listing the distinct
 * nodes and the pairs of connected node indices
 */
public class SchemaFragmentBuilder extends SchemaGraphBuilder{
	/**
	 * These fields hide the parent's private fields of the same name, and the getters below return
	 * them as they are, even when empty.
	 */
	private String[] nodes;
	private int[][] nodeMatrix;

    /**
	 * construct a simple graph, with distinct nodes listed
	 * without any specific labeling
	 */
    private void prepareSchemaFragment(Schema s, SchemaObject sof)
        throws Exception
    {
		List pairs=new ArrayList();
		Model hdm=Model.getModel("hdm");
		Construct edge=hdm.getConstruct("edge");
		
		// With no object given, the schema's first object is used; a schema without objects throws
		// ArrayIndexOutOfBoundsException here.
		if(sof==null)
			sof=s.getSchemaObjects()[0]; // get any object, e.g. first one
		SchemaObject[] objects=sof.getDependentSchemaObjects(edge);
		List processed=new ArrayList();
		for(int i=0; i<objects.length; i++)
		{
			SchemaObject so=objects[i];
			Object[] eobjs=so.getSchemeDefinition();
			// Sized one less than the scheme definition, so at most that many of its entries may
			// be schema objects, or the index below runs past the end.
			int[] indPos=new int[eobjs.length-1]; //store indices to the processed list of both sources for current edge
			int[] indPos2=new int[eobjs.length-1];//store indices to the processed list of N<->M sources for current edge
			Arrays.fill(indPos, -1);
			Arrays.fill(indPos2, -1);
			int index=0;
			for(int eind=0; eind<eobjs.length; eind++){
				Object obj=eobjs[eind];
				if(obj instanceof SchemaObject)
				{
					SchemaObject soj=(SchemaObject)obj;
					String soname=soj.getSchemeNamesString(true);
					// A node's first appearance goes into indPos; an appearance after it is
					// already in processed goes into indPos2. For example, after <<e,A,B>> gives
					// pair (0,1), <<f,B,C>> puts B's index 1 in indPos2 and C's new index 2 in
					// indPos, giving pair (1,2).
					int oind=processed.indexOf(soname);
					if(oind<0)
					{
					    processed.add(soname);
						indPos[index]=processed.size()-1;
					}else{
                        indPos2[index]=oind;					    
					}
					index++;
				}
			}
			
			// Joins every pair of nodes first seen in this edge, lower position first.
			for(int j=0; j<indPos.length; j++)
			{
				int indj=indPos[j];
				if(indj>-1)
				{
					for(int k=j+1; k<indPos.length; k++)
					{
						int indk=indPos[k];
						if(indk>-1)
							pairs.add(new int[]{indj, indk});
					}
				}
			}
			// Joins each node seen in an earlier edge to each node first seen in this edge. An
			// edge whose nodes were all seen before adds no pair.
			for(int k=0; k<indPos2.length; k++)
			{
				int indk=indPos2[k];
				if(indk>-1)
				{
					for(int j=0; j<indPos.length; j++)
					{
						int indj=indPos[j];
						if(indj>-1)
							pairs.add(new int[]{indk, indj});				
					}
				}
			}
		}
		// Pair values are indexes into nodes, in the order the nodes were first seen.
		nodes=new String[processed.size()];	
		processed.toArray(nodes);
		nodeMatrix=new int[pairs.size()][];
		pairs.toArray(nodeMatrix);
	}
	
	/**
	 * 
	 * @return nodes
	 */
	public String[] getNodes(){
		return nodes;
	}
	
	/**
	 * 
	 * @return nodeMatrix
	 */
	public int[][] getNodeMatrix(){
		return nodeMatrix;
	}

	public Object perform(Object[] args) throws OperatorException
	{
		// Null args leave the previous results untouched. With two or more arguments they are
		// (SchemaObject, Schema); with one, it is the Schema and its first object is used.
		if(args!=null){   
			SchemaObject so=null;
			Schema s=null;
			if(args.length>1) {
				so=(SchemaObject)args[0];
				s=(Schema)args[1];
			}else
				s=(Schema)args[0];
			try{
				prepareSchemaFragment(s, so); 
			}catch(Exception ex){
				throw new OperatorException("Failed to perform operation", ex);
			}		
		}
		return null;  
	}
}
