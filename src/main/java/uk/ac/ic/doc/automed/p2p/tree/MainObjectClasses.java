package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The classes of the objects a tree was made from, each once, in the order they
 * were added: written as &lt;MainObjectClasses&gt; with a &lt;class id="..."/&gt;
 * per class.
 */
public class MainObjectClasses extends TreeNode {

	private List classes = new ArrayList();

	public MainObjectClasses() {
		super(TreeNode.MAIN_OBJECT_CLASSES);
	}

	public void addClass(Class c) {
		// Class equality is identity, so each class is kept once, in the position of its first
		// addition.
		if (!classes.contains(c))
			classes.add(c);
	}

	public List getClasses() {
		// Returns a copy, so callers cannot change the held list.
		return new ArrayList(classes);
	}

	protected Node getXMLNode(Document document) {
		Element node = document.createElement(TreeNode.MAIN_OBJECT_CLASSES);
		for (Iterator it = classes.iterator(); it.hasNext();) {
			Element c = document.createElement(TreeNode.CLASS);
			// Writes the class's fully qualified name.
			c.setAttribute(TreeNode.ID, ((Class) it.next()).getName());
			node.appendChild(c);
		}
		return node;
	}

	protected boolean isValidChild(TreeNode child) {
		return false;
	}
}
