/*
 * Rebuilds one PathwayDescription from a tree by taking an object from the tree's
 * PathwayDescription collection, flattening its fields to a simple value map and deserialising
 * that into a one-element list.
 */
package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ic.doc.automed.p2p.PathwayDescription;

/**
 * Builds pathway description 
 */
public class PathwayDescriptionObjectBuilder extends ObjectBuilder {
		
	/**
	 * Constructor
	 * @param root the tree root object
	 */
	public PathwayDescriptionObjectBuilder(Root root) {
		super(root);
	}

    /* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.tree.ObjectBuilder#createAutoMedObjectsFromTree()
	 */
	public List createAutoMedObjectsFromTree() throws AutoMedTreeException {
		List objects = new ArrayList();
		Class mainClass = PathwayDescription.class;
		ObjectCollection collection = tree.getCollectionForClass(mainClass);
		
		if (collection == null) {
			throw new AutoMedTreeException("Collection for " + mainClass.getName() + " is empty");
		}
		List automedObjects = collection.getChildren();
		// With several objects, HashMap order decides which is used; an empty collection throws
		// IndexOutOfBoundsException.
		AutoMedObject pwObject = (AutoMedObject) automedObjects.get(0);
		objects.add(PathwayDescription.deserialise(pwObject.getSimpleValueMap()));
		return objects;
	}
	
}
