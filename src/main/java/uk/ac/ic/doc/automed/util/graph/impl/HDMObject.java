package uk.ac.ic.doc.automed.util.graph.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.p2p.reps.SchemaObjectI;

/**
 * An HDM object of an {@link HDMGraph}: a node &lt;&lt;n&gt;&gt;, an edge &lt;&lt;e,n1,n2&gt;&gt; or a
 * constraint over other objects. Its scheme definition is its name followed by the objects it
 * is defined over; its construct type is "node" when it has none, else "edge" unless set. Two
 * objects are equal when they have the same peer, schema and scheme text.
 */
public class HDMObject extends DNode implements SchemaObjectI {
	private static final long serialVersionUID = 3892781670000000055L;

	public static final String NODE = "node";
	public static final String EDGE = "edge";
	public static final String CONSTRAINT = "constraint";

	/**
	 * Positions make up the scheme text that equals and hashCode use, so changing them while the
	 * object is a HashMap key or in a HashSet loses it there.
	 */
	private List schemePos = new ArrayList();
	private String constructType;
	private String peer;
	private String schema;

	public HDMObject(String name, Object data) {
		super(name, data);
	}

	public HDMObject(String name, Object data, String schemaObjectTypeName) {
		super(name, data, schemaObjectTypeName);
	}

	public HDMObject(String name, String constructType, String schemaObjectTypeName, String peer, String schema) {
		super(name, null, schemaObjectTypeName);
		this.constructType = constructType;
		this.peer = peer;
		this.schema = schema;
	}

	public void addSchemePos(HDMObject o) {
		schemePos.add(o);
	}

	public int indexOf(HDMObject o) {
		int i = schemePos.indexOf(o);
		// Positions count from 1, since entry 0 of the scheme definition is the name.
		return i < 0 ? -1 : i + 1;
	}

	public void replace(HDMObject oldobj, HDMObject newobj) {
		int i = schemePos.indexOf(oldobj);
		// Only the first occurrence is replaced.
		if (i >= 0)
			schemePos.set(i, newobj);
	}

	/**
	 * The name followed by the objects this one is defined over.
	 */
	public List getSchemeDefinition() {
		List l = new ArrayList();
		l.add(getName());
		l.addAll(schemePos);
		return l;
	}

	public Object[] getSchemeDefinition(int fromIndex) {
		List l = getSchemeDefinition();
		return l.subList(fromIndex, l.size()).toArray();
	}

	public String getConstructType() {
		if (constructType != null)
			return constructType;
		// With no construct type set, no positions means node and any positions mean edge; a
		// constraint needs its type set.
		return schemePos.isEmpty() ? NODE : EDGE;
	}

	public void setConstructType(String constructType) {
		this.constructType = constructType;
	}

	public boolean isConstructType(String type) {
		return getConstructType().equals(type);
	}

	public String getPeer() {
		return peer;
	}

	public void setPeer(String peer) {
		this.peer = peer;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	/**
	 * The peer and schema the object belongs to, as peer:schema.
	 */
	public String getSchemaIdentifier() {
		return peer + ":" + schema;
	}

	/**
	 * The scheme text: &lt;&lt;name,&lt;&lt;pos1&gt;&gt;,...&gt;&gt; (positions that are nodes give their name
	 * only: &lt;&lt;e,n1,n2&gt;&gt;).
	 */
	public String getSchemeNamesString() {
		StringBuilder sb = new StringBuilder("<<").append(getName());
		for (Iterator it = schemePos.iterator(); it.hasNext();) {
			HDMObject o = (HDMObject) it.next();
			sb.append(',');
			// Nodes give their bare name and other objects their bracketed text: an edge over a
			// and b reads <<e,a,b>>; one over that edge and c reads <<f,<<e,a,b>>,c>>.
			if (o.isConstructType(NODE))
				sb.append(o.getName());
			else
				sb.append(o.getSchemeNamesString());
		}
		return sb.append(">>").toString();
	}

	/**
	 * The scheme text, prefixed with peer:schema: when appendSchema is set.
	 */
	public String getSchemeNamesString(boolean appendSchema) {
		// The prefix is left out when schema is null, even if appendSchema is set.
		return appendSchema && schema != null ? getSchemaIdentifier() + ":" + getSchemeNamesString()
			: getSchemeNamesString();
	}

	public String getLabel() {
		return getName();
	}

	public boolean appearsInSchemeOf(SchemaObjectI so) {
		return so instanceof HDMObject && ((HDMObject) so).schemePos.contains(this);
	}

	public SchemeInfo getAsSchemeInfo() {
		return new SchemeInfo(peer, schema, "hdm", getConstructType(), getSchemeNamesString(), getSchemaObjectTypeName());
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof HDMObject))
			return false;
		HDMObject h = (HDMObject) o;
		// Id, data and construct type are ignored; only peer, schema and scheme text count.
		return getSchemaIdentifier().equals(h.getSchemaIdentifier())
			&& getSchemeNamesString().equals(h.getSchemeNamesString());
	}

	public int hashCode() {
		// Hashes the scheme text only; equal objects have equal text, so this agrees with equals.
		return getSchemeNamesString().hashCode();
	}

	public Node copy() {
		HDMObject o = new HDMObject(getName(), constructType, getSchemaObjectTypeName(), peer, schema);
		o.id = id;
		o.setData(getData());
		// The copy shares its position objects with this one.
		o.schemePos.addAll(schemePos);
		return o;
	}

	public String toString() {
		return getSchemeNamesString();
	}
}
