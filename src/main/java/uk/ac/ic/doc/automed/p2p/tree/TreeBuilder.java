/*
 * Parses an ObjectDefinition DOM element back into a Root tree, reading the same tag names that
 * the tree's XML output uses. buildTree checks the root tag, then sends MainObjectClasses to
 * buildMainObjectClasses and CollectionSet to buildCollectionSet. That descends through
 * collection, object, field and value, with object lists recursing through buildValue. Only
 * Element children are visited, so whitespace text and comments are skipped. Every class name is
 * resolved with Class.forName, and resolution or key failures are rethrown as
 * AutoMedTreeException.
 */
package uk.ac.ic.doc.automed.p2p.tree;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.reps.PersistentKey;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * Builds the tree.
 *
 */
public  class TreeBuilder {
	Element rootElement;
	
	public TreeBuilder(Element root) {
		rootElement = root;
	}
	
	public TreeBuilder(Document document) {
		this(document.getDocumentElement());
	}
	
	/**
	 * @return the Root instance of TreeNode, which holds the 
	 * object definitions of the whole tree built
	 * @throws AutoMedTreeException
	 */
	public Root buildTree() throws AutoMedTreeException {
		String name = rootElement.getTagName();
		// The tag must be exactly "ObjectDefinition", the description a default Root is given.
		if (!rootElement.getTagName().equals("ObjectDefinition")) {
			throw new AutoMedTreeException("Wrong format : tag is " + name +
				"ObjectDefinition");
		}
		Root treeRoot = new Root();
		NodeList rootChildren = rootElement.getChildNodes();
		for (int i = 0; i < rootChildren.getLength(); i++) {
			Node node = rootChildren.item(i);
			if (node instanceof Element) {
				Element element = (Element) node;
				if (element.getTagName().equals(TreeNode.MAIN_OBJECT_CLASSES)) {
					buildMainObjectClasses(element, treeRoot);
				} else if (element.getTagName().equals(TreeNode.COLLECTION_SET)) {
					buildCollectionSet(element, treeRoot);
				} else {
					// Unknown top-level tags are logged and skipped rather than failing the parse.
					Logger.error("Unidentified tag: " + element.getTagName());
				}
			}
		}

		return treeRoot;
	}
	
	public void buildMainObjectClasses(Element classes, Root root)
		throws AutoMedTreeException {
		
		NodeList classNodes = classes.getChildNodes();
		for (int i=0; i < classNodes.getLength(); i++) {
			Node node = classNodes.item(i);
			if (node instanceof Element) {
				Element element = (Element) node;
				// Each main class name is taken from the child's id attribute and must be
				// loadable, otherwise the whole build fails.
				String className = element.getAttribute(TreeNode.ID);
				try {
					
					Class mainClass = Class.forName(className);
					root.addMainClass(mainClass);
				} catch (ClassNotFoundException cnfe) {
					throw new AutoMedTreeException("Unidentified class name :" + className);
				}
			}
		}
	}

	public void buildCollectionSet(Element set, Root root)
		throws AutoMedTreeException {
		
		NodeList collections = set.getChildNodes();

		for (int i=0; i<collections.getLength(); i++) {
			Node node = collections.item(i);
			if (node instanceof Element) {
				Element element = (Element) node;
				ObjectCollection collection = buildCollection(element);
				root.addObjectCollection(collection);
			}
		}
	}
	
	private ObjectCollection buildCollection(Element element) throws AutoMedTreeException {
		String tag = element.getTagName();
		// The collection's class comes from its class attribute and becomes the class of every
		// object key inside it.
		String id = element.getAttribute("class");
		Class cClass;
		try {
			cClass = Class.forName(id);
		} catch (ClassNotFoundException e) {
			throw new AutoMedTreeException(e);
		}
		ObjectCollection collection = new ObjectCollection(cClass);
		NodeList objects = element.getChildNodes();
		for (int i=0; i< objects.getLength(); i++) {
			Node node = objects.item(i);
			if (node instanceof Element) {
				Element objectElement = (Element) node;
				AutoMedObject object = buildAutoMedObject(objectElement, cClass);
				collection.addChild(object);
			}
		}
		return collection;
	}

	private AutoMedObject buildAutoMedObject(Element element, Class objectClass)
		throws AutoMedTreeException {
		
		String tag = element.getTagName();
		String id  = element.getAttribute("id");
		PersistentKey key;
		try {
			// The key pairs the object's id attribute with the enclosing collection's class.
			key = PersistentKey.createFromIdAndClass(id, objectClass);
		} catch (AutoMedException e1) {
			throw new AutoMedTreeException(e1);
		}
		AutoMedObject object = new AutoMedObject(key);
		NodeList fields = element.getChildNodes();
		for (int i=0; i < fields.getLength(); i++) {
			Node node = fields.item(i);
			if (node instanceof Element) {
			 Element fieldElement = (Element) node;
			 Field field = buildField(fieldElement);
			 object.addChild(field);
			}
		}
		return object;
	}

	private Field buildField(Element element) throws AutoMedTreeException {
		String tag = element.getTagName();
		String id = element.getAttribute("id");
		
		NodeList values = element.getChildNodes();
		Value value = null;
		for (int i=0; i < values.getLength(); i++) {
			Node node = values.item(i);
			if (node instanceof Element) {
				Element valueElement = (Element) node;
				// A field holds at most one value element; a second throws, and none leaves the
				// Field with a null value.
				if (value != null) {
					throw new AutoMedTreeException("A field should only contain one value");
				}
				value = buildValue(valueElement);
			}
		}
		
		return new Field(id, value);	
	}
	
	/**
	 * Accepts only ref, objectList and value tags. A plain value keeps its id attribute as a
	 * String, so non-reference values always come back as text.
	 */
	private Value buildValue(Element element) throws AutoMedTreeException {
		String tagName = element.getTagName();
		if (tagName.equals("ref")) {
			return buildReference(element);
		} else if (tagName.equals("objectList")){
			return buildValueList(element);
		} else if (tagName.equals("value")) {
			String id = element.getAttribute("id");
			return new Value(id);
		}
		throw new AutoMedTreeException("Unrecognisable value tag: " + tagName);
	}
	
	private Value buildValueList (Element element) throws AutoMedTreeException {
		// Every rebuilt list gets the id "list", and nested objectList elements recurse through
		// buildValue.
		ValueList valueList = new ValueList("list");
		NodeList values = element.getChildNodes();
		for (int i=0; i < values.getLength(); i++) {
			Node node = values.item(i);
			if (node instanceof Element) {
				Element valueElement = (Element) node;
				Value value = buildValue(valueElement);
				valueList.addChild(value);
			}
		}
		return valueList;
	}
	
	private Value buildReference(Element element) throws AutoMedTreeException {
		String id = element.getAttribute("id");
		String className = element.getAttribute("class");
		String globalString = element.getAttribute("global");
		
		// Any non-zero number means global, for example "1" gives true and "0" false; non-numeric
		// text makes parseInt throw an unwrapped NumberFormatException.
		boolean global = Integer.parseInt(globalString) != 0;
		PersistentKey key;
			try {
			Class objectClass = Class.forName(className);
			key = PersistentKey.createFromIdAndClass(id, objectClass);
		} catch (ClassNotFoundException e) {
			throw new AutoMedTreeException(e);
		} catch (AutoMedException e1) {
			throw new AutoMedTreeException(e1);
		}
		
		// The reference carries only its key; no live object is attached here.
		return new Reference(key, global);
	}

}
