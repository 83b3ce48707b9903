/*
 * A graph of HDM objects links a source object to a target object and is classified by getType
 * into one of the TYPE_ kinds. The kind depends on the edge count, on whether both ends share a
 * peer and schema, and on whether the graph has constraints labelled "I". The kind, its name and
 * acronym, the length and the peer-to-schemas coverage all come from the graph plus the two end
 * objects, which must be set before those methods run. Type and coverage are cached on first use,
 * and compareTo orders mappings by descending rank.
 */
package uk.ac.ic.doc.automed.p2p.qproc.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.p2p.reps.SchemaObjectI;
import uk.ac.ic.doc.automed.util.graph.impl.HDMGraph;
import uk.ac.ic.doc.automed.util.graph.impl.HDMObject;

public class ObjectMapping extends HDMGraph implements Serializable,Comparable{
	 
	private static final long serialVersionUID = 389278167000012001L;
	
	//---------------------------------------------------------------------------
	// static declarations/initialisations
	//---------------------------------------------------------------------------

	private static final String[] typeNames={
       "transitive name","name","key name","transitive key alternative","transitive key","transitive candidate key",
      "inclusion","functional dependence","direct"};
	
	private static final String[] typeAcronyms={
		"TN","NM","NK","TA","TK","TC","IN","FD","DI"};
		
	public static final int TYPE_DIRECT=9;
	public static final int TYPE_FUNCTIONAL_DEPENDENCE=8;
	public static final int TYPE_INCLUSION=7;
	public static final int TYPE_TRANSITIVE_CANDIDATE_KEY=6;	
	public static final int TYPE_TRANSITIVE_KEY=5;	
	/**
	 * An alias, so a transitive result from getType is 5 and prints as "transitive key".
	 */
	public static final int TYPE_TRANSITIVE=TYPE_TRANSITIVE_KEY;
	public static final int TYPE_TRANSITIVE_KEY_ALT=4;		
	public static final int TYPE_NAME_KEY=3;
	public static final int TYPE_NAME=2;
	public static final int TYPE_TRANSITIVE_NAME=1;
	
	public static final int[][] FD_MATCHDATA = new int[][] {
		{0,0}
	};


	public static final double LBOUND_RANGERANK=1.0/Math.pow(10, 4);
	protected static final double EPSILON=1.0/Math.pow(10, 4);
	protected static final double MIN_RANGERANK=LBOUND_RANGERANK+EPSILON;
	
 	//---------------------------------------------------------------------------
	// instance fields
	//---------------------------------------------------------------------------

	protected int type=-1;	
	private HDMObject sourceObj;
	private HDMObject targetObj;	
	/**
	 * Transient, so a deserialized mapping rebuilds its coverage on the next getSCoverage call.
	 */
	protected transient Map scoverage;

	//---------------------------------------------------------------------------
	// constructors
	//---------------------------------------------------------------------------

	public ObjectMapping(){
		// idCounter is inherited; the generated name is passed on as the schema argument, with an
		// empty peer.
		this("omap_"+(idCounter+1));
	}
	protected ObjectMapping(String schema){
		this("",schema);
	}	
	public ObjectMapping(String peer,String schema){
		super(peer,schema);
	}	
	
	//---------------------------------------------------------------------------
	// public/protected methods
	//---------------------------------------------------------------------------
	
	public void setSourceObj(HDMObject srcObj){
		sourceObj=srcObj;
	}
	
	public HDMObject getSourceObj(){
		return sourceObj;
	}
	
	public void setTargetObj(HDMObject tgtObj){
		targetObj=tgtObj;
	}
	
	public HDMObject getTargetObj(){
		return targetObj;
	}	
	
	/**
	 * Computed once and cached in type, so later changes to edges or constraints do not change it.
	 * With no edges and an empty but non-null constraint collection, type defaults to name.
	 */
	public int getType(){ 
		if(type<0){
		  Collection edges=getEdges();
		  int numEdges=edges.size();
		  Collection cons=getConstraints();
		  
		  if(numEdges==0){//no edge 
			if(cons!=null){
			  type=TYPE_NAME;//default when no constraint decides
			  // Only the first constraint decides, because the loop breaks after one pass: a
			  // leading "I" constraint gives inclusion and anything else gives name.
			  for(Iterator it=cons.iterator();it.hasNext();){
				SchemaObjectI c=(SchemaObjectI)it.next();  
				if(isSemanticConstraint(c))
					type=TYPE_INCLUSION;
				else
					type=TYPE_NAME;
				break;
			  }				
			}				
			else
				type=TYPE_NAME;//default
		  }
		  else{//1+ number of edges
			// Same schema means equal "peer:schema" prefixes for source and target, so both end
			// objects must be set here.
			if(isSameSchema()){
				if(numEdges==1){//same schema, 1 edge exactly
					type=TYPE_DIRECT;
				}
				else{//same schema > 1 edge exactly
					if(cons!=null){
					  for(Iterator it=cons.iterator();it.hasNext();){
						SchemaObjectI c=(SchemaObjectI)it.next();
					    if(isSemanticConstraint(c)){
						  type=TYPE_TRANSITIVE;	
						  break;
					    }	
					  }
					}						
					// Reached with type still unset when no "I" constraint was found; for example,
					// three edges in one schema with no constraints give functional dependence.
					if(type!=TYPE_TRANSITIVE)
					  type=TYPE_FUNCTIONAL_DEPENDENCE;
				}			
			}else
			  type=TYPE_TRANSITIVE_NAME;				
		  }		  
		}		
		
		return type;
	}

	public int getLength(){
	  // Counts each edge plus each constraint labelled "I", so two edges and one "I" constraint
	  // give 3.
	  int length=getEdges().size();
	  Collection constraints=getConstraints();
	  if(constraints!=null){
		HDMObject o=null;  
	    for(Iterator it=constraints.iterator();it.hasNext();){
	      o=(HDMObject)it.next();
	      if(isSemanticConstraint(o))
	        length++;
	    }
	  }
	  return length;		
	}
	
	public int getSourceSchemePos(){
		// Uses the first edge that depends on the source object and returns the source's position
		// in it; a source with no edge makes next() throw NoSuchElementException.
		Collection edges=getDependentObjects(sourceObj,"edge");
		HDMObject e=(HDMObject)edges.iterator().next();		
		return e.indexOf(sourceObj);		
	}
	
	public SchemeInfo getSourceAsSchemeInfo(){
	  return sourceObj.getAsSchemeInfo();		
	}
	
	public int getTargetSchemePos(){
	  Collection edges=getDependentObjects(targetObj,"edge");
	  HDMObject e=(HDMObject)edges.iterator().next();
	  return e.indexOf(targetObj);
	}
	
	public String getSourceSchemeName(){
	  return sourceObj.getSchemeNamesString(false);	
	}
	
	public String getTargetSchemeName(){
	  return targetObj.getSchemeNamesString(false);	
	}
	
	public SchemeInfo getTargetAsSchemeInfo(){
	  return targetObj.getAsSchemeInfo();		
	}	
	
	public String getSourcePrefix(){
	  return sourceObj.getPeer()+":"+sourceObj.getSchema();	
	}
	
	public String getTargetPrefix(){
	  return targetObj.getPeer()+":"+targetObj.getSchema();
	}
	
	public String getSourceSchema(){
	  return sourceObj.getSchema();	
	}
	
	public String getTargetSchema(){
	  return targetObj.getSchema();	
	}	
	
	public String getSourcePeer(){
	  return sourceObj.getPeer();	
	}
	
	public String getTargetPeer(){
	  return targetObj.getPeer();	
	}	

	public String getSourceSchemeDef(){
	  return getSourceSchemeDef(false);	
	}
	
	public String getTargetSchemeDef(){
	  return getTargetSchemeDef(false);	
	}	
	
	public String getSourceSchemeDef(boolean full){
	  return sourceObj.getSchemeNamesString(full);
	}

	public String getTargetSchemeDef(boolean full){
	  return targetObj.getSchemeNamesString(full);
	}

	public String getTypeName(){
	  return getTypeName(false);
	}
		
	public String getTypeName(boolean acronym){
		String tname=null;
		// Forces classification so that type is at least 1 before indexing the arrays; getType
		// only assigns 1, 2, 5, 7, 8 or 9.
		if(this.type<0)//force initialisation
			getType();

		if(acronym)
			tname=typeAcronyms[this.type-1];
		else
			tname=typeNames[this.type-1];
			
		return tname;
	}
	
	public boolean isSameSchema(){
	  return getSourcePrefix().equals(getTargetPrefix());	
	}

	public boolean isSameSchemaWith(ObjectMapping m){
	  boolean sameMe=isSameSchema();
	  // True only when each mapping lies within one schema and both share that schema.
	  if(sameMe){
	    boolean sameYou=m.isSameSchema();
	    if(sameYou)
	      return getSourcePrefix().equals(m.getSourcePrefix());
	  }
	  
	  return false;
	}
	
	private boolean isSemanticConstraint(SchemaObjectI c){
		String cname=c.getLabel().trim();
		// The trimmed label must be exactly "I"; this is the only constraint kind that counts
		// toward type and length.
		if(cname.equals("I"))
			return true;
		
		return false;
	}
		
	public boolean isTransitiveType(){
		return isTransitiveType(getType());
	}
	
	public static boolean isTransitiveType(int type){
		// TYPE_TRANSITIVE equals TYPE_TRANSITIVE_KEY, so types 1, 4, 5 and 6 count as transitive.
		return  type==TYPE_TRANSITIVE||type==TYPE_TRANSITIVE_KEY_ALT||type==TYPE_TRANSITIVE_CANDIDATE_KEY||type==TYPE_TRANSITIVE_NAME; 
	}
	
	public boolean isType(int toCheck){
		// Reads the cached field without computing it, so it matches no type constant until
		// getType has run.
		return toCheck==type;
	}
	
	public Map getSCoverage(){
		if(scoverage==null){
			scoverage=new HashMap();
			String speer=sourceObj.getPeer();
			String sschema=sourceObj.getSchema();
			String tpeer=targetObj.getPeer();
			String tschema=targetObj.getSchema();
			Collection sschemas=new HashSet();
			Collection tschemas=new HashSet();			
			// Maps each peer to its schemas: source p1:s1 with target p1:s2 gives {p1=[s1,s2]},
			// while p1:s1 with p2:s2 gives {p1=[s1], p2=[s2]}. The map is built once, so later
			// changes to the end objects do not show.
			if(speer.equals(tpeer)){
				sschemas.add(sschema);
				sschemas.add(tschema);
				scoverage.put(speer,sschemas);
			}
			else{
				sschemas.add(sschema);
				tschemas.add(tschema);
				scoverage.put(speer,sschemas);
				scoverage.put(tpeer,tschemas);				
			}		
		}
		return scoverage;
	}

	/**
	 * Higher getRank sorts first. Equal ranks give 0 only for equal objects, otherwise the lower
	 * id sorts first, so a sorted set keeps both. Anything that is not an ObjectMapping gives 1.
	 */
	public int compareTo(Object another){
	  int result=1;
	  if(another instanceof ObjectMapping){
		  ObjectMapping you=(ObjectMapping)another;
		  // Subtracts this rank from the other's, so a higher-ranked other gives a positive d and
		  // this sorts after it: 0.7 here and 0.9 there return 1.
		  double d=you.getRank()-getRank();
		  if(d!=0.0)
		    result=d>0.0?1:-1;
		  else //they're the same
		  if(equals(another))//equality
			result=0;
		  else //still different
		    result=getID()<you.getID()?-1:1;
	  }
		  
	  return result;
	}	
	
	public String toString(){
		String s=super.toString();
		s+="\ntype: "+getTypeName();
		return s;
	}

}
