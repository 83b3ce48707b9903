package uk.ac.ic.doc.automed.p2p.tree;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The objects of one class in a tree, keyed by their persistent keys: written as
 * &lt;Collection class="..."&gt;.
 */
public class ObjectCollection extends TreeNode {

	/**
	 * @param objectClass the class of the objects, which is also the id
	 */
	public ObjectCollection(Class objectClass) {
		// The class object itself is the node's id; getXMLNode casts it back.
		super(objectClass);
	}

	protected Node getXMLNode(Document document) {
		Element node = document.createElement(TreeNode.COLLECTION);
		// The class is written by its fully qualified name.
		node.setAttribute(TreeNode.CLASS, ((Class) getId()).getName());
		for (Iterator it = getChildren().iterator(); it.hasNext();)
			node.appendChild(((AutoMedObject) it.next()).getXMLNode(document));
		return node;
	}

	protected boolean isValidChild(TreeNode child) {
		// getXMLNode casts every child to AutoMedObject, which relies on this check.
		return child instanceof AutoMedObject;
	}
}
