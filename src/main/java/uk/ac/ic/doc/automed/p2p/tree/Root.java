package uk.ac.ic.doc.automed.p2p.tree;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import uk.ac.ic.doc.automed.p2p.util.XmlHandler;
import uk.ac.ic.doc.automed.reps.PersistentObject;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * <p>"The Root represents a scheme of objects, which is called"
 * "The ObjectDefinition Tree. The ObjectDefinition Trees are here as
 * "an XML representation of the object definitions"</p>
 *
 */
public class Root extends TreeNode {
	// TODO Logging
	CollectionSet collectionSet;
	/**
	 * Records the runtime classes of objects added through addObject. These are written out before
	 * the collections.
	 */
	MainObjectClasses mainClasses = new MainObjectClasses();
	
	/**
	 *Constructor
	 */
	public Root(){
		// The default id is the tag TreeBuilder.buildTree requires, so only a Root built this way
		// reads back from its XML.
		this("ObjectDefinition");
	}
	/**
	 * Constructor
	 * @param description
	 */
	public Root(String description) {
		super(description);
		collectionSet = new CollectionSet();

		Logger.debug(debugString());
	}
	/**
	 * @param c
	 */
	protected void addMainClass(Class c) {
		mainClasses.addClass(c);	
	}
	/**
	 * @param out
	 * @throws IOException
	 */
	public void serialize(OutputStream out) throws IOException{
		Document document = getXMLDocument();
		XmlHandler.serialize(document, out);
	}
	
	/**
	 * @param ref
	 * @return
	 * 	The AutoMedObject from the tree pointed to by ref, or null if ref does 
	 *  not point to an object in this tree.
	 */
	public AutoMedObject getAutoMedObject(Reference ref) {		
		return collectionSet.getAutoMedObject(ref);		
	}
	
	/**
	 * @param refList
	 * @return
	 * 	The List of AutoMedObjects corresponding to refList - see getAutoMedObject()
	 */
	public List getAutoMedObjects(List refList) {
		return collectionSet.getAutoMedObjects(refList);
	}
	
	/**
	* Completes the tree by dereferencing local references to their 
	* corresponding AutoMedObjects in the tree 
	* @throws AutoMedTreeException
	*/
	public void completeTree() throws AutoMedTreeException { 	
        collectionSet.completeTree();
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.tree.TreeNode#getXMLNode(org.w3c.dom.Document)
	 */
	public Node getXMLNode(Document document) {
		// The root element is named after this node's id. MainObjectClasses is appended before
		// CollectionSet, although TreeBuilder accepts either order.
		Element root = document.createElement(getId().toString());
		Node child = mainClasses.getXMLNode(document);
		root.appendChild(child);
		child = collectionSet.getXMLNode(document);
		root.appendChild(child);
		return root;
	}
	
	/**
	 * 	Creates a new XMLDocument in a TreeDocument containing the Root 
	 */
	public Document getXMLDocument() {
		Document document = XmlHandler.newDocument();
		Node root = getXMLNode(document);
		document.appendChild(root);
		return document;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.tree.TreeNode#isValidChild(uk.ac.ic.doc.automed.p2p.tree.TreeNode)
	 */
	protected boolean isValidChild(TreeNode child) {
		// Collections and main classes are held in their own fields, so addChild on a Root always
		// throws.
		return false;	
	}
	
    /**
     * @param object
     * @throws AutoMedTreeException
     */
    //TODO dump a Collection of objects as a whole
    protected void addObject(PersistentObject object) throws AutoMedTreeException{
    	// The check is needed here because createObjectNode reads the key of the object.
    	if (object == null) {
    	  throw new AutoMedTreeException("Tree objects must not null objects");
    	}
        AutoMedObject obNode = createObjectNode(object);
  		collectionSet.addObject(obNode);
  		// The runtime class is recorded, so a subclass instance is listed under its own class.
  		addMainClass(object.getClass());
    }
    
    
    /**
     * @param collection
     * @throws AutoMedTreeException
     */
    protected void addObjectCollection(ObjectCollection collection) throws AutoMedTreeException {
    	collectionSet.addChild(collection);
    }
    
    public List getMainClasses() {
      return mainClasses.getClasses();	
    }
    
	public String debugString() {
		String string = "Root.java";
		return string;
	}
	
	/**
	 * @param c
	 * @return
	 */
	public ObjectCollection getCollectionForClass(Class c) {
		// Builders treat a null result as "no collection for c".
		return (ObjectCollection) collectionSet.getChild(c);
	}
}
