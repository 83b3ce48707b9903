package uk.ac.ic.doc.automed.util.graph.impl;

import java.io.Serializable;

/**
 * A graph node: a numeric id taken from a counter shared by all nodes, an optional name and a data
 * object. A copy keeps the id, name and data, so a node and its copies are equal.
 */
public class Node implements Serializable {
	private static final long serialVersionUID = 3892781670000000052L;
	/**
	 * One counter for all nodes, subclasses included; the first id is 1.
	 */
	private static long idCounter = 0;
	protected long id;
	protected String name;
	private Object data;

	public Node(Object data) {
		this(null, data);
	}

	public Node(String name, Object data) {
		this.name = name;
		this.data = data;
		id = nextID();
	}

	private static synchronized long nextID() {
		// Synchronized, so nodes made on different threads never get the same id.
		return ++idCounter;
	}

	public long getID() {
		return id;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/** The name, or the text of the data when no name was given. */
	public String getName() {
		return name != null ? name : (data != null ? data.toString() : null);
	}

	public void setName(String name) {
		this.name = name;
	}

	public Node copy() {
		Node n = new Node(name, data);
		// Keeping the id makes the copy equal the original.
		n.id = id;
		return n;
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		// The classes must match exactly, so a Node never equals a DNode with the same id and
		// data.
		if (o == null || o.getClass() != getClass())
			return false;
		Node n = (Node) o;
		return n.id == id && (data == null ? n.data == null : data.equals(n.data));
	}

	public int hashCode() {
		// The data's hash when there is data, else the id cut to an int. Equal nodes have the same
		// id and equal data, so they hash alike.
		return data != null ? data.hashCode() : (int) id;
	}

	public String toString() {
		return String.valueOf(getName());
	}
}
