/*
 * Translates an HDM schema into an XML Schema schema as a chain of AutoMed add transformations,
 * guided by a TransformModel's map from HDM schema objects to the XML Schema constructs they were
 * matched to. execute first applies redirection where a containment edge's child node has another
 * edge carrying an "R" constraint, rematching if the schema changed. It then adds a <<root>> node
 * linked to each complexElement node that has no incoming edge. From that root it walks the HDM
 * graph depth first, adding complexElements, simpleElements and key attributes and recording in
 * the inherited extents map the query that defines each HDM object over the new XML objects; that
 * map also stops revisits.
 */
package uk.ac.ic.doc.automed.modelmanagement.modelgen;

import java.util.HashMap;
import java.util.Iterator;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.modelmanagement.mapping.HDMTransformations;
import uk.ac.ic.doc.automed.modelmanagement.matchmodel.MatchModel;
import uk.ac.ic.doc.automed.modelmanagement.matchmodel.MatchObject;
import uk.ac.ic.doc.automed.modelmanagement.matchmodel.TransformModel;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.XMLSchemaModelDef;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.reps.TypeMismatchException;
import uk.ac.ic.doc.automed.wrappers.AutoMedString;
import uk.ac.ic.doc.automed.wrappers.AutoMedType;

public class HDMToXMLSchema extends HDMToHighLevel 
{
	//FOREIGN KEY CONSTRAINTS CAN BE REPRESENTED BY KEYREFS IN XMLSCHEMA
	
	//USEFUL VARIABLES
	static final String prefix = "";
	/**
	 * Built in setupXMLModel; the construct fields below are looked up from it and stay null until
	 * execute has called that method.
	 */
	private Model xmlschema; 
	private Construct rootElement, choice, parentElement, complexElement, simpleElement, attribute, keyref, key;
	private int OID = 0;
	/**
	 * Maps each HDM SchemaObject to its MatchObject, whose matched target is the XML Schema
	 * construct that decides how the object is translated; it is replaced after redirection and
	 * extended by createRootNode.
	 */
	private HashMap amMatchObjects;
	/**
	 * Shared iterator, reused by both loops in execute.
	 */
	private Iterator it;
	
	
	//=================================================================================================
	//
	// Constructors and public methods
	public HDMToXMLSchema(Schema sourceSchema,int features) throws NotFoundException {
		super(sourceSchema,features);
	}
	
	/**
	 * Generates an "add" transformation for a complexElement under the given parent,
	 * then recursively adds the objects connected to the HDM child node.
	 * @throws AutoMedException
	 */
	private Schema addComplexElement(Schema transformedSchema, SchemaObject parent, SchemaObject hdmEdge) throws AutoMedException 
	{
		// Edge references are ordered parent node first, child node second; the child becomes the
		// new complexElement.
		SchemaObject[] edgeRefObjects = hdmEdge.getReferencedSchemaObjects();
		SchemaObject hdmChildNode   = edgeRefObjects[1];
		SchemaObject hdmParentNode = edgeRefObjects[0];
		// The extent pairs each parent-side value x with a generated OID, giving the
		// complexElement's instances.
		String extent = "[{x,generateOID}|{x,y}<-"+hdmEdge.getSchemeNamesString(true)+"]";
		
		//READ CONSTRAINT FROM HDM (M|U, 0|1) IF APPLICABLE
		String minOccurs = "0";
		String maxOccurs = "unbounded";
		// Only constraints on this edge whose first reference is the parent node count: M sets
		// minOccurs to 1 and U sets maxOccurs to 1. Both give "1..1", M alone gives
		// "1..unbounded", and none gives "0..unbounded".
		SchemaObject[] constraints = transformedSchema.getDependentSchemaObjects(hdmEdge,cons);
		for(int i=0;i<constraints.length;i++)
		{
			SchemaObject[] refObjects = constraints[i].getReferencedSchemaObjects();
			if(refObjects[0].equals(hdmParentNode)) //relevant constraint, so that the constraint of the child to the parent (subelement to element)
			{
				if(constraints[i].getValue().equals("M"))       minOccurs = "1"; //minOccurs attribute can be inferred from hdmParentNode->hdmChildNode constraint
				else if(constraints[i].getValue().equals("U"))  maxOccurs = "1"; //maxOccurs attribute can be inferred from hdmParentNode->hdmChildNode constraint
			}
		}
		String constraintString = minOccurs+".."+maxOccurs;
		String XMLTypeName = "oid";
		AutoMedType amType = new AutoMedString(XMLTypeName);
		String complexElementName   =hdmChildNode.getValue().substring(0);
		Schema intermediateSchema = transformedSchema.applyAddTransformation(complexElement, amType, new Object[]{parent,complexElementName,constraintString} , extent, null); 
		// applyAddTransformation returns only the new schema, so the added object is recovered
		// from the transformation linking the old and new schemas.
		SchemaObject complexElementObject = Transformation.getTransformation(transformedSchema, intermediateSchema).getSchemaObject(intermediateSchema);

		// Recording the child node's extent before recursing marks it as translated, so this loop
		// and deeper calls skip it and cycles end.
		extents.put(hdmEdge, complexElementObject.getSchemeNamesString(true));
		extents.put(hdmChildNode, "[{y}|{x,y}<-"+complexElementObject.getSchemeNamesString(true)+"]");
		
		transformedSchema = intermediateSchema;
		// The incoming edge is among these, but its other end (the parent) already has an extent,
		// so it is skipped.
		SchemaObject[] dependentEdges = transformedSchema.getDependentSchemaObjects(hdmChildNode,edge);
		for(int i=0;i<dependentEdges.length;i++) 
		{
			SchemaObject edgeObject = dependentEdges[i];
			SchemaObject[] nodes = edgeObject.getReferencedSchemaObjects();
			SchemaObject newNode = null;
			// The child node may sit at either end of an edge, so the other end is taken.
			if (nodes[0].equals(hdmChildNode)) {newNode = nodes[1];} 
			else {newNode = nodes[0];} 
			
			if(extents.get(newNode)==null) //only nodes not yet translated
			{
				MatchObject mo = (MatchObject)amMatchObjects.get(edgeObject);
				mo.getMatchedTarget();

				// Dispatches on the edge's matched construct: attribute edges become
				// simpleElements, key edges become key attributes, and anything else becomes a
				// nested complexElement under this one.
				if(mo.getMatchedTarget().equals(attribute))
				{
					transformedSchema = addSimpleElement(transformedSchema, complexElementObject, newNode, edgeObject);
				} 
				else if(mo.getMatchedTarget().equals(key))
				{
					transformedSchema = addKeyAttribute(transformedSchema, complexElementObject, newNode, edgeObject);
				} 
				else  transformedSchema = addComplexElement(transformedSchema, complexElementObject, edgeObject);
			}

		}
		return transformedSchema;
	}

	/**
	 * Generates an "add" transformation for a simpleElement of the given complexElement
	 * @throws TypeMismatchException
	 * @throws NotFoundException
	 * @throws IntegrityException
	 */
	private Schema addSimpleElement(Schema transformedSchema, SchemaObject parentComplexElement, SchemaObject hdmNode, SchemaObject hdmEdge) throws TypeMismatchException, NotFoundException, IntegrityException
	{
		//READ CONSTRAINT FROM HDM (M|U, 0|1) IF APPLICABLE
		String minOccurs = "0";
		String maxOccurs = "unbounded";
		// Here a constraint counts when its first reference is not the value node, i.e. when it
		// constrains from the complexElement's side; M and U map to occurrences as in
		// addComplexElement.
		SchemaObject[] constraints = transformedSchema.getDependentSchemaObjects(hdmEdge,cons);
		for(int i=0;i<constraints.length;i++)
		{
			SchemaObject[] refObjects = constraints[i].getReferencedSchemaObjects();
			if(!refObjects[0].equals(hdmNode)) //relevant constraint, so that the constraint of the child to the parent (subelement to element)
			{
				if(constraints[i].getValue().equals("M"))       minOccurs = "1"; //minOccurs attribute can be inferred from hdmParentNode->hdmChildNode constraint
				else if(constraints[i].getValue().equals("U"))  maxOccurs = "1"; //maxOccurs attribute can be inferred from hdmParentNode->hdmChildNode constraint
			}
		}
		
		
		String childName = hdmNode.getValue();
		String xsElementName = ""+childName.substring(0);
		//strip the parent name and the separator that follows it
		xsElementName = xsElementName.substring(parentComplexElement.getValue().length()+1);
		// The XML type comes from the HDM type through the type hierarchy set up in setupXMLModel;
		// types with no mapping fall back to string.
		String XMLTypeName = hlth.hdmToHighLevelTypeLookup(hdmNode.getSchemaObjectTypeName());
		if(XMLTypeName==null) 
		{
			XMLTypeName = "string";
		}
		AutoMedType amType = new AutoMedString(XMLTypeName);
		// The simpleElement's extent is the HDM edge itself, pairing parent instances with values.
		String extent = hdmEdge.getSchemeNamesString(true);
		String constraintString = minOccurs+".."+maxOccurs;
		Schema intermediateSchema = transformedSchema.applyAddTransformation(simpleElement, amType, new Object[]{parentComplexElement,xsElementName,XMLTypeName,constraintString} , extent, null);
		SchemaObject simpleElementObject = Transformation.getTransformation(transformedSchema, intermediateSchema).getSchemaObject(intermediateSchema);
		// The node's extent projects the second component y of each pair of the new element.
		String nodeExtent = "[{y}|{x,y}<-"+simpleElementObject.getSchemeNamesString(true)+"]";
		extents.put(hdmNode, nodeExtent);
		extents.put(hdmEdge,simpleElementObject.getSchemeNamesString(true));
		return intermediateSchema;
	}

	/**
	 * Generates an "add" transformation for a key attribute of the given complexElement,
	 * followed by an "add" transformation for the key construct referring to it
	 * @throws TypeMismatchException
	 * @throws NotFoundException
	 * @throws IntegrityException
	 */
	private Schema addKeyAttribute(Schema transformedSchema, SchemaObject parentComplexElement, SchemaObject hdmNode, SchemaObject hdmEdge) throws TypeMismatchException, NotFoundException, IntegrityException
	{
		String keyName = hdmNode.getValue();
		String xsKeyName = ""+keyName.substring(0); 
		// Unlike in addSimpleElement, the prefix is stripped only when present, so a key name that
		// does not begin with the parent's value is kept whole.
		if (xsKeyName.startsWith(parentComplexElement.getValue())) xsKeyName = xsKeyName.substring(parentComplexElement.getValue().length()+1); 
		String XMLTypeName = hlth.hdmToHighLevelTypeLookup(hdmNode.getSchemaObjectTypeName());
		if(XMLTypeName==null) 
		{
			XMLTypeName = "string";
		}
		AutoMedType amType = new AutoMedString(XMLTypeName);
		String extent = hdmEdge.getSchemeNamesString(true);
		// The fourth scheme argument is "true", in the position where a simpleElement receives its
		// occurrence string.
		Schema intermediateSchema = transformedSchema.applyAddTransformation(attribute, amType, new Object[]{parentComplexElement,xsKeyName,XMLTypeName,"true"},extent, null);
		SchemaObject keyAttributeObject = Transformation.getTransformation(transformedSchema, intermediateSchema).getSchemaObject(intermediateSchema);
		String nodeExtent = "[{y}|{x,y}<-"+keyAttributeObject.getSchemeNamesString(true)+"]";
		extents.put(hdmNode, nodeExtent);
		extents.put(hdmEdge,keyAttributeObject.getSchemeNamesString(true));
		// The key, named after the parent's value plus "key", references the parent complexElement
		// and the new attribute and gets no extent; it needs the attribute object, so it must
		// follow that add.
		transformedSchema = intermediateSchema.applyAddTransformation(key, new Object[]{parentComplexElement.getValue()+"key",parentComplexElement,keyAttributeObject},null,null);
		return transformedSchema;
	}

	
	/**
	 * Adds a <<root>> HDM node and connects it to every complexElement node that is the root of a tree
	 * @throws AutoMedException
	 */
	private Schema createRootNode(Schema transformedSchema) throws AutoMedException
	{
		// The root node holds the single instance 0, which each new root edge pairs with the
		// instances of its tree.
		String extent = "[{0}]";
		String rootElementName = "root";
		AutoMedType rootType = new AutoMedString("OID"); 
		transformedSchema = transformedSchema.applyAddTransformation(node,rootType,new Object[]{rootElementName,"OID"},extent,null);
		// The new node is fetched by its scheme; its match object targets rootElement so that
		// execute can find it later.
		SchemaObject rootNodeObject = transformedSchema.getSchemaObject("<<root>>");
		MatchObject rootMo = new MatchObject(rootNodeObject);
		rootMo.setMatchedTarget(rootElement);
		rootMo.setMatched(true);
		amMatchObjects.put(rootNodeObject, rootMo);
		
		// The array is taken before the loop, so root edges added below are not themselves
		// visited.
		SchemaObject[] hdmObjects = transformedSchema.getSchemaObjects();
		for(int i=0;i<hdmObjects.length;i++) 
		{
			MatchObject matchObject = (MatchObject)amMatchObjects.get(hdmObjects[i]);
			if(matchObject!=null)
			{
				boolean rootOfTree = true;
				SchemaObject so = matchObject.getSchemaObject();
				Construct matchConstruct = matchObject.getMatchedTarget();
				// Only nodes matched to complexElement are candidates; one is a tree root when no
				// dependent edge lists it as its second (child) reference.
				if(so.getConstruct().equals(node) && matchConstruct.equals(complexElement))
				{  
					SchemaObject[] depEdges = so.getDependentSchemaObjects(edge);
					for(int j=0;j<depEdges.length;j++)
					{
						SchemaObject[] refObjects = depEdges[j].getReferencedSchemaObjects();
						if(refObjects[1]==so) rootOfTree = false;
					}
					if(rootOfTree)
					{
						// The edge extent pairs 0 with every instance x of the tree-root node.
						extent = "[{0,x}|{x}<-"+so.getSchemeNamesString(true)+"]";
						transformedSchema = transformedSchema.applyAddTransformation(edge,new Object[]{"_",rootNodeObject,so},extent,null);
						SchemaObject newEdge = transformedSchema.getSchemaObject("<<_,"+rootNodeObject.getValue()+","+so.getValue()+">>");
						// The M and U constraints take the tree-root node as their first reference
						// and the new edge as their second.
						transformedSchema = transformedSchema.applyAddTransformation(cons,new Object[]{"M",so,newEdge},null,null);
						transformedSchema = transformedSchema.applyAddTransformation(cons,new Object[]{"U",so,newEdge},null,null);
						// The new edge is matched to complexElement, like the containment edges
						// already in the schema.
						MatchObject ceMo = new MatchObject(newEdge);
						ceMo.setMatchedTarget(complexElement);
						ceMo.setMatched(true);
						amMatchObjects.put(newEdge, ceMo);
					}
				}
			}
		}
		
		
		
		return transformedSchema;
	}
	
	/**
	 * Initialises the XML Schema model. Gets constructs and the type hierarchy.
	 * @throws AutoMedException
	 */
	private void setupXMLModel() throws AutoMedException
	{
		XMLSchemaModelDef modelDef = new XMLSchemaModelDef();
		// Features are set before the model is fetched; feature 1 decides whether keyref and
		// choice are looked up.
		modelDef.setFeatures(features);
		xmlschema = modelDef.getAutoMedModel();
		rootElement     = xmlschema.getConstruct("rootElement");
		attribute       = xmlschema.getConstruct("attribute");
		parentElement = xmlschema.getConstruct("parentElement");
		complexElement  = xmlschema.getConstruct("complexElement");
		simpleElement  = xmlschema.getConstruct("simpleElement");
		key = xmlschema.getConstruct("key");
		if (modelDef.isFeatureInUse(1))
		{
			keyref = xmlschema.getConstruct("keyref");
			choice = xmlschema.getConstruct("choice");
		}
		// hlth is the type hierarchy used by the type lookups in addSimpleElement and
		// addKeyAttribute.
		hlth = xmlschema.getTypeHierarchy();
		hlth.mergeTypeHierarchy(null);
		
	}

	/**
	 * Translates source schema from HDM to XMLSchema
	 */
	@Override
	public Schema execute(TransformModel am) throws AutoMedException 
	{
		Schema intermediateSchema = null;
		// The construct fields must be set before the loops below compare matched targets against
		// them.
		setupXMLModel();
		amMatchObjects = am.getMatchObjects();
		Schema transformedSchema = sourceSchema;
		
		//Merge edges and nodes that represent containment if an association is a start of redirection
		it = amMatchObjects.values().iterator();
		while(it.hasNext())
		{
			MatchObject matchObject = (MatchObject)it.next();
			SchemaObject so = matchObject.getSchemaObject();
			Construct matchConstruct = matchObject.getMatchedTarget();
			// Picks containment edges (edges matched to complexElement); each other edge on the
			// child node that carries an "R" constraint triggers a redirection.
			if(so.getConstruct().equals(edge) && matchConstruct.equals(complexElement))
			{
				SchemaObject childNode = so.getReferencedSchemaObjects()[1];
				SchemaObject[] depEdges = transformedSchema.getDependentSchemaObjects(childNode,edge);
				for(int i=0;i<depEdges.length;i++) //for each of the other edges of the child node
				{
					if(!depEdges[i].equals(so))
					{
						SchemaObject[] depCons = transformedSchema.getDependentSchemaObjects(depEdges[i],cons); 
						for(int j=0;j<depCons.length;j++)
						{
							if(depCons[j].getValue().equals("R"))
							{
								//transform schema
								HDMTransformations hdmtrans = new HDMTransformations(transformedSchema);
								// Each redirection starts from the schema left by the previous
								// one, so several can chain.
								transformedSchema = hdmtrans.uMRedirection(so,depEdges[i]);
							}
						}
					}
				}
			}
		}

		// Redirection yields new schema objects, so match objects are recomputed by automatic
		// matching against the XML Schema model; if nothing changed, the given ones are kept.
		if(!transformedSchema.equals(sourceSchema))
		{
			MatchModel mm = new MatchModel(xmlschema); //get new match objects
			amMatchObjects = mm.autoMatch(transformedSchema);
		}
		// The schema with the root node becomes the source schema before addHDMObjectsToHashTables
		// runs.
		transformedSchema = createRootNode(transformedSchema);
		sourceSchema = transformedSchema;
		addHDMObjectsToHashTables();
		
		String rootElementName = "root"; 
		SchemaObject hdmRootNode = null;
		it = amMatchObjects.values().iterator();
		while(it.hasNext())
		{
			MatchObject matchObject = (MatchObject)it.next();
			// The <<root>> node from createRootNode is matched to rootElement; the break stops
			// after the first such match.
			if (matchObject.getMatchedTarget().equals(rootElement))
			{
				hdmRootNode = matchObject.getSchemaObject();
				String extent = hdmRootNode.getSchemeNamesString(true);
				intermediateSchema = transformedSchema.applyAddTransformation(rootElement, new Object[]{rootElementName} , extent, null);
				SchemaObject rootElementObject = Transformation.getTransformation(transformedSchema, intermediateSchema).getSchemaObject(intermediateSchema);

				transformedSchema = intermediateSchema;
				// Seeding the root's extent keeps addComplexElement from walking back into the
				// root.
				extents.put(hdmRootNode,rootElementObject.getSchemeNamesString(true));
				
				//for each complexElement connected to the root node
				SchemaObject[] complexElementEdges = transformedSchema.getDependentSchemaObjects(hdmRootNode,edge);
				for(int i=0;i<complexElementEdges.length;i++)
				{
					SchemaObject complexEdge = complexElementEdges[i];  
					// Each tree under the root is translated depth first, with the schema passed
					// from each call to the next.
					transformedSchema = addComplexElement(transformedSchema, rootElementObject, complexEdge);
				}
				break;
			}
		}
		
		//remove redundant hdm_node, hdm_edge and hdm_cons
		transformedSchema = removeHDMConstructs(transformedSchema);
		// The result is marked with the XML Schema colour after the HDM constructs are removed.
		transformedSchema.setBackgroundColor(XMLSchemaModelDef.XML_COLOUR);
		return transformedSchema; 
	
	} 
	
}
