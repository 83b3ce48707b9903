package uk.ac.ic.doc.automed.p2p.tree;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import uk.ac.ic.doc.automed.reps.PersistentKey;
import uk.ac.ic.doc.automed.reps.PersistentObject;

//TODO Render constructors consistent

/**
 * Objects of this class correspond to Values that reference other objects
 * in the tree. They refer to an AutoMedObject etither in this tree or another
 * and may carry a "live" reference to that object, i.e one in an open AutoMed
 * session.
 */
public class Reference extends Value {	
	private PersistentObject realObject;
	private boolean isGlobal;
	
	/**
	 * Create a reference from global or local key and the tree in which it
	 * is contained
	 * @param key the key referenced objexct
	 * @param isGlobal a flag that signifies whether the referenced object is global or local 
	 */
	public Reference(PersistentKey key, boolean isGlobal) {
		// Created without a live object; getRealObject returns null until setRealObject is called.
		super(key);
		setGlobal(isGlobal);
		setRealObject(null);
	}
	
	/**
	 * Create a reference from global or local object and the tree in which it
	 * is contained. 
	 * @param realObject the object referenced objexct
	 * @param isGlobal a flag that signifies whether the referenced object is global or local 
	 */
	public Reference(PersistentObject realObject, boolean isGlobal) {
		// realObject must not be null, since its key is read here.
		super(realObject.getKey());
		setGlobal(isGlobal);
		setRealObject(realObject);
	}
	
	public boolean isGlobal() {
		return isGlobal;
	}
	public void setGlobal(boolean isGlobal) {
		this.isGlobal = isGlobal;
	}
	/**
	 * @return the key with witch this object was created
	 */
	public PersistentKey getKey() {
		// Both constructors pass a PersistentKey as the id, so this cast holds as long as setId is
		// not used on a reference.
		return (PersistentKey) getId();
	}
	/**
	 * @return the class of the object referenced
	 */
	public Class getObjectClass (){
		return ((PersistentKey) getKey()).getObjectClass();
	}
	
	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.tree.Value#getXMLNode(org.w3c.dom.Document)
	 */
	protected Node getXMLNode(Document document) {
		Element node = document.createElement(TreeNode.REF);
		// Global is written as "1" or "0". TreeBuilder reads it back with Integer.parseInt and
		// treats any non-zero value as global.
		node.setAttribute(TreeNode.GLOBAL, (isGlobal() ? "1" : "0"));
		node.setAttribute(TreeNode.ID, getKey().getKeyId());
		// The class name is written so TreeBuilder can load it with Class.forName when rebuilding
		// the key.
		node.setAttribute(TreeNode.CLASS, getObjectClass().getName());	
		
		return node;
	}
	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.tree.Value#isValidChild(uk.ac.ic.doc.automed.p2p.tree.TreeNode)
	 */
	protected boolean isValidChild(TreeNode child) {
		// A reference is a leaf: addChild on it always throws.
		return false;
	}
	public PersistentObject getRealObject() {
		return realObject;
	}
	public void setRealObject(PersistentObject realObject) {
		this.realObject = realObject;
	}

}
