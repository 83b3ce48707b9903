package uk.ac.ic.doc.automed.p2p.qproc.operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.ac.ic.doc.automed.p2p.reps.SchemaI;
import uk.ac.ic.doc.automed.p2p.reps.SchemaObjectI;

/**
 * This class is an operator that builds a simple graph from
 * the edges of an input schema
 */
public class SchemaGraphBuilder{
	private String[] nodes;
	private int[][] nodeMatrix;

    /**
	 * construct a simple graph, with distinct nodes listed
	 * without any specific labeling
	 */
    private void prepareSchemaGraph(SchemaI s)
        throws Exception
    {
		List pairs=new ArrayList();
	    SchemaObjectI[] objects=s.getObjects();
		String edge="edge";
		List processed=new ArrayList();
		for(int i=0; i<objects.length; i++){
			SchemaObjectI so=objects[i];
			// Only edge constructs contribute; other objects add neither nodes nor pairs.
			if(!so.isConstructType(edge)) continue;
			List eobjs=so.getSchemeDefinition();
			// Sized one less than the scheme definition, so at most that many of its entries may
			// be schema objects, or the index below runs past the end.
			int[] indPos=new int[eobjs.size()-1]; //store indices to the processed list of both sources for current edge
			int[] indPos2=new int[eobjs.size()-1];//store indices to the processed list of N<->M sources for current edge
			Arrays.fill(indPos, -1);
			Arrays.fill(indPos2, -1);
			int index=0;
			for(int eind=0; eind<eobjs.size(); eind++){
				Object obj=eobjs.get(eind);
				if(obj instanceof SchemaObjectI)
				{
					SchemaObjectI soj=(SchemaObjectI)obj;
					String soname=soj.getSchemeNamesString(false);
					// First appearance goes into indPos, a later appearance into indPos2, as
					// described for SchemaFragmentBuilder.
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
		// Each call replaces the previous nodes and pairs rather than adding to them; pair values
		// index into nodes.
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
	    // An empty result is reported as null, not as an empty array.
	    if(nodes!=null&&nodes.length>0) return nodes;
	    else return null;
	}
	
	/**
	 * 
	 * @return nodeMatrix
	 */
	public int[][] getNodeMatrix(){
	    if(nodeMatrix!=null&&nodeMatrix.length>0) return nodeMatrix;
	    else return null;
	}

	public Object perform(Object[] args) throws OperatorException
	{
		if(args!=null){    
			SchemaI s=(SchemaI)args[0];
			try{
				// Results are read through getNodes and getNodeMatrix; perform itself always
				// returns null.
				prepareSchemaGraph(s); 
			}catch(Exception ex){
				throw new OperatorException("Failed to perform operation", ex);
			}		
		}
		return null;  
	}
	
	public void clear(){
	    nodes=null;
	    nodeMatrix=null;
	}
}
