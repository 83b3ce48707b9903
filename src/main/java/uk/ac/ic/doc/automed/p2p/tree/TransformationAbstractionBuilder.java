package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ic.doc.automed.reps.PersistentObject;
import uk.ac.ic.doc.automed.reps.TransformationAbstraction;

/**
 * A TransformationAbstractionBuilder creates the data to build a TransformationAbstraction object by looking for a specific objects metadata within a 
 * Tree and isolating the details within the tree.
 */
public class TransformationAbstractionBuilder extends ObjectBuilder {

	/**
	 * Constructor
	 * @param root
	 */
	public TransformationAbstractionBuilder(Root root) {
		super(root);
	}

    /* (non-Javadoc)
     * @see uk.ac.ic.doc.automed.p2p.tree.ObjectBuilder#createAutoMedObjectsFromTree()
     */
    public List createAutoMedObjectsFromTree() throws AutoMedTreeException {
       // Creates one TransformationAbstraction per object, in the collection's hash map order. A
       // missing collection throws, and an empty one gives an empty list.
       List objects = new ArrayList();
	   Class mainClass = TransformationAbstraction.class;
	   ObjectCollection collection = tree.getCollectionForClass(mainClass);
	   
	   if (collection == null)
        {
	   	throw new AutoMedTreeException("Collection for " + mainClass.getName() + " is empty"); 
	   }
    	List automedObjects = collection.getChildren();	    		           																			       
		for (int i = 0; i < automedObjects.size(); i++)
		{
			AutoMedObject  taObject = (AutoMedObject) automedObjects.get(i);
	    	objects.add(TransformationAbstraction.deserialise(taObject.getSimpleValueMap()));
		}
        return objects;
     }
    
    /**
     * Converts the PersistentObjects in a tree representation
     * @param pobjs
     * @return
     * @throws AutoMedTreeException
     */
    public static Root createTreeFromObjects(PersistentObject[] pobjs)  throws AutoMedTreeException {
    	Root tree = null;
    	try {
    	  // Only the message of the inner exception is carried over, with context added; its cause
    	  // is not attached.
    	  tree = TreeNode.createTree(pobjs);
    	} catch (AutoMedTreeException ate) {
    	  throw new AutoMedTreeException("Failed to create tree from objects " + ate.getMessage());	
    	}
    	return tree;
    }
}
