package uk.ac.ic.doc.automed.util.graph.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.util.graph.GraphI;

/**
 * Nodes and edges are held in insertion order in plain lists that accept duplicates, so every
 * lookup below is a linear scan that returns the first match.
 */
public class Graph implements Serializable, GraphI
{
	// for supporting serialisation and deserialisation
	private static final long serialVersionUID = 389278167000012005L;
	
	protected static final String NEW_LINE = "\n";
	protected static final String RIGHT_ARROW = "->";
	protected static final String SPACE = " ";
	protected static final String VERTICAL_BAR = "|";
	protected static final String COMMA = ",";
	protected static final String LEFT_BRACE = "(";
	protected static final String RIGHT_BRACE = ")";
	protected static final String EDGE = "Edge";
	protected static final String METADATA = "meta";
	
	/**
	 * This counter is shared by every graph, and each constructor advances it before reading it,
	 * so the first graph gets id 1, the next 2, and so on.
	 */
	protected static int idCounter=0;
	
	private List _nodes=new LinkedList();
	private List _edges=new LinkedList();
	/** Map of Node-to-Metadata entries */
	private Map _nodeMetadata=new HashMap(); 
	private int id;
	
	public Graph()
	{
		idCounter++;
		id=Graph.idCounter;
	}
	
	public int getID()
	{
		return id;
	}
	
	/**
	 * This returns the live list, not a copy, so changes made through it change the graph.
	 */
	public List getNodes()
	{
		return _nodes;
	}
	public int getNodeCount()
	{
		return _nodes.size();
	}
	public List getEdges()
	{
		return _edges;
	}
	public void addNode(Object n)
	{
		_nodes.add(n);
	}
	public void addEdge(Object e)
	{
		_edges.add(e);
	}
	
	/**
	 * Used to attach constraint objects on graph nodes.
	 * @param n used as the key
	 * @param cons constraint object; null removes the entry for n
	 */
	public void addMetadata(Object n, Object cons)
	{
		// A null is never stored, so the map holds only real constraints, and hasMetadata and
		// getMetadata can rely on emptiness alone.
		if(cons==null)
			_nodeMetadata.remove(n);
		else
			_nodeMetadata.put(n,cons);
	}
	
	public Object getMetadata(Object gelement)
	{
		return _nodeMetadata.get(gelement);
	}
	public Map getMetadata()
	{
		// When no metadata is set this gives null, not an empty map, so callers must check for
		// null; otherwise it is the live internal map.
		return (!_nodeMetadata.isEmpty() ? _nodeMetadata : null);
	}
	
	public boolean hasMetadata()
	{
		return !_nodeMetadata.isEmpty();
	}
	
	/**
	 * Determines whether the graph contains the given object. 
	 * @param o if a Node object, then a node with equal data will be searched for; 
	 * if an Edge object, then an equal edge.
	 * @return true if the graph contains the object
	 */
	public boolean contains(Object o)
	{
		if (o instanceof Node)
			return containsNode((Node)o);
		else if (o instanceof Edge)
			return containsEdge((Edge)o);
		else
			return false;
	}
	
	/**
	 * Determines whether the graph contains the specified node. 
	 * @param n a Node instance
	 * @return true if the graph contains the node whose data is equal to n.getData().
	 */
	public boolean containsNode(Node n)
	{
		boolean contained=false;
		
		if(_nodes!=null && n!=null)
		{
			Node nn=null;
		
			Object nd=n.getData(),ndd=null;
			
			Iterator nit=_nodes.iterator();
			
			while(nit.hasNext())
			{
				nn=(Node)nit.next();
				
				ndd=nn.getData();
				
				// Matching is by data equality, not by node identity; a node whose data is null
				// never matches, and neither does a null argument.
				if(nd!=null && ndd!=null && nd.equals(ndd))
				{
					contained=true;
					
					break;
				}
			}
		}

		return contained;
	}
	
	public boolean containsNode(Object nodeData)
	{
		boolean contained=false;
		if(_nodes!=null && nodeData!=null)
		{
			Node nn=null;
			
			Iterator nit=_nodes.iterator();
			while(nit.hasNext())
			{
				nn=(Node)nit.next();
				
				if(nn.getData()!=null && nn.getData().equals(nodeData))
				{
					contained=true;
					break;
				}
			}
		}

		return contained;
	}
	
	public Node getNode(Object nodeData)
	{
		if(_nodes!=null && nodeData!=null)
		{
			Iterator nit=_nodes.iterator();
			while(nit.hasNext())
			{
				Node nn=(Node)nit.next();
				if(nn.getData()!=null && nn.getData().equals(nodeData))
				{
					return nn;
				}
			}
		}
		return null;
	}
	
	/**
	 * This throws IndexOutOfBoundsException when index is negative or not below the node count.
	 */
	public Node getNode(int index)
	{
		return (Node)_nodes.get(index);
	}
	
	public Node getNodeByID(int id)
	{
		if(_nodes!=null)
		{
			Iterator nit=_nodes.iterator();
			while(nit.hasNext())
			{
				Node nn=(Node)nit.next();
				if(nn.getID()==id)
				{
					return nn;
				}
			}
		}
		
		return null;
	}
	
	public Edge getEdgeByID(int id)
	{
		if(_edges!=null)
		{
			Iterator nit=_edges.iterator();
			while(nit.hasNext())
			{
				Edge nn=(Edge)nit.next();
				if(nn.getID()==id)
				{
					return nn;
				}
			}
		}
		
		return null;
	}
	
	public boolean containsEdge(Edge e)
	{
		boolean contained=false;
		if(_edges!=null)
		{
			Edge ee=null;
			Iterator nit=_edges.iterator();
			while(nit.hasNext())
			{
				ee=(Edge)nit.next();
				
				if(ee.equals(e))
				{
					contained=true;
					break;
				}
			}
		}
		return contained;
	}
	
	public boolean containsEdge(Node src, Node target)
	{
		boolean contained=false;
		if(_edges!=null)
		{
			Edge nn=null;
			Iterator nit=_edges.iterator();
			while(nit.hasNext())
			{
				nn=(Edge)nit.next();
				// Direction matters here, and both nodes are compared by data; an edge whose
				// source or target data is null throws NullPointerException.
				if((source(nn).getData().equals(src.getData())) && (target(nn).getData().equals(target.getData())))
				{
					contained=true;
					break;
				}
			}
		}
		return contained;
	}
	
	public boolean containsEdge(long eid)
	{
		if(_edges!=null)
		{
			Iterator eit=edgeIterator();
			while(eit.hasNext())
			{
				Edge e=(Edge)eit.next();
				if(e.getID()==eid)
					return true;
			}
		}
		return false;
	}	
	
	/**
	 * Returns the edge containing the specified nodes, in either direction.
	 * @param src edge source node
	 * @param target edge target node
	 * @return undirected edge containing the specified source and target nodes 
	 */
	public Edge getEdge(Node src, Node target)
	{
		boolean contained=false;
		
		if(_edges!=null)
		{
			Edge nn=null;
			Iterator nit=_edges.iterator();
			while(nit.hasNext())
			{
				nn=(Edge)nit.next();
				
				Node s=source(nn);
				Node t=target(nn);
				
				// The first edge in list order that joins the two nodes in either orientation
				// wins.
				if((s.getData().equals(src.getData())) &&
						(t.getData().equals(target.getData())))
				{
					return nn;
				}
				else if((t.getData().equals(src.getData())) &&
						(s.getData().equals(target.getData())))
				{
					return nn;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the edge ignoring direction that contains the specified nodes
	 * @param n1 first node 
	 * @param n2 second node 
	 * @return undirected edge containing the specified source and target nodes 
	 */
	public Edge getUndirectedEdge(Node n1, Node n2)
	{
		boolean contained=false;
		
		if(_edges!=null)
		{
			Edge nn=null;
			Iterator nit=_edges.iterator();
			while(nit.hasNext())
			{
				nn=(Edge)nit.next();
				
				Node s=source(nn);
				Node t=target(nn);	
				
				if((s.getData().equals(n1.getData())) &&
						(t.getData().equals(n2.getData())))
				{
					return nn;
				}
				else if((t.getData().equals(n1.getData())) &&
						(s.getData().equals(n2.getData())))
				{
					return nn;
				}
			}
		}

		return null;
	}
	
	/**
	 * Returns the edge ignoring direction whose nodes hold the specified data
	 * @param n1Data data of the first node 
	 * @param n2Data data of the second node 
	 * @return undirected edge whose source and target nodes hold the data
	 * as specified
	 */	
	public Edge getUndirectedEdge(Object n1Data, Object n2Data)
	{
		boolean contained=false;
		
		if(_edges!=null)
		{
			Edge nn=null;
			Iterator nit=_edges.iterator();
			while(nit.hasNext())
			{
				nn=(Edge)nit.next();
				
				Node s=source(nn);
				Node t=target(nn);	
				
				if((s.getData().equals(n1Data)) &&
						(t.getData().equals(n2Data)))
				{
					return nn;
				}
				else if((t.getData().equals(n1Data)) &&
						(s.getData().equals(n2Data)))
				{
					return nn;
				}
			}
		}

		return null;
	}
	
	//removes edge from bag by equality
	public boolean removeEdge(Edge e)
	{
		return _edges.remove(e);
	}
	
	//removes edge from bag by its id
	public Edge removeEdge(long id)
	{
		Edge e=null;
		if(_edges!=null)
		{
			for(int i=0;i<_edges.size();i++)
			{
				e=(Edge)_edges.get(i);
				
				if(e.getID()==id)//found edge, now remove from bag
				{
					// This removes by position, so the edge's equals is never used and an equal
					// edge elsewhere in the list stays.
					_edges.remove(i);
					return e;
				}
			}
			return null;
		}
		return e;
	}

	/**
	 * Removes the specified node from the graph.
	 * @param id graph-wise unique id of node
	 */
	public void removeNode(long id)
	{
		Node n=null;
		if(_nodes!=null)
		{
			for(int i=0;i<_nodes.size();i++)
			{
				n=(Node)_nodes.get(i);
				
				if(n.getID()==id)//found node, now remove from collection
				{
					// Removing by index stops after the first node with this id; any later node
					// with the same id stays.
					_nodes.remove(i);
					return;
				}
			}
			return;
		}
		return;
	}
	
	/**
	 * Removes the specified node from the graph.
	 * @param node a Node object
	 */	
	public void removeNode(Node node)
	{
		Node n=null;
		if(_nodes!=null)
		{
			for(int i=0;i<_nodes.size();i++)
			{
				n=(Node)_nodes.get(i);
				
				// Unlike containsNode(Node), this matches by Node.equals rather than by the node's
				// data.
				if(n.equals(node))//found node, now remove from collection
				{
					_nodes.remove(i);
					break;
				}
			}
		}
	}
	
	public Iterator nodeIterator()
	{
		return _nodes.iterator();
	}
	public Iterator edgeIterator()
	{
		return _edges.iterator();
	}
	public int numberOfNodes()
	{
		return _nodes.size();
	}
	public int numberOfEdges()
	{
		return _edges.size();
	}
	
	/**
	 * Returns the first node in the graph.
	 * @return first node in the graph or null if the node collection contains no nodes
	 */
	public Node firstNode()
	{
		return(_nodes!=null && _nodes.size()>0)?(Node)_nodes.get(0):null;
	}
		
	/**
	 * Returns the first edge whose target is node n.
	 * @param n graph node
	 * @return first edge targeting node n or null if no such edge exists
	 */
	public Edge firstOutEdge(Node n)
	{
		Iterator it=_edges.iterator();
		while(it.hasNext())
		{
			Edge e=(Edge)it.next();
			if(this.target(e).equals(n))
				return e;
		}
		return null;
	}
	
	/**
	 * Returns the first edge whose source is node n.
	 * @param n graph node
	 * @return first edge starting at node n or null if no such edge exists
	 */
	public Edge firstInEdge(Node n)
	{
		Iterator it=_edges.iterator();
		while(it.hasNext())
		{
			Edge e=(Edge)it.next();
			if(this.source(e).equals(n))
				return e;
		}
		return null;
	}
	
	/**
	 * Returns the first edge in the graph.
	 * @return first edge in the graph or null if the edge collection contains no edges
	 */
	public Edge firstEdge()
	{
		return (numberOfEdges()>0) ? (Edge)_edges.get(0) : null;
	}

	/**
	 * Returns the last edge in the graph or null if the edge collection contains no edges.
	 * @return last edge in the graph or null if the edge collection contains no edges
	 */
	public Edge lastEdge()
	{
		return (numberOfEdges()>0) ? (Edge)_edges.get(numberOfEdges()-1) : null;
	}

	/**
	 * Returns the last node in the graph.
	 * @return last node in the graph or null if the node collection contains no nodes
	 */
	public Node lastNode()
	{
		return (numberOfNodes()>0) ? (Node)_nodes.get(numberOfNodes()-1) : null;
	}

	/**
	 * Returns the source node of an edge.
	 * @param e edge whose source is to be returned
	 * @return source node of the edge
	 */
	public Node source(Edge e)
	{
		return e.getSource();
	}
	
	/**
	 * Returns the target node of an edge.
	 * @param e edge whose target is to be returned
	 * @return target node of the edge
	 */	
	public Node target(Edge e)
	{
		return e.getTarget();
	}

	/**
	 * Changes the direction of an edge by swapping its source and target nodes.
	 * @param e edge whose direction is to be reversed
	 */
	public void changeDirection(Edge e)
	{
		// Both ends are read before either is set, because setting the source first would make the
		// target lookup return the new source.
		Node ns=this.source(e);
		Node nt=this.target(e);
		e.setSource(nt);
		e.setTarget(ns);
	}
	
	/**
	 * Looks up the first out edge of a node; the target found is not
	 * returned, so the result is always null.
	 * @param n node whose successor is to be determined
	 * @return null
	 */
	public Node succNode(Node n)
	{
		int i;
		int num=this.numberOfNodes();

		if(n!=null)
		{
			i = _nodes.indexOf(n);
			if (i <= num-2)
			{
				Edge fe=this.firstOutEdge(n);
				if(fe==null)
					return null;
				else
					fe.getTarget();
			}
			else if(i==num-1)
				return null;
		}
		
		return null;
	}

	/**
	 * Returns the predecessor of a node w.r.t. the order in which nodes
	 * are stored in the collection.
	 * @param n node whose predecessor is to be determined
	 * @return predecessor of n or null if none exists
	 */
	public Node predNode(Node n)
	{
		int i;
		int num=this.numberOfNodes();

		if(n!=null)
		{
			i = _nodes.indexOf(n);
			if (i > 0)
			{
				Edge fie=this.firstOutEdge(n);
				if(fie!=null)
					return fie.getSource();
				else
					return null;
			}
			else if(i==num-1)
				return null;
		}
		
		return null;
	}

	/**
	 * Determines whether the specified node is at the beginning of the
	 * node list.
	 * @param n graph node
	 * @return true if <code>n</code> is the first node in the nodes list, false - otherwise
	 */
	public boolean isFirstNode(Node n)
	{
		if(n!=null)
		{
			Node fn=this.firstNode();
			if(fn!=null)
			{
				return (n.equals(fn));
			}
			else
				return false;
		}
		else
			return false;
	}
	
	
	public List getInEdges(Node n)
	{
		List adj=new LinkedList();
		Iterator it=_edges.iterator();
		while(it.hasNext())
		{
			Edge e=(Edge)it.next();
			if(this.target(e).equals(n))
				adj.add(e);
		}
		// This gives null rather than an empty list when nothing matches; getOutDegree turns that
		// into 0.
		return (adj.size()>0 ? adj : null);
	}
	
	public List getOutEdges(Node n)
	{
		List adj=new LinkedList();
		Iterator it=_edges.iterator();
		while(it.hasNext())
		{
			Edge e=(Edge)it.next();
			if(this.source(e).equals(n))
				adj.add(e);
		}
		return (adj.size()>0 ? adj : null);
	}
	
	public int getOutDegree(Node n)
	{
		List outEdges=getOutEdges(n);
		return (outEdges!=null) ? outEdges.size() : 0;
	}
	
	/**
	 * Gets the nodes connected to n by an edge regardless of the direction of the edge.
	 * @param n graph node
	 * @return adjacent nodes or null if there are none
	 */
	public List getAdjNodes(Node n)
	{
		List adj=new LinkedList();
		Iterator it=_edges.iterator();
		while(it.hasNext())
		{
			Edge e=(Edge)it.next();
			// These two checks are separate, so a self-loop on n adds n twice, and a neighbour
			// joined by several edges appears once per edge.
			if(this.source(e).equals(n))
				adj.add(this.target(e));
			
			if(this.target(e).equals(n))
				adj.add(this.source(e));
		}
		
		return (adj.size()>0 ? adj : null);
	}
	
	/**
	 * A self-loop counts as both an in-edge and an out-edge, so it appears twice in the result.
	 */
	public List getAdjEdges(Node n)
	{
		List adj=new LinkedList();
		
		List ie=getInEdges(n);
		if(ie!=null)
		{
			adj.addAll(ie);
		}
		List oe=getOutEdges(n);
		if(oe!=null)
			adj.addAll(oe);
		
		return adj.size()>0 ? adj : null;
	}
	
	public List getOutNodes(Node n)
	{
		List adj=new LinkedList();
		Iterator it=_edges.iterator();
		while(it.hasNext())
		{
			Edge e=(Edge)it.next();
			if(this.source(e).equals(n))
				adj.add(this.target(e));
		}
		
		return (adj.size()>0 ? adj : null);
	}
	
	/**
	 * The output is one line per node, then one per edge, for example "Edge 3 (a,b)", then "meta
	 * <nodeId> <constraint>" for each metadata entry.
	 */
	public String toString()
	{
		StringBuffer sb=new StringBuffer();
		Iterator it=_nodes.iterator();
		while(it.hasNext())
		{
			Node n=(Node)it.next();
			
			sb.append(n.toString()).append(Graph.NEW_LINE);
		}
		Edge e;
		Iterator eit=_edges.iterator();
		while(eit.hasNext())
		{
			e=(Edge)eit.next();
			sb.append(Graph.EDGE).append(Graph.SPACE).append(e.getID())
				.append(Graph.SPACE).append(Graph.LEFT_BRACE)
				.append(source(e).toString()).append(Graph.COMMA).append(target(e).toString())
				.append(Graph.RIGHT_BRACE).append(Graph.NEW_LINE);
		}
		
		if(this._nodeMetadata!=null)
		{
			Iterator eit1=this._nodeMetadata.keySet().iterator();
			while(eit1.hasNext())
			{
				// Metadata keys are cast to Node here, so a key of any other type makes toString
				// throw ClassCastException.
				Node n=(Node)eit1.next();
				Object c=_nodeMetadata.get(n);
				if(c!=null)
					sb.append(Graph.METADATA).append(Graph.SPACE).append(n.getID())
						.append(Graph.SPACE).append(c.toString())
						.append(Graph.NEW_LINE);
			}
		}
		
		return sb.toString();
	}
	
	public void finalize()
	{
		this.clear();
	}
	/**
	 * The collections are emptied in place, so lists or maps handed out earlier see the change;
	 * the graph's id is kept.
	 */
	public void clear()
	{
		if(_nodes!=null)
		{
			_nodes.clear();
		}
		
		if(_edges!=null)
		{
			_edges.clear();
		}
		
		if(_nodeMetadata!=null)
			_nodeMetadata.clear();
	}
	
	public void reset()
	{

	}
	
	/**
	 * The new graph takes a fresh id from the counter, so by equals a copy never equals its
	 * source.
	 */
	public Graph copy()
	{
		Graph g=new Graph();
		copy(g);
		return g;
	}
	
	protected void copy(Graph g)
	{
		if(_nodes!=null)
		{
			Node nc;
			
			Iterator nit=_nodes.iterator();
			while(nit.hasNext())
			{
				Node n=(Node)nit.next();
				
				// Metadata is re-keyed on the copied node nc, but the metadata object itself is
				// the same reference in both graphs.
				nc=n.copy();
				
				g.addNode(nc);
				
				//copy the metadata of the starting graph
				//use the node as a key between graphs;
				//only the ones having metadata
				if(_nodeMetadata!=null)
				{
					Object c=_nodeMetadata.get(n);
					if(c!=null)
						g.addMetadata(nc,c);
				}
			}
		}
		
		if(_edges!=null)
		{
			Edge ec;
			Iterator eit=_edges.iterator();
			while(eit.hasNext())
			{
				Edge e=(Edge)eit.next();
				
				ec=e.copy();
				
				g.addEdge(ec);
			}
		}
	}
	
	/**
	 * Equality depends only on the id, not on nodes, edges or metadata.
	 */
	public boolean equals(Object other)
	{
		if(other!=null && other instanceof Graph)
		{
			Graph qdg=(Graph)other;
			return qdg.getID()==this.getID();
		}
		return false;
	}
	
	/**
	 * The counter is written after the default fields, and readObject reads it in the same order;
	 * the two must stay in step.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeInt(Graph.idCounter);
	}
	
	/**
	 * Reading a graph raises the shared counter to its value at write time, if that is higher,
	 * so graphs created afterwards never take the id of a graph that exists already.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		Graph.idCounter=Math.max(Graph.idCounter, in.readInt());
	}
}
