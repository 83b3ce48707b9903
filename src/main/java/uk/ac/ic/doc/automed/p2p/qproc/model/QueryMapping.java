/*
 * Several ObjectMappings are merged into one graph, and each is registered in mMap under the Edge
 * it covers. addObjectMapping copies a mapping's nodes, edges, constraints and metadata in. It
 * joins the mapping's source and target to objects already registered for the same edge endpoints
 * through the K2O lookups, so mappings sharing an endpoint share a node. Coverage, schema sameness
 * and the schema name are then derived from the merged nodes and the K2 node list.
 */
package uk.ac.ic.doc.automed.p2p.qproc.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import uk.ac.ic.doc.automed.p2p.gui.SimplePropertyObject;
import uk.ac.ic.doc.automed.p2p.gui.graph.GVisualisable;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.HDMObject;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

public class QueryMapping extends ObjectMapping implements Serializable,GVisualisable,Comparable{

	private static final long serialVersionUID = 389278167000052003L;
	
	//---------------------------------------------------------------------------
	// instance fields
	//---------------------------------------------------------------------------
	private Map mMap;

	//---------------------------------------------------------------------------
	// constructors
	//---------------------------------------------------------------------------

	public QueryMapping(){
		// The name comes from the current time in milliseconds, and mMap starts empty.
		super("qmap_"+System.currentTimeMillis());
		mMap=new HashMap();
	}
	
	//---------------------------------------------------------------------------
	// public/protected methods
	//---------------------------------------------------------------------------
	public void addObjectMapping(Edge kedge, ObjectMapping omap){
		Collection nodes=omap.getNodes();
		Collection edges=omap.getEdges();
		Collection cons=omap.getConstraints();
		HDMObject np=null;
		Node sourceNode=kedge.getSource();
		Node targetNode=kedge.getTarget();
		Node tmp=null;

		HDMObject source=omap.getSourceObj();
		HDMObject target=omap.getTargetObj();		
		HDMObject n=null;
		boolean replaced=false;
		boolean issource=false;
		boolean istarget=false;
		for(Iterator it=nodes.iterator();it.hasNext();){
			n=(HDMObject)it.next();
			replaced=false;
			//substitute with original key node if part of another mapping
			issource=n.equals(source);
			istarget=n.equals(target);
			if(issource||istarget){
				// An end node is matched to the kedge's source or target endpoint, and getK2O
				// returns the object registered for that endpoint through addK2ONode, if there is
				// one.
				np=issource?getK2O(sourceNode):getK2O(targetNode);
				if(np!=null){//1st replace source object node part's all other edges			
					// If the schema identifiers differ, both objects are kept and linked by an "A"
					// constraint. If they match, every object in omap that depends on n is rewired
					// to np, which changes the given mapping's own objects, and n itself is not
					// added.
					if(!np.getSchemaIdentifier().equals(n.getSchemaIdentifier())){
						addObject(n);
						addConstraintObject(new Object[]{"A",n,np});	
					}else{
						Collection dobjs=omap.getDependentObjects(n);
						if(dobjs!=null){
							HDMObject o=null;
							for(Iterator dit=dobjs.iterator();dit.hasNext();){
								o=(HDMObject)dit.next();
								o.replace(n,np);
								replaced=true;
							}
						}							
					}
				}
				else
					addObject(n);
			}
			else{
				if(!containsNode(n))
					addObject(n);
			}
			
			if(issource)
				tmp=sourceNode;
			else if(istarget)
				tmp=targetNode;
			else
				tmp=null;
			
			// A K node is registered and bound to n only the first time an endpoint is seen, and
			// only when n was not replaced by an existing object.
			if(tmp!=null&&!replaced){
				if(!containsKNode(tmp)){
					addKNode(tmp);
					addK2ONode(tmp,n);
				}
			}			
		}
		// Edges and constraints already present are skipped, so shared parts appear once.
		for(Iterator it=edges.iterator();it.hasNext();){
			HDMObject e=(HDMObject)it.next();
			if(!containsEdge(e))
				addObject(e);
		}
		for(Iterator it=cons.iterator();it.hasNext();){
			HDMObject c=(HDMObject)it.next();
			if(!containsConstraint(c))
				addObject(c);			
		}	
		
		Map mdata=omap.getMetadata();
		if(mdata!=null){
	        Object k=null;
	        Object m=null;
	        for(Iterator kit=mdata.keySet().iterator();kit.hasNext();){
	        	k=kit.next();
	        	m=mdata.get(k);
	        	addMetadata(k,m);
	        }			
		}			
		
		// A second mapping for the same kedge replaces the first in mMap, while the graph objects
		// added for the first stay merged.
		mMap.put(kedge,omap);		
	}
	
	public boolean containsKEdge(Edge e){
		return mMap.containsKey(e);
	}
	
	public Iterator kedgeIterator(){
		return mMap.keySet().iterator();
	}
	
	public ObjectMapping getObjectMapping(Edge kedge){
		return (ObjectMapping)mMap.get(kedge);
	}		
	
	public Collection getCoveredEdges(){
		// Returns null rather than an empty collection when nothing is registered; otherwise
		// returns the live key set of mMap.
		return !mMap.isEmpty()?mMap.keySet():null;
	}
	
	public Map getSCoverage(){
		// Groups every node's schema under its peer. The map is built on the first call, so nodes
		// added later are not reflected.
		if(scoverage==null){
			scoverage=new HashMap();
			Collection nodes=getNodes();
			HDMObject o=null;
			String sname=null;
			String pname=null;			
			for(Iterator it=nodes.iterator();it.hasNext();){
			  o=(HDMObject)it.next();
			  sname=o.getSchema();
			  pname=o.getPeer();
			  Collection schemas=(Collection)scoverage.get(pname);
			  if(schemas==null){
				schemas=new HashSet();
				scoverage.put(pname,schemas);
			  }
			  schemas.add(sname);	
			}			
		}
		return scoverage;
	}
	
	public boolean isSameSchema(){
	  // Each K2 entry is an Edge whose target is checked, and every target must share the first
	  // target's schema identifier. An empty list gives true and a null one gives false.
	  Collection k2nodes=this.getK2Nodes();
	  if(k2nodes!=null){
		HDMObject o=null;
		HDMObject po=null;
		//go thru list of e.target
		for(Iterator it=k2nodes.iterator();it.hasNext();){
		  Edge e=(Edge)it.next();
		  o=(HDMObject)e.getTarget();
		  if(po!=null){//get second/up
		    if(!po.getSchemaIdentifier().equals(o.getSchemaIdentifier()))//different from previous one
		  	  return false;
		  }
		  if(po==null)
		    po=o;
		}
		
		return true;
	  }
	  
	  return false;
	}
	
	public String getSchemaName(){
		if(isSameSchema()){
		  // Takes the schema of the first node, so at least one node must exist when isSameSchema
		  // holds.
		  HDMObject o=(HDMObject)this.getNodes().iterator().next();
		  return o.getSchema();
		}

		return super.getSchemaName();
	}

	/**
	 * The name, rank, schema and keywords covered, for the property editor.
	 */
	public Collection getPropertyObjects(){
		Collection props=new TreeSet();
		props.add(new SimplePropertyObject("name", getName(), false, null));
		props.add(new SimplePropertyObject("rank", getRank()+"", false, null));
		props.add(new SimplePropertyObject("schema", getSchemaName(), false, null));
		props.add(new SimplePropertyObject("keywords", String.valueOf(getK2Nodes()), false, null));
		return props;
	}
}
