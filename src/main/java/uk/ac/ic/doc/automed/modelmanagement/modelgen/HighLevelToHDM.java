package uk.ac.ic.doc.automed.modelmanagement.modelgen;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.modelmanagement.mapping.HDMTransformations;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.ModelDef;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Scheme;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.reps.TypeHierarchy;
import uk.ac.ic.doc.automed.wrappers.AutoMedString;
import uk.ac.ic.doc.automed.wrappers.AutoMedType;

/**
 This class takes a fully populated high level schema of any type of data source (a
 Schema object), and translates the schema into the hdm model. The hdmNodes and the
 hdmEdges are kept in the form of schema objects so a new schema with the 
 nodes and edges can be easily added to the repository.
 
**/
public class HighLevelToHDM 
{
	/**
    * The length of the initial Model prefix for fields eg for field 'PERSON_postcode' prefixLength
    * would be the size of 'PERSON_' (7). Field 'postcode' would be added to 'PERSON'.
    */
	private int prefixLength;

  /**
   * Merged high level type hierarchy for local data source.
   */	
 	private TypeHierarchy mergedth;
 	
 	/**
   * String to separate elements in the scheme name of a node.
   */	
   public static final String separator = "_";
   
   /**
   * String to append to a edge name to its second, parent object.
   */	
    private static String multiParentID = "_parent";
 
   /**
    * An IQL comprehension whose extent is the integers 1 to 10.
    */
   public static String posNodeExtent = "[{x}|{x}<-[{1},{2},{3},{4},{5},{6},{7},{8},{9},{10}]]";

	/**
   * The current global HDM Model being built.
   */
	private Model hdm;
	
	/**
   * The node Construct in HDM currently being used.
   */
	private Construct node;

	/**
   * The constraint Construct in HDM currently being used.
   */
	private Construct constraint;

	/**
   * The edge Construct in HDM currently being used.
   */
	private Construct edge;

	/**
   * The local Schema currently being built and handled.
   */
	private Schema currentSchema;

	/**
   * All higher-level schema objects are populated in this ArrayList so they are easy to sort out.
   */
	private ArrayList allSchemaObjects;

	/** 
   * All higher-level constraints are populated in this ArrayList so they are easy to sort out.
   */
	private ArrayList allConstraintObjects;

	/** 
   * All higher-level link objects are populated in this ArrayList so they are easy to sort out.
   */
	private ArrayList allLinkObjects;
	
	/** 
   * All higher-level link nodal objects are populated in this ArrayList so they are easy to sort out.
   */
	private ArrayList allLinkNodalObjects;
	
	/** 
   * All higher-level nodal objects are populated in this ArrayList so they are easy to sort out.
   */
	private ArrayList allNodalObjects;

   /** 
   * All local queries for nodal and link objects which populate them are added to the Hashtable using the SchemaObject as key.
   */
	private Hashtable extents;

   /** 
   * All new hdm node SchemaObjects are added to the Hashtable using the higher-level key SchemaObject.
   */
	private Hashtable hdmNodes;
 
   /** 
   * All new hdm edge SchemaObjects are added to the Hashtable using the higher-level key SchemaObject.
   */
	private Hashtable hdmEdges;

   /** 
   * Creates a translator for the given high level schema, looking up the HDM node, edge
   * and constraint constructs and initializing the working lists and Hashtables.
   */
	public HighLevelToHDM(Schema schema) throws NotFoundException 
	{
		currentSchema = schema;		
		// Throws NotFoundException if the hdm model or one of its constructs cannot be found.
		hdm = Model.getModel("hdm");
		node = hdm.getConstruct("node");
		edge = hdm.getConstruct("edge");
		constraint = hdm.getConstruct("constraint");
		allSchemaObjects = new ArrayList();
		allConstraintObjects = new ArrayList();
		allLinkObjects = new ArrayList();
		allLinkNodalObjects = new ArrayList();
		allNodalObjects = new ArrayList();
		extents = new Hashtable();
		hdmNodes = new Hashtable();		
		hdmEdges = new Hashtable();		
	}
	
   /** 
    * Adds the constraints defined for a higher level link or link nodal to its HDM edge.
    * @param highLevelObject The SchemaObject in the higher level schema we are interested in.
    * @throws AutoMedException
    */
	private void addLinkLinkNodalConstraint(SchemaObject highLevelObject) throws AutoMedException
	{
		String constraintString = null;
		constraintString = highLevelObject.getConstruct().getConstraintDefinition(highLevelObject.getConstruct().getName());
		// A scheme element of HDM type 9 names the constraint definition to use instead of the default one.
		Scheme[] highLevelScheme = highLevelObject.getSchemeObjects();
		for (int k = 0; k < highLevelScheme.length; k++)
		{
			// If several scheme elements have HDM type 9, the last one decides the definition.
			if (highLevelScheme[k].getHDMType() == 9)
			{
				String constraintName = highLevelScheme[k].getRefSchemaObject().getValue();
				constraintString = highLevelObject.getConstruct().getConstraintDefinition(constraintName);
			}
		}
		if (constraintString != null)
		{
			SchemaObject consNode = null;
			SchemaObject hdmEdgeObject = (SchemaObject)hdmEdges.get(highLevelObject);
			SchemaObject[] refObjects = hdmEdgeObject.getReferencedSchemaObjects();
			// A definition is a ';'-separated list of "name,index" elements, where index points
			// into the HDM edge's referenced objects; e.g. "M,0;U,1" adds constraint M on the
			// edge's first node and U on its second. A "pos" element adds nothing here.
			String[] consElements = constraintString.split(";");
			int count = consElements.length;
			for (int j = 0; j < count; j++)
			{
				String consElement = consElements[j];
				if (!consElement.equals("pos"))
				{
					String constraintName = consElement.substring(0, consElement.indexOf(","));
					int nodeNumber = Integer.parseInt(consElement.substring(consElement.indexOf(",")+1, consElement.length()));
					consNode = refObjects[nodeNumber];
					currentSchema = currentSchema.applyAddTransformation(constraint, new Object[] {constraintName, consNode, hdmEdgeObject}, null, null);				
				}
			}
		}							
	}

	/** 
    * Adds the HDM constraints corresponding to a higher level constraint.
    * @param constraintSchemaObject The SchemaObject of the constraint in the higher level schema.
    * @throws AutoMedException
    */
	private void addHDMConstraint(SchemaObject constraintSchemaObject) throws AutoMedException
	{
		SchemaObject highlevelObject = null;
		SchemaObject[] referencedObjects = constraintSchemaObject.getReferencedSchemaObjects();
		// The constraint construct will be the same but the definitions are model specific
		Construct constraintConstruct = constraintSchemaObject.getConstruct();		
		String constraintName = constraintConstruct.getName();
		Scheme[] conscheme = constraintSchemaObject.getSchemeObjects();
		for (int k = 0; k < conscheme.length; k++)
		{
			if (conscheme[k].getHDMType() == 9)
			{
				constraintName = conscheme[k].getRefSchemaObject().getValue();
			}
		}
		String constraintDefn = constraintConstruct.getConstraintDefinition(constraintName);
		
		// No definition for this constraint, so nothing is added.
		if (constraintDefn == null)
			return;
		// Elements named I, E or N take a list of indexes, e.g. "I,0,2", and become a constraint
		// over the HDM nodes of those referenced objects. Any other element is "name,index" and
		// links one HDM node to one or more HDM edges.
		String[] consElements = constraintDefn.split(";");
		for (int i = 0; i < consElements.length; i++)
		{
			ArrayList objectArray = new ArrayList();			
			String consElement = consElements[i];			
			constraintName = consElement.substring(0, consElement.indexOf(","));			
			if (constraintName.equals("I") || constraintName.equals("E") || constraintName.equals("N"))
			{
				objectArray.add(constraintName);
				String[] objects = consElement.split(",");
				for (int j = 1; j < objects.length; j++)
				{
					int objectNumber = Integer.parseInt(objects[j]);
					highlevelObject = referencedObjects[objectNumber];
					objectArray.add((SchemaObject)hdmNodes.get(highlevelObject));
				}		
			}
			else
			{				
				String objectNumberString = consElement.substring(consElement.indexOf(",")+1, consElement.length());
				int objectNumber = Integer.parseInt(objectNumberString);
				highlevelObject = referencedObjects[objectNumber];				
				SchemaObject nodeObject = (SchemaObject)hdmNodes.get(highlevelObject);
				ArrayList edges = new ArrayList();			
					
				// Normally it is just one edge, stored by arrayList index 1
				if (constraintName.startsWith("IE")) // adds an edge between the first and third node, included in the edge of the second object
				{
					SchemaObject edge1 = (SchemaObject)hdmEdges.get(referencedObjects[1]);
					SchemaObject node1 = (SchemaObject)hdmNodes.get(referencedObjects[0]);
					SchemaObject node2 = (SchemaObject)hdmNodes.get(referencedObjects[2]);
					String IEScheme = "<<"+edge1.getValue()+separator+"IE"+","+node1.getValue()+","+node2.getValue()+">>";
					// The contains check stops a second IE element from adding the same edge and
					// inclusion again.
					if (!currentSchema.contains(IEScheme))
					{
						currentSchema = currentSchema.applyAddTransformation(edge, new Object[] {edge1.getValue()+separator+"IE", node1, node2}, "Void", null);				
						SchemaObject edgeObject = currentSchema.getSchemaObject(IEScheme);
						currentSchema = currentSchema.applyAddTransformation(constraint, new Object[] {"I", edge1, edgeObject}, null, null);				
					}
					constraintName = constraintName.substring("IE".length(),constraintName.length());
					edges.add(currentSchema.getSchemaObject(IEScheme));
				}
				else if (referencedObjects.length > 2 && objectNumber == 0)
				{
					for (int j = 1; j < referencedObjects.length; j++)
					{
						SchemaObject joinEdge = (SchemaObject)hdmEdges.get(referencedObjects[j]);
						edges.add(joinEdge);
						
						String oldConstraintScheme = "<<"+
										constraintName+","+nodeObject.getSchemeNamesString()+","+joinEdge.getSchemeNamesString()+
										">>";
						if (currentSchema.contains(oldConstraintScheme))
						{
							SchemaObject delCons = currentSchema.getSchemaObject(oldConstraintScheme);
							currentSchema = currentSchema.applyContractTransformation(delCons, null, null);
						}
					}
					constraintName = "J"+constraintName;					
				}
				else
				{
					edges.add(hdmEdges.get(referencedObjects[1]));				
				}
				objectArray.add(constraintName);
				objectArray.add(nodeObject);
				for (int j = 0; j < edges.size(); j++)
					objectArray.add(edges.get(j));
			}
			
			Object[] newConstraint = objectArray.toArray();
			// Constraints whose scheme is already in the schema are not added twice; those
			// rejected with an IntegrityException are skipped, and the remaining elements are
			// still processed.
			try
			{
				String newCons = SchemaObject.getSchemeNamesString(newConstraint);
				if (!currentSchema.contains(newCons))
				{
					currentSchema = currentSchema.applyAddTransformation(constraint, newConstraint, null, null);				
				}
			}
			catch (IntegrityException ex)
			{
				// constraints that fail the integrity check are skipped
			}
		}							
	}

	/** 
    * Adds a new HDM link to the working hdm model.
    * @param linkObject The SchemaObject of the link in the higher level schema that we are interested in.
    * @throws AutoMedException
    */
	private void addHDMLink(SchemaObject linkObject) throws AutoMedException
	{
		Object[] highLevelLinkScheme = 
			linkObject.getSchemeNames();
		String highLevelLinkName =	(String)highLevelLinkScheme[0];
		SchemaObject[] referencedObjects = linkObject.getReferencedSchemaObjects();
		SchemaObject parentObject = referencedObjects[0];
		SchemaObject childObject = referencedObjects[1];
		SchemaObject hdmParentObject = (SchemaObject)hdmNodes.get(parentObject);
		SchemaObject hdmChildObject = (SchemaObject)hdmNodes.get(childObject);

		String extentQuery = linkObject.getSchemeNamesString(true);
		Schema newSchema = currentSchema.applyAddTransformation(edge, 
			new Object[] {highLevelLinkName, hdmParentObject, hdmChildObject}, extentQuery, null);
		SchemaObject hdmEdge = Transformation.getTransformation(currentSchema, newSchema).getSchemaObject(newSchema);
		currentSchema = newSchema;
		hdmEdges.put(linkObject, hdmEdge);
		// The recorded extent is the new HDM edge, and it is later used to delete the high level
		// link.
		extents.put(linkObject, hdmEdge.getSchemeNamesString(true));
		addLinkLinkNodalConstraint(linkObject);
	}

	/** 
    * Replaces a recursive link by a container node in the HDM and records the resulting node and edge.
    * @param recursiveLink The SchemaObject of the recursive link.
    * @throws AutoMedException
    */
	private void addRecursiveNode(SchemaObject recursiveLink) throws AutoMedException
	{
		HDMTransformations trans = new HDMTransformations(currentSchema);
		SchemaObject[] refObjects = recursiveLink.getReferencedSchemaObjects();
		// The HDM parent is found through the first referenced object's own first reference, not
		// the first referenced object itself.
		SchemaObject[] highLevelParent = refObjects[0].getReferencedSchemaObjects();
		SchemaObject parentNode = (SchemaObject)hdmNodes.get(highLevelParent[0]);
		SchemaObject childNode = (SchemaObject)hdmNodes.get(refObjects[1]);
		String containerName = ""+recursiveLink.getValue()+"container";
		// removeRecursion builds a node named after the link's value plus "container"; the edge
		// looked up afterwards is the "_" edge from that container to the child node.
		currentSchema = trans.removeRecursion(parentNode, childNode, recursiveLink, containerName);	
		SchemaObject newChildNode = currentSchema.getSchemaObject("<<"+childNode.getValue()+">>");
		hdmNodes.put(recursiveLink, newChildNode);
		SchemaObject linkEdge = currentSchema.getSchemaObject("<<_,"+containerName+","+childNode.getValue()+">>");	
		hdmEdges.put(recursiveLink, linkEdge);
		extents.put(recursiveLink, linkEdge.getSchemeNamesString(true));
		// The first referenced object gets the same extent as the recursive link, so it can be
		// deleted later with the container edge as its definition.
		extents.put(refObjects[0], linkEdge.getSchemeNamesString(true));
	}

	/** 
    * Adds a new HDM node and edge corresponding to a higher-level linked attribute.
    * @param linkNodal The SchemaObject of the link-linked attribute in the higher level schema we are interested in.
    * @throws AutoMedException
    */
	private void addHDMLinkNodal(SchemaObject linkNodal) throws AutoMedException 
	{
		SchemaObject[] referencedObjects = linkNodal.getReferencedSchemaObjects();

		// the high level parent is the last referenced object
		SchemaObject highLevelParent = referencedObjects[referencedObjects.length - 1];

		String highLevelNodalName = linkNodal.getValue();
		// With prefixLength 7 a value of "PERSON_postcode" gives "postcode", which then becomes
		// "<parent>_postcode".
		String hdmFieldName = highLevelNodalName.substring(prefixLength);

		int tid = linkNodal.getSchemaObjectType();

		String hdmTypeName = null;
		// when type id is 0, type is unknown, and 'anyHdmType' is chosen.
		if (tid == 0)
			hdmTypeName = "anyHdmType";
		else
			hdmTypeName = mergedth.highLevelToHDMTypeLookup(tid);
		AutoMedType amHDMType = new AutoMedString(hdmTypeName);
		String hdmParentName = null;	
		SchemaObject hdmParentNodeObject = (SchemaObject)hdmNodes.get(highLevelParent);
		// A parent with no HDM node must be a link translated earlier, so the new node is attached
		// to its HDM edge and named after that edge's value.
		if (hdmParentNodeObject == null)// link involved, so parent is an edge
		{
			hdmParentNodeObject = (SchemaObject)hdmEdges.get(highLevelParent);
			hdmParentName = hdmParentNodeObject.getSchemeNamesString(true);
			hdmFieldName = ""+hdmParentNodeObject.getValue()+separator+hdmFieldName;
		}
		else
		{
			hdmParentName = hdmParentNodeObject.getValue();
			hdmFieldName = hdmParentName+separator+hdmFieldName;
		}

		// The node's extent is the second component of each pair in the link nodal's extent; the
		// edge's extent is the pairs themselves.
		String nodeExtentQuery = "[{y}|{x,y}<-"+linkNodal.getSchemeNamesString(true)+"]";
		String edgeExtentQuery = linkNodal.getSchemeNamesString(true);

		Schema newSchema = currentSchema.applyAddTransformation(node, amHDMType,
			new Object[] {hdmFieldName, hdmTypeName}, nodeExtentQuery, null);
			
		// The new object is taken from the transformation between the old and new schema, not
		// looked up by name.
		SchemaObject hdmChildObject = Transformation.getTransformation(currentSchema, newSchema).getSchemaObject(newSchema);
		// The edge is named just by the separator, so it is told apart by its two end objects.
		currentSchema = newSchema.applyAddTransformation(edge, 
			new Object[] {separator, hdmParentNodeObject, hdmChildObject}, edgeExtentQuery, null);
		
		
		SchemaObject hdmEdgeObject = Transformation.getTransformation(newSchema, currentSchema).getSchemaObject(currentSchema);	
		extents.put(linkNodal, hdmEdgeObject.getSchemeNamesString(true));
		hdmEdges.put(linkNodal, hdmEdgeObject);
		hdmNodes.put(linkNodal, hdmChildObject);
		addLinkLinkNodalConstraint(linkNodal);
	}

	/** 
    * Adds a new HDM node corresponding to a higher-level node and adds a corresponding SchemaObject.
    * @param nodeObject The SchemaObject in the higher level schema that we are interested in.
    * @throws AutoMedException
    */
	private void addHDMNodal(SchemaObject nodeObject) throws AutoMedException
	{    
		Object[] name = nodeObject.getSchemeNames(true);
		String highLevelName = (String)name[0];

		int tid = nodeObject.getSchemaObjectType();
		String hdmNodeType = null;

		// when type id is 0, type is unknown, and 'anyHdmType' is chosen.
		if (tid == 0)
			hdmNodeType = "anyHdmType";
		else
			hdmNodeType = mergedth.highLevelToHDMTypeLookup(tid);

		AutoMedType amHDMType = new AutoMedString(hdmNodeType);
		// With prefixLength 7, "PERSON" as a scheme name would be cut to an empty name, so
		// prefixLength must be shorter than every nodal scheme name.
		String hdmNodeName = ""+highLevelName.substring(prefixLength);
 
		String extentQuery = nodeObject.getSchemeNamesString(true);
		currentSchema = currentSchema.applyAddTransformation(node, amHDMType,
			new Object[] {hdmNodeName, hdmNodeType}, extentQuery, null);
		
		SchemaObject hdmNode = currentSchema.getSchemaObject("<<"+hdmNodeName+">>");
		extents.put(nodeObject, hdmNode.getSchemeNamesString(true));
		hdmNodes.put(nodeObject, hdmNode);				
		String constraintString = nodeObject.getConstruct().getConstraintDefinition(nodeObject.getConstruct().getName());
		if (constraintString != null)
			currentSchema = currentSchema.applyAddTransformation(constraint, new Object[] {constraintString, hdmNode, hdmNode}, null, null);
	}

	/** 
    * Removes high-level linked attributes and their dependents from the working schema recursively.
    * @param linkNodal The SchemaObject of the link attribute to remove from the schema.
    * @throws AutoMedException
    */
	private void removeLinkNodals(SchemaObject linkNodal) throws AutoMedException
	{
		SchemaObject[] dependents = currentSchema.getDependentSchemaObjects(linkNodal);
		for (int i = 0; i < dependents.length; i++)
		{
			// Dependent link nodals are removed first, depth first, so each delete only runs once
			// nothing in the schema still refers to the object.
			Construct c = dependents[i].getConstruct();
			if (c.getConstructClass() == 2)
			{
				removeLinkNodals(dependents[i]);
			}
		}
		String extent = (String)extents.get(linkNodal);
		// The contains check lets an object already removed as a dependent be skipped when the
		// outer loop reaches it.
		if (currentSchema.contains(linkNodal))
		{
			currentSchema = currentSchema.applyDeleteTransformation(linkNodal, extent, null);
		}
	}

	/** 
    * Removes higher level constraint objects and their dependent constraints from the working schema.
    * @param constraintObject The SchemaObject of the constraint to remove from the schema.
    * @throws AutoMedException
    */
	private void removeConstraints(SchemaObject constraintObject) throws AutoMedException
	{
		SchemaObject[] dependents = currentSchema.getDependentSchemaObjects(constraintObject);
		for (int i = 0; i < dependents.length; i++)
		{
			Construct c = dependents[i].getConstruct();
			// Only dependents that are themselves constraints (class 4) are removed recursively
			// before this one.
			if (c.getConstructClass() == 4)
			{
				removeConstraints(dependents[i]);
			}
		}
		if (currentSchema.contains(constraintObject))
			currentSchema = currentSchema.applyDeleteTransformation(constraintObject, null, null);
	}
	
	/** 
    * Checks the mandatory, unique and inclusion constraints of an HDM schema against its data
    * and returns a report of the evaluated queries.
    * @param hdmSchema The HDM schema to validate.
    * @throws AutoMedException if a constraint does not hold
    */
	public String validateConstraints(Schema hdmSchema) throws AutoMedException
	{
		String result = "";
		String uresult = "";
		hdmSchema.getAttachedSchemas(3);
		ASG q = null;
		SchemaObject[] allObjects = hdmSchema.getSchemaObjects();
		for (int i = 0; i < allObjects.length; i++)
		{
			Construct c = allObjects[i].getConstruct();
			int constructClass = c.getConstructClass();
			if (constructClass == 4)
			{
				SchemaObject constraintObject = allObjects[i];
				SchemaObject[] refObjects = constraintObject.getReferencedSchemaObjects();
				String edgeQuery = null;
				// When the second referenced object is an edge, the query projects the edge column
				// on the constrained node's side: x for the edge's first node, y for its second. A
				// node on neither end is inconsistent.
				if (refObjects[1].getConstruct().equals(edge))// the constraint is on an edge
				{
					SchemaObject[] edgeRefObjects = refObjects[1].getReferencedSchemaObjects();
					if (edgeRefObjects[0].equals(refObjects[0]))// the node is the edge's first node
					{
						edgeQuery = "[{x}|{x,y}<-"+refObjects[1].getSchemeNamesString(true)+"]";
					}
					else if (edgeRefObjects[1].equals(refObjects[0]))// the node is the edge's second node
					{
						edgeQuery = "[{y}|{x,y}<-"+refObjects[1].getSchemeNamesString(true)+"]";
					}
					else
					{
						throw new InconsistentException("Problem validating constraints in the HDM");
					}
				}
				else
				{
					edgeQuery = refObjects[1].getSchemeNamesString(true);
				}
				
				String nodeQuery = refObjects[0].getSchemeNamesString(true);
				if (allObjects[i].getValue().equals("M"))
				{
					result += "Validating mandatory "+constraintObject.getSchemeNamesString()+" node result = ";
					q = new ASG(nodeQuery);
					String nodeResult = q+"";
					result += q;
					q = new ASG(edgeQuery);
					String edgeResult = q+"";
					result += " edge result = "+q+"\n";
					// The first character and the last two characters of the printed query result
					// are dropped before it is split on commas into values.
					nodeResult = nodeResult.substring(1, nodeResult.length()-2);
					StringTokenizer st = new StringTokenizer(nodeResult, ",");
					while (st.hasMoreTokens())
					{
						String nodeUnit = st.nextToken();	
						// Mandatory holds only if every node value occurs somewhere in the printed
						// edge result; the check is a text search, not a comparison of values.
						if (edgeResult.indexOf(nodeUnit) < 0)
						{
							throw new InconsistentException("Mandatory constraint "+constraintObject.getSchemeNamesString()+" failed.");
						}					
					}
				}
				else if (allObjects[i].getValue().equals("U"))
				{
					uresult += "Validating unique "+constraintObject.getSchemeNamesString()+" result = ";
					q = new ASG(nodeQuery);
					String nodeResult = q+"";
					uresult += q;
					q = new ASG(edgeQuery);
					String edgeResult = q+"";
					uresult += " edge result = "+q+"\n";
					nodeResult = nodeResult.substring(1, nodeResult.length()-2);
					StringTokenizer st = new StringTokenizer(nodeResult, ",");
					while (st.hasMoreTokens())
					{
						String nodeUnit = st.nextToken();
						int nodeIndex = edgeResult.indexOf(nodeUnit);
						// Unique fails when a node value is found at a position above 0 and found
						// again later in the printed edge result.
						if (nodeIndex > 0 && edgeResult.indexOf(nodeUnit, nodeIndex+1) > 0)
						{
							throw new InconsistentException("Unique constraint "+constraintObject.getSchemeNamesString()+" failed.");
						}					
					}				
				}
				else if (allObjects[i].getValue().equals("I"))
				{
					uresult += "Validating inclusion "+constraintObject.getSchemeNamesString()+" result = ";
					q = new ASG(nodeQuery);
					String nodeResult = q+"";
					uresult += q;
					q = new ASG(edgeQuery);
					String edgeResult = q+"";
					uresult += " edge result = "+q;
					nodeResult = nodeResult.substring(1, nodeResult.length()-2);
					StringTokenizer st = new StringTokenizer(nodeResult, ",");
					while (st.hasMoreTokens())
					{
						String nodeUnit = st.nextToken();
						if (edgeResult.indexOf(nodeUnit) < 0)
						{
							throw new InconsistentException("Inclusion constraint "+constraintObject.getSchemeNamesString()+" failed.");
						}					
					}				
				}
			}
		}
		// Mandatory reports come first, followed by the unique and inclusion reports, whatever
		// order the constraints were found in.
		return result+uresult;
	}

	/** 
    * Translates a higher level schema into an HDM schema and returns it.
    * @throws AutoMedException
    */
	public Schema highLevelToHDM() throws AutoMedException
	{
		SchemaObject[] allObjects = currentSchema.getSchemaObjects();
		Model highLevelModel = allObjects[0].getConstruct().getModel();
		String highLevelModelName = highLevelModel.getName();
		// This reuses the prefixLength field, which is 0 unless an earlier call set it, and takes
		// the model of the first schema object as the high level model.
		return highLevelToHDM(highLevelModelName, prefixLength);
	}

	/** 
    * Translates a higher level schema into an HDM schema and returns it.
    * @param highLevelModel The definition of the higher level model we are interested in.
    * @param prefixLength The length of the model prefix removed from the names of the higher level objects.
    * @throws AutoMedException
    */
	public Schema highLevelToHDM(ModelDef highLevelModel, int prefixLength) throws AutoMedException
	{
		String highLevelLanguageName = highLevelModel.getAutoMedModelName();
		return highLevelToHDM(highLevelLanguageName, prefixLength);
	}
	
	/** 
    * Translates a higher level schema into an HDM schema and returns it.
    * @param highLevelModelName The name of the higher level model we are interested in.
    * @param prefixLength The length of the model prefix removed from the names of the higher level objects.
    * @throws AutoMedException
    */
	public Schema highLevelToHDM(String highLevelModelName, int prefixLength) throws AutoMedException
	{
		// The name is read before any transformation, because every apply call returns a new
		// Schema and currentSchema is reassigned to it; the result is renamed from this value as
		// "hdm" plus the name.
		String schemaName = currentSchema.getName();// before changing, to pass to new objects returned
		
		Model highLevelModel = Model.getModel(highLevelModelName);		
		this.prefixLength = prefixLength;		
		mergedth = highLevelModel.getTypeHierarchy();
		// The hierarchy is merged before any type id is mapped to an HDM type in addHDMNodal or
		// addHDMLinkNodal.
		mergedth.mergeTypeHierarchy();
		SchemaObject[] allObjects = currentSchema.getSchemaObjects();

		// An empty schema is rejected before any list is filled or any transformation is applied.
		if (allObjects.length == 0)
			throw new NotFoundException("No objects from the model "+highLevelModelName+" were found");

		for (int i = 0; i < allObjects.length; i++)
		{
			if (allObjects[i].getConstruct().getModel().equals(highLevelModel))
			{
				SchemaObject so = allObjects[i];
				Construct c = allObjects[i].getConstruct();

				int constructClass = c.getConstructClass();
				// Construct class 1 is nodal, 2 link nodal, 3 link and 4 constraint; any other
				// class, and objects of other models, are left untranslated and are not deleted.
				switch (constructClass)
				{
					case 1: allNodalObjects.add(so);
						break;
					case 2: allLinkNodalObjects.add(so);
						break;
					case 3:	allLinkObjects.add(so);
						break;
					case 4: allConstraintObjects.add(so);
						break;
				}
			}
		}

		// Order matters: nodes first, since links look up both end nodes in hdmNodes; links next,
		// since a link nodal whose parent is a link hangs its edge off the link's HDM edge;
		// constraints last, since they reference the HDM nodes and edges built so far.
		for (int i = 0; i < allNodalObjects.size(); i++)
		{
			SchemaObject nodalObject = (SchemaObject)allNodalObjects.get(i);
			addHDMNodal(nodalObject);
		}

		for (int i = 0; i < allLinkObjects.size(); i++)
		{
			SchemaObject linkObject = (SchemaObject)allLinkObjects.get(i);
			addHDMLink(linkObject);
		}

		for (int i = 0; i < allLinkNodalObjects.size(); i++)
		{
			SchemaObject linkNodalObject = (SchemaObject)allLinkNodalObjects.get(i);
			if (linkNodalObject.getConstruct().getName().equals("recursiveLink"))
			{
				addRecursiveNode(linkNodalObject);
			}
			else
			{
				addHDMLinkNodal(linkNodalObject);
			}
		}

		for (int i = 0; i < allConstraintObjects.size(); i++)
		{					
			SchemaObject constraintObject = (SchemaObject)allConstraintObjects.get(i);
			addHDMConstraint(constraintObject);
		}
			
		// High level objects are deleted in the reverse order, constraints first and nodals last,
		// so nothing is deleted while objects that depend on it are still in the schema.
		for (int i = 0; i < allConstraintObjects.size(); i++)
		{					
			SchemaObject constraintObject = (SchemaObject)allConstraintObjects.get(i);
			removeConstraints(constraintObject);
		}

		for (int i = 0; i < allLinkNodalObjects.size(); i++)
		{
			SchemaObject linkNodalObject = (SchemaObject)allLinkNodalObjects.get(i);
			// Each delete is given the extent recorded in extents when the HDM object was added,
			// so the removed high level object stays defined by the new HDM objects.
			removeLinkNodals(linkNodalObject);
		}

		for (int i = 0; i < allLinkObjects.size(); i++)
		{
			SchemaObject linkObject = (SchemaObject)(allLinkObjects.get(i));
			String extent = (String)extents.get(linkObject);
			currentSchema = currentSchema.applyDeleteTransformation(linkObject, extent, null);
		}

		for (int i = 0; i < allNodalObjects.size(); i++)
		{
			SchemaObject nodalObject = (SchemaObject)(allNodalObjects.get(i));
			String extent = (String)extents.get(nodalObject);
			currentSchema = currentSchema.applyDeleteTransformation(nodalObject, extent, null);
		}
		
		// Mark the HDM schema green
		currentSchema.setBackgroundColor(Color.GREEN);
		
		currentSchema.setName("hdm"+schemaName);

		return currentSchema;
	}
}
