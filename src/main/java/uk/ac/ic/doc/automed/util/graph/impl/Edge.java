/*
 * An edge keeps its name, source and target as positions 0, 1 and 2 of one vector, the scheme
 * definition, which may grow with more entries, plus a data payload and an integer tag. Each edge
 * built through a public or protected constructor takes the next id from a static counter, and
 * serialization writes that counter so reading edges back never reuses ids. copy() duplicates the
 * scheme deeply but keeps the id, so a copy equals its original. Text output lists the scheme
 * entries separated by commas, prefixed by "e" and the id.
 */
package uk.ac.ic.doc.automed.util.graph.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Edge implements Serializable {
	private static final long serialVersionUID = 3892781670000000051L;
	private long id;
	/**
	 * Only the five-argument constructor increments this counter; copy() and the no-argument
	 * constructor leave it unchanged.
	 */
	private static long idCounter = 0;
	private Vector schemeDef;
	private Object data;
    private int tag;
    /**
     * The three-node constructors default to TAG_NORMAL; isJoin() tests for TAG_JOIN.
     */
    public static int TAG_NORMAL = 0;
    public static int TAG_JOIN = 1;
    public static int TAG_EQUI = 2;
	private static final String OPEN_MARK = "<<";
	private static final String CLOSE_MARK = ">>";
	private static final String comma = ",";
	private static final String colon = ":";
	private static final String prefix = "e";

    /**
     * Leaves id at 0 because it skips the counter; copy() sets the id afterwards.
     */
    private Edge() {
        
    }
    
    /**
     * The scheme holds only the name, so getSource() and getTarget() fail until positions 1 and 2
     * are added with addSchemePos().
     */
    protected Edge(String name) {
        this(name, null, null, TAG_NORMAL, null);
    }
    
	public Edge(Node source, Node target, Object data) {
		this(source, target, Edge.TAG_NORMAL, data);
	}

	public Edge(Node source, Node target, int tag, Object data) {
        this(null, source, target, tag, data);
	}
	
	private Edge(String name, Node source, Node target, int tag, Object data) {
		schemeDef = new Vector();
		if(name!=null)
			schemeDef.add(name);
		else 
			schemeDef.add("_");
		// Null nodes are skipped rather than stored, so a null source with a non-null target puts
		// the target at position 1.
		if (source != null)
			schemeDef.add(source);
		if (target != null)
			schemeDef.add(target);
		this.data = data;
		this.tag = tag;
		// Ids come from one counter shared by all edges, starting at 1. Deserializing an edge
		// may advance this counter.
		idCounter += 1;
		id = idCounter;
	}

    public void setTag(int tag) {
        this.tag = tag;
    }
    
    public int getTag() {
        return tag;
    }
    
    public Node getSource() { 
        return (Node) schemeDef.get(1);
    }

    public Node getTarget() {
        return (Node) schemeDef.get(2);
    }

    /**
     * Any node that is not equal to the source, even one matching neither end, yields the source.
     */
    public Node getOtherNode(Node n) {
        if (getSource().equals(n))
            return getTarget();
        else
            return getSource();
    }
    
    protected void setSource(Node source) {
        schemeDef.set(1, source);
    }

    protected void setTarget(Node target) {
        schemeDef.set(2, target);
    }
	
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
	
	/**
	 * For id 3 with name "_" and nodes whose toString gives A and B, verbose output is
	 * "e3:<<_,A,B>>" and non-verbose output is "e3:_,A,B".
	 */
	public String toString(boolean verbose) {
        String toStr = null;
        if (verbose)
            toStr = prefix + id + colon + getHDMString();
        else
            toStr = prefix + id + colon + getSchemeString();
		return toStr;
	}
    
    public String toString() {
        return toString(true);
    }
	
	public String getHDMString() {
		return OPEN_MARK + getSchemeString() + CLOSE_MARK;
	}

	private String getSchemeString() {
		StringBuffer sb = new StringBuffer();
		Iterator it = schemeDef.iterator();
		while (it.hasNext()) {
			sb.append(it.next().toString() + comma);
		}
		// Drops the trailing comma; the constructors always store a name, so the buffer is never
		// empty here.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	public void setSchemePos(Object o, int index) {
		schemeDef.setElementAt(o, index);
	}

	public void addSchemePos(Object o) {
		schemeDef.add(o);
	}

	public void replace(Object oldobj, Object newobj) {
		if (schemeDef != null) {
			int ind = indexOf(oldobj);
			setSchemePos(newobj, ind);
		}
	}

	//find the index of the given object in the scheme definition
	public int indexOf(Object o) {
		return schemeDef.indexOf(o);
	}

	void setSchemeDefinition(Object[] schemeDef) {
        if (this.schemeDef != null)
            this.schemeDef.clear();
        else
            this.schemeDef = new Vector();
        
        Collections.addAll(this.schemeDef, schemeDef);
	}

	public Vector getSchemeDefinition() {
		return schemeDef;
	}

	/**
	 * With fromIndex 1 on a three-entry scheme this returns {source, target}.
	 */
	public Object[] getSchemeDefinition(int fromIndex) {
		int s = schemeDef.size();
		Object[] objs = new Object[s - fromIndex];
		for (int i = fromIndex; i < s; i++)
			objs[i - fromIndex] = schemeDef.get(i);
		return objs;
	}

	public Object getSchemePos(int index) {
		// Out-of-range indexes give null instead of an exception, which hashCode() relies on.
		if (index < 0 || index >= schemeDef.size())
			return null;
		return schemeDef.get(index);
	}

	/**
	 * Hashes only the target's data, matching the data comparison that equals() falls back to; a
	 * missing or non-Node position 2, or null data, gives 0.
	 */
	public int hashCode() {
		Object t = getSchemePos(2);
		if (t instanceof Node && ((Node) t).getData() != null)
			return ((Node) t).getData().hashCode();
		return 0;
	}

	public boolean isJoin() {
		return tag == TAG_JOIN;
	}
    
    public long getID() {
        return id;
    }
    
    //edges are equal if they share an id or their targets hold equal data
    public boolean equals(Object obj) {
        if(obj==null || !(obj instanceof Edge))
            return false;
        // Both edges need a target at position 2, and this edge's target data must be non-null
        // when the ids differ.
        Node myTarget = getTarget();
        Edge you = (Edge)obj;
        Node yourTarget = you.getTarget();
        Object myTargetData = myTarget.getData();
        Object yourTargetData = yourTarget.getData();
        long myID = getID();
        long yourID = you.getID();
        boolean equal = (myID == yourID);
        if(!equal)
            equal = myTargetData.equals(yourTargetData);
        return equal;
    }
    
	/**
	 * List data goes into a new ArrayList holding the same elements; any other data object is
	 * shared with the copy.
	 */
	public Edge copy() {
		int newTag = tag;
		Object ndata = null;
		if(data!=null)
			if (data instanceof List) {
				ndata = new ArrayList();
				((List) ndata).addAll((List) data);
			} else
				ndata = data;
        // The private constructor bypasses the counter, so the copy can keep the original id.
        Edge ec = new Edge();
        ec.id = id;
        ec.schemeDef = new Vector();
        Object o = null;
        Iterator it = schemeDef.iterator();
        while (it.hasNext()) {
            o = it.next();
            // Only String, Node and Edge entries are copied; entries of any other type are left
            // out of the copy.
            if (o instanceof String)
                ec.schemeDef.add(o.toString());
            else if (o instanceof Node)
                ec.schemeDef.add(((Node) o).copy());
            else if (o instanceof Edge)
                ec.schemeDef.add(((Edge) o).copy());
        }
        ec.data = ndata;
        ec.tag = newTag;
		return ec;
	}
	
	//stores the static idCounter along with the edge
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Written after the default fields, so readObject() must read it after
		// defaultReadObject().
		out.writeInt((int)idCounter);
	}
	
	//restores the static idCounter stored along with the edge
	private void readObject(ObjectInputStream in) 
	throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Ids handed out after reading continue from the larger of the current counter and the
		// counter value stored at write time.
		idCounter = Math.max(idCounter, in.readInt());
	}

}
