/*
 * Records a pushed pathway in the P2P directory repository instead of building objects.
 * createAutoMedObjectsFromTree reads the start schema and quality from the tree's
 * PathwayAbstraction collection, the XML of any TransformationAbstraction collection, and the name
 * of the DataSource. It then writes a data source row followed by a pathway row. The tree is the
 * only input and the repository the only output, so the list it returns stays empty.
 */
package uk.ac.ic.doc.automed.p2p.tree;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.ac.ic.doc.automed.p2p.directory.P2PDirectoryRepository;
import uk.ac.ic.doc.automed.reps.DataSource;
import uk.ac.ic.doc.automed.reps.PathwayAbstraction;
import uk.ac.ic.doc.automed.reps.TransformationAbstraction;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * A PathwayAbstractObjectBuilder creates the data to build a PathwayAbstraction object by looking for a specific objects metadata within a 
 * Tree and isolating the details within the tree. It creates and populates the abstract structure tables in the P2PDirectory repository.
 */
public class PathwayAbstractObjectBuilder extends ObjectBuilder {
    /**
     * Receives the data source and pathway rows; its SQLExceptions are rethrown as
     * AutoMedTreeException.
     */
    private P2PDirectoryRepository repository;
    /**
     * Owner name written as the first column of both the data source row and the pathway row.
     */
    private String peerName;
    
	/**
	 * @param root
	 * @param peerName
	 * @param repository
	 */
	public PathwayAbstractObjectBuilder(Root root, String peerName, P2PDirectoryRepository repository) {
		super(root);
		this.peerName = peerName;
		this.repository = repository;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.tree.ObjectBuilder#createAutoMedObjectsFromTree()
	 */
	public List createAutoMedObjectsFromTree() throws AutoMedTreeException {
		List objects = new ArrayList();
		AutoMedObject pwObject = null;
		AutoMedObject transObject = null;
		AutoMedObject dsObject = null;
		Class mainClass = PathwayAbstraction.class;
		boolean ok = true;
		ObjectCollection collection = tree.getCollectionForClass(mainClass);
		String schemaName = null;
		float quality = 0F;
		
		String dsName;
		String transformationStr;
	
		if (collection == null) {
			throw new AutoMedTreeException("Collection for " + mainClass.getName() + " is empty");
		}
		List automedObjects = collection.getChildren();
		// Only one pathway is read. Children come out of a HashMap, so with several objects which
		// one is first is not fixed, and an empty collection throws IndexOutOfBoundsException.
		pwObject = (AutoMedObject) automedObjects.get(0);
		schemaName = pwObject.getFieldValue("start_schema").getId().toString(); 				
		String qualityStr = pwObject.getFieldValue("quality").getId().toString();
	
		// Quality text that is not a float makes parseFloat throw an unwrapped
		// NumberFormatException; "0.75" gives 0.75F.
		quality = Float.parseFloat(qualityStr);
		
		// look for the transformation abstraction 
		mainClass = TransformationAbstraction.class;
		collection = tree.getCollectionForClass(mainClass);
		if (collection == null) {
			// A pathway without transformations is still stored, with an empty transformation
			// text; otherwise the whole collection is kept as one XML string.
			transformationStr = "";
		} else {
			transformationStr = collection.getXMLString();
		}
		// look for the data source
		mainClass = DataSource.class;
		collection = tree.getCollectionForClass(mainClass);
		if (collection == null) {
			throw new AutoMedTreeException("Collection for " + mainClass.getName() + " is empty");
		}
		List dsObjects = collection.getChildren();
		dsObject = (AutoMedObject) dsObjects.get(0);
		dsName = (String) dsObject.getFieldValue("name").getId().toString();
			
			// The data source is written before the pathway, and the pathway only after that
			// succeeds; both helpers return true or throw, so ok is true whenever the second call
			// runs.
			ok = createDataSource(dsObject, peerName, dsName, schemaName);
			if (ok)
			   ok = createPathwayAbstraction(peerName, schemaName, dsName, transformationStr, quality);
		return objects;
	}

	
	// registers the data source of the pushed schema in the repository
	private boolean createDataSource(AutoMedObject dsObject, String peerName, String dsName, String schemaName) throws AutoMedTreeException
	{
		// type and capability come from the same DataSource node whose name the caller already
		// read.
		String type = dsObject.getFieldValue("type").getId().toString();
		String capability = dsObject.getFieldValue("capability").getId().toString();
		
		boolean result = true;
		try {
		   repository.addDataSource(peerName, schemaName, dsName, type, capability);
		} catch (SQLException sqle) {
			result = false;
			throw new AutoMedTreeException("Failed to create data source " + dsName + " due to: " +  sqle.getMessage(),sqle);
		}
		return result;
	}

	/**
	 * @param peerName
	 * @param schemaName
	 * @param dsName
	 * @param transformationStr
	 * @param quality
	 * @return
	 * @throws AutoMedTreeException
	 */
	protected boolean createPathwayAbstraction (String peerName, String schemaName, String dsName, String transformationStr, float quality) throws AutoMedTreeException {
		// Logs at section 2 level 5, adding the full transformation XML only at level 8.
		if (Debugger.atSectionDebugLevel(2, 5))
			Logger.debug("PathwayAbstractObjectBuilder", "createPathwayAbstraction()", "Creating pathway abstraction " +
					schemaName + " with quality "+ quality +
					(Debugger.atSectionDebugLevel(2, 8)? " and transformation:\n" + transformationStr : ""));
		
		boolean result = true;
		try {
		   // Row values are positional: peer, schema, data source name, transformation XML, then
		   // the boxed quality.
		   repository.addPathway(new Object[]{peerName, schemaName, dsName, transformationStr, new Float(quality)});
		} catch (SQLException sqle) {
			result = false;
			throw new AutoMedTreeException("Failed to create pathway for schema " + schemaName + " due to: " + sqle.getMessage(),sqle);
		}
		return result;
	}
	
	/**
	 * @param pwObject
	 * @throws AutoMedTreeException
	 */
	private void createPathwayTransformations (AutoMedObject pwObject) throws AutoMedTreeException {
	   try {
	   // Resolves each Reference in the transformations list to its AutoMedObject in this same
	   // tree and writes its fields as one row. Any exception, such as a failed cast, is wrapped
	   // in AutoMedTreeException; rows written before it remain and later entries are skipped.
	   ValueList transList =	(ValueList) pwObject.getFieldValue("transformations");
	   List trans = transList.getChildren();
	   Iterator it = trans.iterator();
	   while (it.hasNext()) {
		      Reference reference = (Reference) it.next();
		      AutoMedObject refObject = tree.getAutoMedObject(reference);
		      String transID = refObject.getKey().getKeyId();
		      String toSchema = refObject.getFieldValue("toSchema").getId().toString();
		      String fromSchema = refObject.getFieldValue("fromSchema").getId().toString();
		      String action = ((Value) refObject.getFieldValue("action").getId()).toString();
		      String constraint = refObject.getFieldValue("constraint").getId().toString();
		      String fromObject = refObject.getFieldValue("fromObject").getId().toString();
		      String function = refObject.getFieldValue("function").getId().toString();
		      String transQuality = refObject.getFieldValue("quality").getId().toString();
		      repository.addPathwayTranformation(new Object[]{"XXX", transID, fromSchema, toSchema,fromObject,
		    		         action, function, constraint,transQuality});
		      
	   } 
	   } catch (Exception e) {
		   throw new AutoMedTreeException(e);
	   }
	}
}
