package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * 
 *  "The SchemaObjectBuilder creates the required Schema objects by looking "
 * "for a Schema and isolating the List of SchemaObjects within the tree."
 */
public class SchemaObjectBuilder extends ObjectBuilder {

	/**
	 * Constructor
	 * @param root object
	 */
	public SchemaObjectBuilder(Root root) {
		super(root);
	}

    /* (non-Javadoc)
     * @see uk.ac.ic.doc.automed.p2p.tree.ObjectBuilder#createAutoMedObjectsFromTree()
     */
    public List createAutoMedObjectsFromTree(Schema newSchema) throws AutoMedTreeException {
       // With a null newSchema, the first Schema object creates the schema and every later object
       // is merged into it. With a given schema, all objects are merged into that one. If there is
       // no Schema collection, only an error is logged, and the list holds newSchema unchanged,
       // possibly null.
       List objects = new ArrayList();
	   Class mainClass = Schema.class;
	   ObjectCollection collection = tree.getCollectionForClass(mainClass);
	   
	   Logger.debug("main class is: " + mainClass);
	   
	   if (collection == null)
        {
	   	Logger.error("There is no collection for the main class: " + mainClass);
        } else {		
	    	// cycle through all the top level objects to create the schemas
	    	List automedObjects = collection.getChildren();	    		           																			       
			for (int j = 0; j < automedObjects.size(); j++)
			{
				AutoMedObject  object = (AutoMedObject) automedObjects.get(j);
		      	if (newSchema != null)
					 createSchema(object, newSchema);
		      	else
		      	    newSchema = super.createSchema(object);
			}
		}
        objects.add(newSchema);
        return objects;
     }
    
	/**
	 * Creates the Schema
	 * @param objectNode
	 * @throws AutoMedTreeException
	 */
	protected void createSchema(AutoMedObject objectNode, Schema newSchema) throws  AutoMedTreeException
    {
		// The node is bound to the schema and registered by name before its objects are added.
		initSchema(objectNode, newSchema);
		 Logger.debug("SchemaObjectBuilder","createSchema()", "Creating Schema", 8, 8);
		try {
			//Retrieve the List of SchemaObjects for the Schema
			ValueList objectList = (ValueList) objectNode.getFieldValue("schemaObjects");
			List objects = objectList.getChildren();
			super.addObjectsToSchema(objects, newSchema);
			// domainSpec is optional; a value that is not a list is ignored.
			Object daObj = objectNode.getFieldValue("domainSpec");
			if (daObj != null && daObj instanceof ValueList) {
				ValueList daList = (ValueList) daObj;
				List daObjs = daList.getChildren();
				super.addDomainSpecToSchema(daObjs, newSchema);
			}
		} catch (Exception e) {
			// Any failure, including a missing schemaObjects field or a failed cast, surfaces as
			// AutoMedTreeException with the cause kept.
			throw new AutoMedTreeException(e);
		}
    }
	
	
	/**
	 * Initialises 
	 * @param schemaNode
	 * @param newSchema
	 */
	protected void initSchema(AutoMedObject schemaNode, Schema newSchema) {
	   schemaNode.setRealObject((newSchema));
	   schemaMap.put(newSchema.getName(), newSchema);
	   
	   Logger.debug("Created Schema " + newSchema.getName()+ "; type: " + newSchema.getType());
	}
}
