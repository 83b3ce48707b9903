package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import uk.ac.ic.doc.automed.p2p.util.XmlHandler;
import uk.ac.ic.doc.automed.reps.PersistentObject;

/** A Structure for the class definitions tree. This helps to runtime AutoMed
 * objects and the class instances. The Objects in the tree may consist of 
 * Metadata Reference objects visit loops in the metadata structure
 *
 */
public abstract class TreeNode {
	public static final String OBJECT_DEFINITION = "ObjectDefinition";
	public static final String COLLECTION_SET = "CollectionSet";
	public static final String MAIN_OBJECT_CLASSES = "MainObjectClasses";
	public static final String COLLECTION = "Collection";
	public static final String LIST = "list";
	public static final String OBJECT = "object";
	public static final String ID = "id";
	public static final String FIELD = "field";
	public static final String CLASS = "class";
	public static final String GLOBAL = "global";
	public static final String REF = "ref";
	public static final String VALUE = "value";
	public static final String OBJECT_LIST = "objectList";
	
	/** Hashmap holding the children of this TreeNode
	 */
	protected Map children;
	
	protected Object id;
	protected TreeNode parent;
	
	/**
	 * Constructor
	 * @param id
	 */
	public TreeNode(Object id){
		this.id = id;
		// Children are keyed by id. A child whose id equals an existing one replaces it, and
		// insertion order is not kept.
		children = new HashMap();
	}
	
	/**
	 * @return
	 */
	public List getChildren(){
			// Returns a fresh copy, so changing the list does not change the node.
			return new ArrayList(children.values());
	}
	/**
	 * @return
	 */
	public Object getId(){
		return id;
	}
	/**
	 * @param id
	 */
	protected void setId(String id) {
		this.id = id;
	}
	/**
	 * @param parent
	 */
	protected void setParent(TreeNode parent){
		this.parent = parent;
	}
	
	/**
	 *@param child - adds a child of this AutoMedObject
	 *@throws AutoMedTreeException
	 *     if this node is not allowed as a child of th node on which the method is
	 *     called.  
	 */
	public void addChild (TreeNode child) throws AutoMedTreeException {
		// The child is stored before its parent link is set. An invalid child throws and is
		// neither stored nor linked.
		if (isValidChild(child)){
			placeChild(child);
			child.setParent(this);
		} else {
			throw new AutoMedTreeException("TreeNode " + child + " cannot be child of " + this);
		}	
	}
	
	/** 
	 * Add a child to the appropriate container. E.g the children may be stored in a Map, List, or
	 * have a dedicated field.
	 * @param child
	 */
	protected void placeChild(TreeNode child) {
		children.put(child.getId(), child);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return getId().toString();
	}
	
	/**
	 * @param id
	 * @return
	 * 	The child node with id id, or null if there is no such child
	 */
	public TreeNode getChild(Object id) {
		return (TreeNode) children.get(id);
	}
	
	/**
	 * @param po
	 * @return
	 * @throws AutoMedTreeException
	 */
	protected static AutoMedObject createObjectNode(PersistentObject po) 
	    throws AutoMedTreeException {
		AutoMedObject objectNode = new AutoMedObject(po.getKey());
		Map attributes = po.getPersistentAttributes();
		Object key;
		for (Iterator it = attributes.keySet().iterator(); it.hasNext();) {
			key = it.next();
			Object value = attributes.get(key);
			// Null attributes are left out, so the node has no field for them at all.
			if (value != null) {
			   Value valueNode = getValueNode(value);
			   Field field = new Field(key.toString(), valueNode);
			   objectNode.addChild(field);
			}
		}
		return objectNode;
	}
	
	/**
	 * @param po
	 * @return
	 * @throws AutoMedTreeException
	 */
	public static Root createTree(PersistentObject po) throws AutoMedTreeException {
	   return createTree(new PersistentObject[] {po});
	}
	
	/**
	 * @param persistentObjects
	 * @return
	 * @throws AutoMedTreeException
	 */
	//TODO associate global reference with it
	public static Root createTree(PersistentObject[] persistentObjects) throws AutoMedTreeException { 	
		Root root = new Root();
		// All objects are added before completeTree, so references between objects in the same
		// array can be resolved. A null element throws in addObject.
		for (int i = 0; i < persistentObjects.length; i++) {
			root.addObject(persistentObjects[i]);
		}
		root.completeTree();
		return root;
	}
	
	/**
	 * @param value
	 * @return
	 * @throws AutoMedTreeException
	 */
	//TODO Reference primitive type
	private static Value getValueNode (Object value)
		throws AutoMedTreeException {
		if (value == null) {
			throw new AutoMedTreeException("Node value must not be a null object");
		}
		Value valueNode;
		// A collection becomes a list. Null elements are dropped and the others are converted
		// recursively, so nested collections give nested lists.
		if (value instanceof Collection) {
			valueNode = new ValueList(TreeNode.LIST);
			for (Iterator it = ((Collection)value).iterator(); it.hasNext();) {
				Object aValue = it.next();
				if (aValue != null) {
				   valueNode.addChild (getValueNode(aValue));
				}
			}
		}
		else if (value instanceof PersistentObject) {
		   PersistentObject po = (PersistentObject) value;
		   po.getKey();
		   // A persistent object becomes a local reference that keeps the live object; any other
		   // value is stored as its toString text.
		   valueNode = new Reference(po, false);
		} else {
		   valueNode = new Value(value.toString());	
		}	
		return valueNode;
	}
	
	/**
	 * @param child
	 * @return
	 * @throws AutoMedTreeException
	 */
	//TODO this method's design and purpose needs to be checked
	protected abstract boolean isValidChild(TreeNode child);
	
	/**
	 * Returns a node containing the representation of this tree as an XML node 
	 * @param document
	 * @return
	 */
	protected abstract Node getXMLNode(Document document);

	/** Returns the XML Representation of the tree
	 * @return
	 */
	public Document getXMLDocument() {
		// A new document is built on every call.
		Document doc = XmlHandler.newDocument();
		Node root = getXMLNode(doc);
		doc.appendChild(root);
		return doc;
	}
    
    /* Returns the XML string representation of the tree
     * 
     */
    public String getXMLString() {
    	Document doc = getXMLDocument();
    	String xml = XmlHandler.asString(doc);
    	return xml;
	}

}
