package uk.ac.ic.doc.automed.util.graph.impl;

/**
 * A data node that also carries the type name of the schema object it stands for.
 */
public class DNode extends Node {
	private static final long serialVersionUID = 3892781670000000053L;
	private String schemaObjectTypeName;

	public DNode(String name, Object data) {
		super(name, data);
	}

	public DNode(String name, Object data, String schemaObjectTypeName) {
		super(name, data);
		this.schemaObjectTypeName = schemaObjectTypeName;
	}

	public String getSchemaObjectTypeName() {
		return schemaObjectTypeName;
	}

	public void setSchemaObjectTypeName(String typeName) {
		schemaObjectTypeName = typeName;
	}

	/**
	 * The copy keeps the id, so it equals this node when the data are equal; the type name is
	 * copied as well.
	 */
	public Node copy() {
		DNode n = new DNode(name, getData(), schemaObjectTypeName);
		n.id = id;
		return n;
	}
}
