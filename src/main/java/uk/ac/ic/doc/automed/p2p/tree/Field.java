package uk.ac.ic.doc.automed.p2p.tree;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A named attribute of an object, holding one value: written as
 * &lt;field id="name"&gt; with the value inside.
 */
public class Field extends TreeNode {

	private Value value;

	/**
	 * @param name  the attribute name
	 * @param value the value, or null for none
	 */
	public Field(String name, Value value) {
		super(name);
		this.value = value;
		// The value is told its field so it knows its parent.
		if (value != null)
			value.setParent(this);
	}

	public Value getValue() {
		return value;
	}

	protected Node getXMLNode(Document document) {
		Element node = document.createElement(TreeNode.FIELD);
		// The field's name becomes the id attribute. With no value, the element is written empty.
		node.setAttribute(TreeNode.ID, getId().toString());
		if (value != null)
			node.appendChild(value.getXMLNode(document));
		return node;
	}

	/**
	 * The value is given to the constructor; a field takes no children.
	 */
	protected boolean isValidChild(TreeNode child) {
		return false;
	}
}
