package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A list of values, such as the objects of a collection attribute. The values keep
 * their order and equal values are all kept. Written as &lt;objectList&gt;.
 */
public class ValueList extends Value {

	/**
	 * Children are kept here through placeChild, in the order added and with duplicates.
	 */
	private List values = new ArrayList();

	public ValueList(String id) {
		super(id);
	}

	protected void placeChild(TreeNode child) {
		values.add(child);
	}

	public List getChildren() {
		// A copy, so callers cannot change the list.
		return new ArrayList(values);
	}

	/**
	 * @return the references of the list, including those in nested lists
	 */
	public List getAllReferences() {
		List refs = new ArrayList();
		for (Iterator it = values.iterator(); it.hasNext();) {
			Object v = it.next();
			// Depth first: the references of a nested list appear at that list's position.
			if (v instanceof Reference)
				refs.add(v);
			else if (v instanceof ValueList)
				refs.addAll(((ValueList) v).getAllReferences());
		}
		return refs;
	}

	protected Node getXMLNode(Document document) {
		// Unlike Value, no id attribute is written.
		Element node = document.createElement(TreeNode.OBJECT_LIST);
		for (Iterator it = values.iterator(); it.hasNext();)
			node.appendChild(((Value) it.next()).getXMLNode(document));
		return node;
	}

	protected boolean isValidChild(TreeNode child) {
		// getXMLNode casts every child to Value, which relies on this check.
		return child instanceof Value;
	}
}
