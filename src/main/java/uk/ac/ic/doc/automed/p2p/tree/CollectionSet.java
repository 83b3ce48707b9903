package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The collections of a tree, one per object class: written as &lt;CollectionSet&gt;.
 */
public class CollectionSet extends TreeNode {

	public CollectionSet() {
		super(TreeNode.COLLECTION_SET);
	}

	/**
	 * Puts the object into the collection of its class, made when missing.
	 */
	public void addObject(AutoMedObject object) throws AutoMedTreeException {
		Class c = object.getObjectClass();
		// Collections are keyed by class, so there is at most one collection per object class.
		ObjectCollection collection = (ObjectCollection) getChild(c);
		if (collection == null) {
			collection = new ObjectCollection(c);
			addChild(collection);
		}
		collection.addChild(object);
	}

	/**
	 * @return the object the reference points to, or null when it is not in this set
	 */
	public AutoMedObject getAutoMedObject(Reference ref) {
		ObjectCollection collection = (ObjectCollection) getChild(ref.getObjectClass());
		// Within its collection, an object is found by the reference's key.
		return collection == null ? null : (AutoMedObject) collection.getChild(ref.getKey());
	}

	/**
	 * @return the objects of the references, with null for those not in this set
	 */
	public List getAutoMedObjects(List refs) {
		List objects = new ArrayList();
		// The result keeps the order and size of refs; null stands in place so positions line up.
		for (Iterator it = refs.iterator(); it.hasNext();)
			objects.add(getAutoMedObject((Reference) it.next()));
		return objects;
	}

	/**
	 * Links each local reference and the object it points to in this set: the
	 * live object known to one of them is given to the other.
	 */
	public void completeTree() throws AutoMedTreeException {
		for (Iterator cit = getChildren().iterator(); cit.hasNext();) {
			ObjectCollection collection = (ObjectCollection) cit.next();
			for (Iterator oit = collection.getChildren().iterator(); oit.hasNext();) {
				List refs = ((AutoMedObject) oit.next()).getAllReferences();
				for (Iterator rit = refs.iterator(); rit.hasNext();) {
					Reference ref = (Reference) rit.next();
					// Global references are skipped; only local ones are resolved in this set.
					AutoMedObject target = ref.isGlobal() ? null : getAutoMedObject(ref);
					if (target == null)
						continue;
					// The object's live object wins. A reference's live object is copied only when
					// the object has none, and when both are set, neither is changed.
					if (target.getRealObject() == null)
						target.setRealObject(ref.getRealObject());
					else if (ref.getRealObject() == null)
						ref.setRealObject(target.getRealObject());
				}
			}
		}
	}

	protected Node getXMLNode(Document document) {
		Element node = document.createElement(TreeNode.COLLECTION_SET);
		for (Iterator it = getChildren().iterator(); it.hasNext();)
			node.appendChild(((ObjectCollection) it.next()).getXMLNode(document));
		return node;
	}

	protected boolean isValidChild(TreeNode child) {
		return child instanceof ObjectCollection;
	}
}
