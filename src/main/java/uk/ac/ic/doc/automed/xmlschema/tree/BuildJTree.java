package uk.ac.ic.doc.automed.xmlschema.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

import uk.ac.ic.doc.automed.wrappers.xsdomobject.Attribute;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Document;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Element;

/**
 * Builds the Swing tree of an XML Schema Document: the root element on top; below an element
 * whose type is one of the document's complex types, that complex type, and below a complex
 * type its elements (in turn expanded the same way) and its attributes. Each node's user object
 * is the XSDOMObject it shows.
 */
public class BuildJTree {

	private Document doc;

	public BuildJTree(Document doc) {
		this.doc = doc;
	}

	public DefaultMutableTreeNode createJTree() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(doc.getRoot());
		// Assumes the document has a root element.
		addType(root, doc.getRoot().getType(), new HashSet());
		return root;
	}

	/** Adds the complex type of that name (if the document has it) below node. */
	private void addType(DefaultMutableTreeNode node, String typeName, Set seen) {
		ComplexType t = typeName == null ? null : doc.getRootType(typeName);
		// A type already on the current branch is skipped, so recursive types cannot loop forever.
		if (t == null || seen.contains(t))
			return;
		seen.add(t);
		DefaultMutableTreeNode tn = new DefaultMutableTreeNode(t);
		node.add(tn);
		ArrayList children = t.getChildren();
		for (int i = 0; i < children.size(); i++) {
			Element e = (Element) children.get(i);
			DefaultMutableTreeNode en = new DefaultMutableTreeNode(e);
			tn.add(en);
			// Elements come before attributes under each type.
			addType(en, e.getType(), seen);
		}
		ArrayList atts = t.getChildAttributes();
		for (int i = 0; i < atts.size(); i++)
			tn.add(new DefaultMutableTreeNode((Attribute) atts.get(i)));
		// Removed on return, so the same type can still appear in other branches.
		seen.remove(t);
	}
}
