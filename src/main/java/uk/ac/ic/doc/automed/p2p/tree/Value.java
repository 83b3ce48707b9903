package uk.ac.ic.doc.automed.p2p.tree;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A simple value of a field, kept as its text: written as &lt;value id="text"/&gt;.
 */
public class Value extends TreeNode {

	/**
	 * @param id the value: its text, or for a reference the key of the object
	 */
	public Value(Object id) {
		super(id);
	}

	protected Node getXMLNode(Document document) {
		Element node = document.createElement(TreeNode.VALUE);
		// The id is written through toString, so it must not be null.
		node.setAttribute(TreeNode.ID, getId().toString());
		return node;
	}

	/**
	 * A value is a leaf.
	 */
	protected boolean isValidChild(TreeNode child) {
		// Any child is refused.
		return false;
	}
}
