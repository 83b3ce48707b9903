package uk.ac.ic.doc.automed.modelmanagement.mapping;

import java.awt.Color;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.editor.Gui;
import uk.ac.ic.doc.automed.editor.UserActionResult;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.wrappers.AutoMedString;
import uk.ac.ic.doc.automed.wrappers.AutoMedType;

/**
 * This class contains methods which perform the various HDM transformations that 
 * the user can perform on a schema.
 * 
 * All the transformations are of the same format. Each step creates the resultant schema 
 * from the previous schema and this is then re-assigned to be the latest transformed schema.
 * 
 * At the end of most transformations the transformed schema is given a new background colour.
 */

public class HDMTransformations
{	
	/**
	 * Latest schema in the chain. Every apply call returns a new schema and the methods reassign
	 * this field after each step, so later steps see the earlier ones.
	 */
	private Schema transformedSchema;
	private String schemaName;
	private Model hdm;
	private Construct node;
	private Construct cons;
	private Construct edge;
	/**
	 * Static, so the numbering is shared by every instance: the first two expandMultiValue calls
	 * in a run name their link nodes link0 and link1.
	 */
	private static int linkNo =0;//Used in expandMultiValue

	/**
	 * Codes for the preconditions entries below. A code starting with n negates its partner, and x
	 * imposes no requirement.
	 */
	public static final String PC_EITHER = "x";
	public static final String PC_EDGE = "e";
	public static final String PC_NOTEDGE = "ne";
	public static final String PC_NODE = "n";
	public static final String PC_NOTNODE = "nn";
	public static final String PC_CONS = "c";
	public static final String PC_NOTCONS = "nc";
	public static final String PC_LEAF = "l";
	public static final String PC_NOTLEAF = "nl";
	public static final String PC_HYPEREDGE = "h";
	public static final String PC_NOTHYPEREDGE = "nh";
	public static final String PC_REFLEXIVE = "r";
	public static final String PC_NOTREFLEXIVE = "nr";
	public static final String PC_UNIQUE = "u";
	public static final String PC_NOTUNIQUE = "nu";
	public static final String PC_JOIN = "j";
	public static final String PC_NOTJOIN = "nj";

	//Each entry: transformation;inverse transformation;applicable schema types;followed by the precondition codes above
	public static String[] preconditions = {"inclusionExpand;inclusionMerge;xmlschema,er;e;nn;nc;nl;nh;nr;u;nj",
			"idNodeExpand;idNodeMerge;none;ne;n;nc;l;x;nr;x;nj",
			"inclusionMerge;inclusionExpand;sql;ne;x;x;x;nh;x;x;nj",
			"idNodeMerge;idNodeExpand;none;e;nn;nc;x;nh;r;x;nj",
			"uMRedirection:e:1;uMRedirection:e:1;none;e;nn;nc;nl;x;nr;x;nj",
			"reverseEdge;reverseEdge;anyRelType;e;nn;nc;nl;x;nr;x;x",
			"expandMultiValue;none;none;e;nn;nc;x;x;nr;nu;nj", "idEdgeMerge:e:0;none;none;e;nn;nc;nl;x;r;x;j"};

	
	/**
	 * The hdm model and its node, edge and constraint constructs are looked up once. A
	 * NotFoundException is thrown if any lookup fails.
	 */
	public HDMTransformations(Schema s) throws NotFoundException
	{
		transformedSchema = s;
		schemaName = s.getName();
		hdm = Model.getModel("hdm");
		node = hdm.getConstruct("node");
		edge = hdm.getConstruct("edge");
		cons = hdm.getConstruct("constraint");
	}
	
	public void setSchema( Schema s )
	{
		transformedSchema = s;
	}
	
	/**
	 * This function takes a source and target node or edge and transfers all constraints which involve
	 * the source node or a dependant edge to the target node or edge. These should correspond
	 * to a mandatory, unique or reflexive constraint, i.e. it is only used where the source and target have the same 
	 * dependent constraint schemes.
	 * @param sourceObject node or edge being moved
	 * @param targetObject node or edge it is being moved to
	 * @param sourceNode node replaced in the constraints
	 * @param targetNode node that replaces sourceNode in the constraints
	 */
	private void moveConstraints(SchemaObject sourceObject, SchemaObject targetObject, SchemaObject sourceNode, SchemaObject targetNode)
	{
		SchemaObject [] dependentConstraintObjects = transformedSchema.getDependentSchemaObjects(sourceObject,cons);
		
		for(int i=0; i<dependentConstraintObjects.length; i++)
		{
			SchemaObject constraintObject = dependentConstraintObjects[i];
			Object [] scheme = constraintObject.getSchemeDefinition();
			
			// scheme[2] is always replaced by targetObject, but scheme[1] only when it equals
			// sourceNode. Passing the same node twice therefore keeps the node and moves only the
			// constrained object.
			scheme[2] = targetObject;
			if (scheme[1].equals(sourceNode))
				scheme[1] = targetNode;
			
			try
			{
				// The new constraint is added before the old one is deleted. If the add throws,
				// the delete is skipped and the old constraint remains. Failures are printed and
				// the loop goes on to the next constraint.
				transformedSchema = transformedSchema.applyAddTransformation(cons,scheme,null,null);
				transformedSchema = transformedSchema.applyDeleteTransformation(constraintObject,null,null);
			}
			catch (AutoMedException e)
			{
				System.out.println("In moveConstraints " + e.getMessage());
			}
		}
	}
	
	
	/**
	 * Function that moves the dependents of a node to another node. 
	 * It then calls itself recursively if any of the dependents of the node have dependents, 
	 * i.e. this is only distinct from moveConstraints when one of the dependents are edges that the
	 * sourceObject is part of.
	 * 
	 * It transfers all dependency relationships and constraints from the source to the target.
	 * @param sourceObject the object whose dependents are being moved
	 * @param targetObject the object which they are being moved to
	 * @param map string giving the extent of the dependent object required for its repeated use by
	 * the recursive calls on edges that depend on source object
	 */
	private void moveDependents(SchemaObject sourceObject, SchemaObject targetObject, String map)
	{	
		// Every constraint naming the source in any slot is rewritten to name the target. It is
		// added before the old one is deleted, as in moveConstraints.
		SchemaObject [] dependentConstraintObjects = transformedSchema.getDependentSchemaObjects(sourceObject,cons);
		
		for(int i=0; i<dependentConstraintObjects.length; i++)
		{
			SchemaObject constraintObject = dependentConstraintObjects[i];
			Object [] scheme = constraintObject.getSchemeDefinition();
			
			//Loop through each object in the constraint scheme definition looking for source object
			for(int j=0; j<scheme.length; j++)
			{
				//If it finds it, replace with target object
				if (scheme[j].equals(sourceObject))
					scheme[j] = targetObject;
			}
			//Add replaced constraint to the schema and remove the older constraint
			try
			{
				transformedSchema = transformedSchema.applyAddTransformation(cons,scheme,null,null);
				transformedSchema = transformedSchema.applyDeleteTransformation(constraintObject,null,null);
			}
			catch (AutoMedException e)
			{
				System.out.println("Error in moveDependents " + e.getMessage());
			}
		}
		
		
		//Now move any dependent edges. The source object can be on the left or the right side of the edge.
		SchemaObject [] dependentEdgeObjects = transformedSchema.getDependentSchemaObjects(sourceObject,edge);
		
		for(int i=0; i<dependentEdgeObjects.length; i++)
		{
			boolean change=false;
			SchemaObject edgeObject = dependentEdgeObjects[i];
			Object [] scheme = edgeObject.getSchemeDefinition();
			String extent = null;
			//if the node being move is the right of the edge and the edge's other end
			//is not the target node already
			if ((scheme[2].equals(sourceObject))&&(!scheme[1].equals(targetObject)))
			{
				// Extent of the moved edge when the source is its right end: each z is paired with
				// the mapped value. Example: old edge tuple {a,1} with map pair {1,7} gives {a,7}.
				extent = "distinct [{z,y}|{z,x}<-" + edgeObject.getSchemeNamesString(true) +
				";{x,y}<-" + map + "]";
				scheme[2]=targetObject;
				change = true;
			}
			//if the node being move is the left of the edge and the edge's other end
			//is not the target node already
			if ((scheme[1].equals(sourceObject))&&(!scheme[2].equals(targetObject)))
			{
				extent = "distinct [{y,z}|{x,z}<-" + edgeObject.getSchemeNamesString(true) +
				";{x,y}<-" + map + "]";
				scheme[1]=targetObject;
				change = true;
			}
			// Edges that touch the source at neither end, or that already reach the target, are
			// left as they are.
			if (change)
			{		
				
				try
				{
					Schema intermediateSchema = transformedSchema;
					//Add the moved edge
					transformedSchema = intermediateSchema.applyAddTransformation(edge,scheme,extent,null);
					// getTransformation between the schema before and after a single add yields
					// the object that add created. That is why the schema is held in
					// intermediateSchema before each such add.
					SchemaObject newEdge = Transformation.getTransformation(intermediateSchema, transformedSchema).getSchemaObject(transformedSchema);
					// newMap pairs each tuple of the old edge with the tuple of the moved edge.
					// The recursive call can then re-map whatever depends on the edge in the same
					// way nodes are re-mapped.
					String newMap = "[{{x,z},{y,z}}|{x,y}<-" + map + 
					";{x,z}<-" + edgeObject.getSchemeNamesString(true) + "]";
					//then call moveDependents recursively for the dependents of the old edge
					moveDependents(edgeObject,newEdge,newMap);
					// The old edge is rebuilt from the new one through the map: new tuple {7,a}
					// with map pair {1,7} gives {1,a}. Its dependents were moved first, so nothing
					// still refers to it when it is deleted.
					String deleteExtent = "[{x,z}|{y,z}<-" + newEdge.getSchemeNamesString(true)+
					";{x,y}<-" + map + "]";
					transformedSchema = transformedSchema.applyDeleteTransformation(edgeObject,deleteExtent,null);
				}
				catch (AutoMedException e)
				{
					System.out.println("In moveDependents " + e.getMessage());
				}
			}
		}
	}

	
	/**
	 * Method for reverse edge transformation
	 * @param childNode		the dependent node 
	 * @param edgeToReverse	the edge, part of the schema, that we want to reverse 
	 * @throws AutoMedException 
	 * @return the transformed schema. 
	 */
	public Schema reverseEdge( SchemaObject childNode, SchemaObject edgeToReverse) 
	throws AutoMedException
	{
		// Get the parent from the edge (i.e. first node to appear)
				SchemaObject parentNode = edgeToReverse.getReferencedSchemaObjects()[0];
				   
		    	// Reverse the edge.
				String extent = "[{x,y}|{y,x}<-" + edgeToReverse + "]"; 
				// The new edge runs from childNode to parentNode, the first end of the old edge.
				// Its extent swaps each pair, so {p1,c1} becomes {c1,p1}.
				Schema addedSchema = 
					transformedSchema.applyAddTransformation(edge, new Object [] {"_", childNode, parentNode}, extent, null);
				
				// Move Constraints 
				SchemaObject newEdge = Transformation.getTransformation(transformedSchema, addedSchema).getSchemaObject(addedSchema);
				transformedSchema = addedSchema;
				// The same node is passed twice, so the constraints keep their node and only move
				// to the new edge.
				moveConstraints(edgeToReverse,newEdge,parentNode,parentNode);
				
				// Update the extent before deleting the "old" edge.
				extent = "[{x,y}|{y,x}<-" + newEdge + "]"; 
				// The delete extent swaps back, so the old edge can be recovered from the new one.
				transformedSchema = transformedSchema.applyDeleteTransformation(edgeToReverse, extent, null);
				transformedSchema.setBackgroundColor(Color.YELLOW);
				
				return transformedSchema;
				
			
	}
	
	/**
	 * Replaces the source node with the target node in every "Include" constraint 
	 * that depends on the source node.
	 * @param sourceNode
	 * @param targetNode
	 */
	public Schema moveInclusion(SchemaObject sourceNode,SchemaObject targetNode)
	throws AutoMedException
	{
		
		// Only inclusion (I) constraints are rewritten, with the source replaced at whichever end
		// it appears. Unlike moveConstraints, a failing add or delete propagates to the caller.
		SchemaObject [] dependentConstraintObjects = transformedSchema.getDependentSchemaObjects(sourceNode,cons);
		
		for(int i=0; i<dependentConstraintObjects.length; i++)
		{
			SchemaObject constraintObject = dependentConstraintObjects[i];
			Object [] scheme = constraintObject.getSchemeDefinition();
			//Only inclusion constraints are moved
			if(constraintObject.getValue().equals("I"))
			{
				if (scheme[1].equals(sourceNode))
					scheme[1]=targetNode;	
				if (scheme[2].equals(sourceNode))
					scheme[2]=targetNode;	
				
				transformedSchema = transformedSchema.applyAddTransformation(cons,scheme,null,null);
				transformedSchema = transformedSchema.applyDeleteTransformation(constraintObject,null,null);
			}
		}
		
		return transformedSchema;
	}
	
	/**
	 * Moves the inclusion constraint from node one to node two 
	 * if the dependency <<"R",<<node1>>,.>> exists. 
	 * @return the transformed schema
	 * @throws AutoMedException 
	 */
	public Schema moveAllInclusion()
	throws AutoMedException
	{
		
		SchemaObject [] allObjects = transformedSchema.getSchemaObjects();
		
		boolean reflexive = false;
		SchemaObject targetNode = null;
		for(int i=0; i<allObjects.length; i++)
		{
			if(allObjects[i].getConstruct().getName().equals("node"))
			{
			    SchemaObject nodeObject = allObjects[i];
				SchemaObject [] dependentConstraintObjects = transformedSchema.getDependentSchemaObjects(nodeObject,cons);
				for(int j=0; j<dependentConstraintObjects.length; j++)
				{
					SchemaObject constraintObject = dependentConstraintObjects[j];
					// if there is a reflexive constraint
					if(constraintObject.getValue().equals("R")){
						// set the flag to be true
						reflexive = true;
						// and set the target node from the other end of the constrained edge
						SchemaObject [] refObjs = constraintObject.getReferencedSchemaObjects();
						SchemaObject edgeObject = refObjs[1]; // because [0] is the node itself and [1] the edge
						SchemaObject [] edgeRefObjs = edgeObject.getReferencedSchemaObjects();
							// targetNode is whichever end of the reflexive edge is not this node.
							if(edgeRefObjs[0].equals(nodeObject))
								targetNode = edgeRefObjs[1];
							else
								targetNode = edgeRefObjs[0];
					}
					// check for inclusion
					if(constraintObject.getValue().equals("I")&&reflexive)
						moveInclusion(nodeObject, targetNode);
				
				}	
			// set the reflexive flag back to false
			reflexive = false;

			}
		}
		
		return transformedSchema;
	}
	
	/**
	* ID Node merge transformation   
	* 
	* @param edgeObject		the edge, belonging to transformed schema, between node A and Node B
	* @return result		move all the dependents from B to A and finally delete Node B
	 * @throws AutoMedException 
	*/
	public Schema idNodeMerge(SchemaObject edgeObject) throws AutoMedException
	{
		return idNodeMerge(null,edgeObject);
	}
	
	/**
	 * The first argument is not read.
	 */
	public Schema idNodeMerge(SchemaObject dummy, SchemaObject edgeObject) throws AutoMedException
	{
		//	Parameters
		String map;
		
		// get the two nodes being merged
		SchemaObject [] refObjects = edgeObject.getReferencedSchemaObjects();
		// nodeA, the first end of the identity edge, survives. nodeB, the second end, is removed.
		SchemaObject nodeA = refObjects[0];
		SchemaObject nodeB = refObjects[1];
			
		// move dependents
		map  = edgeObject.getSchemeNamesString(true);
		// The identity edge's extent serves as the map from B's values to A's. moveDependents
		// leaves the identity edge itself in place because it already joins A.
		moveDependents(nodeB,nodeA,map);
				
		// delete identity edge (need to delete constraints on edge first)
		SchemaObject [] dependentConstraintObjects = transformedSchema.getDependentSchemaObjects(edgeObject,cons);
		
		for(int i=0; i<dependentConstraintObjects.length; i++)
		{
			SchemaObject constraintObject = dependentConstraintObjects[i];
			Object [] scheme = constraintObject.getSchemeDefinition();
			if(scheme[2].equals(edgeObject))
				transformedSchema = transformedSchema.applyDeleteTransformation(constraintObject,null,null);
		}
		// The identity edge is restored from B's extent by pairing each value with itself, so {b1}
		// gives {b1,b1}. B is then deleted with A's extent.
		map = "[{x,x}|{x}<-" + nodeB.getSchemeNamesString(true) + "]";
		transformedSchema = transformedSchema.applyDeleteTransformation(edgeObject,map,null);
	

		//delete Node B
		transformedSchema = transformedSchema.applyDeleteTransformation(nodeB,nodeA.getSchemeNamesString(true),null);
		
		// Change the background colour of the schema
		transformedSchema.setBackgroundColor(Color.YELLOW);

		// return the transformed Schema
		return transformedSchema;				
	}


	
	/**
	 * ID Node expanded gives rise to an HDM link 
	 * 
	 * @param expandNode - node selected by the user
	 * @return the transformed schema
	 * @throws AutoMedException 
	 */
	
	public Schema idNodeExpand(SchemaObject expandNode) throws AutoMedException
	{
		return idNodeExpand(expandNode,null);
	}
	
	public Schema idNodeExpand(SchemaObject expandNode, SchemaObject dummy) throws AutoMedException
	{	
		//String that describes the extent in the add transformation
		String extent = expandNode.getSchemeNamesString(true);
		Schema intermediateSchema;
		
		//Add a new node that will be the second element of the link 
		String nodeName = expandNode.getValue();
		AutoMedType amType = new AutoMedString(expandNode.getSchemaObjectTypeName());
		// The new node is named value_value, so node person gives person_person. It gets the same
		// type and the same extent as expandNode.
		intermediateSchema = transformedSchema.applyAddTransformation(node,amType,new Object [] {nodeName+"_"+nodeName, expandNode.getSchemaObjectTypeName()},extent,null);					
		SchemaObject newNode = Transformation.getTransformation(transformedSchema,intermediateSchema).getSchemaObject(intermediateSchema);
		
		///////////////////Add the edge between existing node and new created node 
		extent = "[{x,x}|{x}<-" + extent+"]";
		// The edge extent pairs each value with itself, making the edge an identity link: {a}
		// gives {a,a}.
		transformedSchema = intermediateSchema.applyAddTransformation(edge,new Object [] {"_", expandNode, newNode},extent, null);
		// result: expandNode -> newNode
		SchemaObject newEdge = Transformation.getTransformation(intermediateSchema, transformedSchema).getSchemaObject(transformedSchema);
		
		// but now we must add the dependent constraints on the newEdge 
		// first add reflexive constraint on the edge
		transformedSchema = transformedSchema.applyAddTransformation(cons,new Object[]{"R",expandNode,newEdge},null,null);
		// then add mandatory <<M,expandNode,newEdge>>
		transformedSchema = transformedSchema.applyAddTransformation(cons,new Object[]{"M",expandNode,newEdge},null,null);
		// then add unique <<U,node,newEdge>>
		transformedSchema = transformedSchema.applyAddTransformation(cons,new Object[]{"U",expandNode,newEdge},null,null);
		
		
		// now add mandatory from the newcreated node to the edge
		transformedSchema = transformedSchema.applyAddTransformation(cons, new Object[] {"M",newNode,newEdge},null,null);
		
		// move the inclusions to the new node
		
		transformedSchema = moveInclusion(expandNode, newNode);

		transformedSchema.setBackgroundColor(Color.YELLOW);
		return transformedSchema;

	}
	
	/**
	 * ID edge merge  
	 * 
	 * @param edgeObject1	the first edge, between node A and Node B1
	 * @param edgeObject2	the second edge, between node A and Node B2
	 * @return 				contracted
	 * @throws AutoMedException 
	 * 
	 * Remove Edge 1 and 2   
	 */
	public Schema idEdgeMerge(SchemaObject edgeObject1, SchemaObject edgeObject2) throws AutoMedException
	{
		// Both edges are expected to share nodeA as their first end. Only edgeObject1's first end
		// is read, and the second end of each edge becomes B1 and B2.
		SchemaObject [] refObjects1 = edgeObject1.getReferencedSchemaObjects(); 
		SchemaObject nodeA = refObjects1[0];
		SchemaObject nodeB1 = refObjects1[1];
		SchemaObject [] refObjects2 = edgeObject2.getReferencedSchemaObjects(); 
		SchemaObject nodeB2 = refObjects2[1];
		
		/////////Now add new edge NodeB2-NodeB1 
		String extent = "[{z,y}|{x,y}<-" + 
						edgeObject1.getSchemeNamesString(true) + 
						";" +
						"{x,z}<-" + 
						edgeObject2.getSchemeNamesString(true) + "]";
		// The new edge from B2 to B1 carries nodeA's value as its name. Its extent joins the two
		// edges on their shared A value: {a1,b1} and {a1,c1} give {c1,b1}.
		Schema intermediateSchema = transformedSchema.applyAddTransformation(edge,new Object [] {nodeA.getValue(), nodeB2, nodeB1},extent, null);
		SchemaObject newEdge = Transformation.getTransformation(transformedSchema, intermediateSchema).getSchemaObject(intermediateSchema);
		transformedSchema = intermediateSchema;
		
		/////Remove the constraints of nodeA on the two edges
		SchemaObject [] dependentConstraintObjects = transformedSchema.getDependentSchemaObjects(nodeA,cons);
		
		for(int i=0; i<dependentConstraintObjects.length; i++)
		{
			SchemaObject constraintObject = dependentConstraintObjects[i];
			Object [] scheme = constraintObject.getSchemeDefinition();
		
			// Constraints of nodeA on either edge are dropped rather than moved, since nodeA is
			// deleted at the end.
			if (scheme[2].equals(edgeObject1) || scheme[2].equals(edgeObject2) ) //then it is on edge1 or edge2
			{	
				transformedSchema= transformedSchema.applyDeleteTransformation(constraintObject,null,null);
			}
		}
		
		///////Move all the dependent constraints
		moveConstraints(edgeObject1, newEdge, nodeB1, nodeB1);
		moveConstraints(edgeObject2, newEdge, nodeB2, nodeB2);
		
		/////////Remove the two edges
		extent = "[{{x,y},x}|{x,y}<-" + newEdge.getSchemeNamesString(true)+"]";
		transformedSchema = transformedSchema.applyDeleteTransformation(edgeObject1,extent, null);
		
		extent = "[{{x,y},y}|{x,y}<-" + newEdge.getSchemeNamesString(true)+"]";
		transformedSchema = transformedSchema.applyDeleteTransformation(edgeObject2,extent, null);
			
		//////Delete NodeA
		extent = newEdge.getSchemeNamesString(true);
		transformedSchema = transformedSchema.applyDeleteTransformation(nodeA,extent,null);

		transformedSchema.setBackgroundColor(Color.YELLOW);
				
		return transformedSchema;
	}
	
	/**
	 * Inclusion Merge transformation 
	 * @param nodeB   		the node that remains 
	 * @param edgeObject	the edge whose second node is the node removed 
	 * @return modified transformedSchema.		
	 */
	
	public Schema inclusionMerge(SchemaObject nodeB, SchemaObject edgeObject) throws AutoMedException
	{
		//get nodeA from the edge 
		SchemaObject [] edgeRefObjects = edgeObject.getReferencedSchemaObjects(); 
		// The node removed is the second end of edgeObject. nodeB is kept.
		SchemaObject nodeA = edgeRefObjects[1];
		String nodeAName = nodeA.getValue();
		String nodeBName = nodeB.getValue();
		
		String consScheme = "<<I," + nodeAName + "," + nodeBName + ">>";
		SchemaObject inclusionConstraint = null;
		// The inclusion may be stored either way round. If neither <<I,A,B>> nor <<I,B,A>> exists,
		// the second lookup throws NotFoundException to the caller.
		try
		{
			inclusionConstraint = transformedSchema.getSchemaObject(consScheme);
		}
		catch (NotFoundException nfe)
		{
			consScheme = "<<I," + nodeBName + "," + nodeAName + ">>";
			inclusionConstraint = transformedSchema.getSchemaObject(consScheme);
		}
		//<<I,A,B>>  Remove the dependency
		transformedSchema = transformedSchema.applyDeleteTransformation(inclusionConstraint,null,null);

		//The selected edge whose right component is A should have a mandatory, find it              				
		SchemaObject[] edges = transformedSchema.getDependentSchemaObjects(nodeA,edge);

		// Only the selected edge loses its mandatory, and only if A is its second end.
		// getSchemaObject throws if that mandatory is absent.
		for (int i=0; i<edges.length; i++)
		{
			SchemaObject [] refObjects = edges[i].getReferencedSchemaObjects(); 
			
			if (refObjects[1].equals(nodeA))
				if (edges[i].equals(edgeObject))
				{
					String edgeScheme = edges[i].getSchemeNamesString(true);
					SchemaObject mandatoryConstraint = 
						transformedSchema.getSchemaObject("<<M," + nodeAName + "," + edgeScheme + ">>");
					//Remove the corresponding mandatory constraint
					transformedSchema = transformedSchema.applyDeleteTransformation(mandatoryConstraint,null,null);
				}
		}
		
	  // move the dependents from nodeA to nodeB
		String map = "[{x,x}|{x}<-" + nodeA.getSchemeNamesString(true) + "]";
		// This is an identity map on A's extent, so the moved edges keep their values, with A's
		// values read as B's.
		moveDependents(nodeA,nodeB,map);
			
	  // delete the nodeA 
		String extent = nodeB.getSchemeNamesString(true);
		// A's instances are recovered from B's extent at deletion.
		transformedSchema = transformedSchema.applyDeleteTransformation(nodeA,extent,null);
				
	  // Change the background colour of the schema
	  transformedSchema.setBackgroundColor(Color.YELLOW);
	
	  // return the transformed Schema
	  return transformedSchema;     
	}


	/**
	 * Remove multi value Transformation (aka Expand Multi Valued Domain) 
	 * 
	 * @param childNode		the child node of the edge
	 * @param edgeObject	the edge, part of the schema, that we want to remove 
	 * 						from an one to many relationship
	 * @return the transformed schema
	 * @throws AutoMedException 			
	 */
	public Schema expandMultiValue( SchemaObject childNode, 
									SchemaObject edgeObject) 	
	throws AutoMedException							 
	{
		
		//	Get the parent node to which this edge is attached
		SchemaObject parentNode = null;
		
		SchemaObject [] refNodes = edgeObject.getReferencedSchemaObjects();

		// parentNode is the first end of the edge. childNode is used only as the end of the new
		// child edge.
		parentNode = refNodes[0];
		
		//	This is to have all distinct values
		String parentNodeExtent = "[{x}|{x,y}<-" + edgeObject.getSchemeNamesString(true)+"]";
		
		//	New type and extent
		AutoMedType amType = new AutoMedString(parentNode.getSchemaObjectTypeName());					
		// The link node's extent is the edge's tuples. The second node, named link<n>_<parent>,
		// holds each tuple's first value: {a,1} and {a,2} give a twice.
		String parentNodeName = parentNode.getValue();
		// 	Link name 
		String rootNodeName = "link" + (linkNo++);
		
		/////////////////////////////////////////////TRANSFORMATIONS
		
		// We need new nodes for the two parents and the link between them  
		
		transformedSchema = transformedSchema.applyAddTransformation(node,amType,new Object [] {rootNodeName, parentNode.getSchemaObjectTypeName()},edgeObject.getSchemeNamesString(true), null);
			// Store an object for the root node, aka the link node between the two parents.	
		SchemaObject linkNode = transformedSchema.getSchemaObject("<<" + rootNodeName + ">>");
			//add new node for the actual parent in question
		String nodeName = rootNodeName + "_" + parentNodeName.substring(0);
		transformedSchema = transformedSchema.applyAddTransformation(node, amType, new Object [] {nodeName, parentNode.getSchemaObjectTypeName()},parentNodeExtent,null);
			//added parentLink 
		SchemaObject parentLink = transformedSchema.getSchemaObject("<<" + nodeName + ">>");
		
		// add a link between the rootParentLink and parentLink
		Schema intermediateSchema = transformedSchema;
		// Each tuple of the old edge maps to its first value, so {a,1} gives {{a,1},a}. The child
		// edge below maps the same tuple to 1.
		String parentEdgeExtent = "[{{x,y},x}|{x,y}<-" + edgeObject.getSchemeNamesString(true) + "]";
		transformedSchema = intermediateSchema.applyAddTransformation(edge, new Object [] {"_", linkNode, parentLink},parentEdgeExtent, null);	
		SchemaObject parentLinkEdge = Transformation.getTransformation(intermediateSchema, transformedSchema).getSchemaObject(transformedSchema);
		
		//add a link between the rootParentLink and the ChildNode
		String childEdgeExtent = "[{{x,y},y}|{x,y}<-" + edgeObject.getSchemeNamesString(true) + "]";
		intermediateSchema = transformedSchema;
		transformedSchema = intermediateSchema.applyAddTransformation(edge, new Object [] {"_", linkNode, childNode},childEdgeExtent, null);	
		SchemaObject childLinkEdge = Transformation.getTransformation(intermediateSchema, transformedSchema).getSchemaObject(transformedSchema);
		
		
		//Now add the constraints and dependencies to the schema
		//First remove the existing constraints on the edge linking the two nodes
		SchemaObject [] dependentConstraintObjects = transformedSchema.getDependentSchemaObjects(edgeObject,cons);
		
		// Old constraints are deleted one at a time. A failure is printed and the rest are still
		// tried.
		for(int i=0; i<dependentConstraintObjects.length; i++)
		{
			SchemaObject constraintObject = dependentConstraintObjects[i];
			try
			{
				transformedSchema = transformedSchema.applyDeleteTransformation(constraintObject,null,null);
			}
			catch (AutoMedException e)
			{
				System.out.println(e.getMessage());
			}
		}
		// The old edge is deleted with the link node as its extent, so its tuples stay
		// recoverable.
		String extent = linkNode.getSchemeNamesString(true);
		//	Finally remove the edge between the first parent and the child
		transformedSchema = transformedSchema.applyDeleteTransformation(edgeObject, extent, null);
		
		
		//Now add the new constraints and dependents needed
		try
		{
			//Inclusion from parentLink to parentNode
			transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"I",parentLink,parentNode},null,null);
			//Unique from rootNode to leftLinkEdge
			transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"U",linkNode,parentLinkEdge},null,null);
			//Mandatory from rootNode to leftLinkEdge
			transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"M",linkNode,parentLinkEdge},null,null);
			//Mandatory from leftLink to leftLinkEdge 
			transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"M",parentLink,parentLinkEdge},null,null);
			//Unique from rootNode to rightLinkEdge
			transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"U",linkNode,childLinkEdge},null,null);
			//Mandatory from rootNode to rightLinkEdge
			transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"M",linkNode,childLinkEdge},null,null);
			//Mandatory from childNode to rightLinkEdge 
			transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"M",childNode,childLinkEdge},null,null);
		}
		catch (AutoMedException e)
		{
			// All seven constraint adds share one try block, so the first failure skips every add
			// after it.
			System.out.println("Problem adding constraints in removeMultiValue " + e.getMessage());
		}
		//	If the parent has no edge, or only one edge connected to it and no reflexive key,
		//	then expand the parent node
		SchemaObject[] depEdges = transformedSchema.getDependentSchemaObjects(parentNode,edge);
		// parentNode is expanded by idNodeExpand when no edge depends on it, or when exactly one
		// does and none of its constraints is R. With two or more edges it is left as it is.
		if (depEdges.length==0)
			transformedSchema = this.idNodeExpand(parentNode);
		else if (depEdges.length==1)
		{
			boolean key = false;
			SchemaObject[] depCons = transformedSchema.getDependentSchemaObjects(parentNode,cons);
			for(int i=0;i<depCons.length;i++)
			{
				if (depCons[i].getValue().equals("R"))
					key = true;
			}
			if (!key)
				transformedSchema = this.idNodeExpand(parentNode);
		}
		
		// Change the background colour of the schema
		transformedSchema.setBackgroundColor(Color.YELLOW);
		
		// Return the transformed Schema
		return transformedSchema;
	}

	
	/**
	 * Edge to node transformation  
	 * 
	 * @param edgeObject	the edge, part of the schema, that we want to replace with a node
	 */
	public Schema edgeToNode (SchemaObject edgeObject) throws AutoMedException
	{
		Schema intermediateSchema;
		
		SchemaObject [] refObjects = edgeObject.getReferencedSchemaObjects();
		
		SchemaObject newParentNode = refObjects[0];
		SchemaObject newChildNode = refObjects[1];
		
		// The node type follows the edge's first end. The name is HDMlink plus the child value, so
		// child dept gives HDMlinkdept. The scheme carries only the name.
		AutoMedType amType = new AutoMedString(newParentNode.getSchemaObjectTypeName()); //The type of the HDM link is the type of the left node		
		//Make nodeName from the child node name
		String nodeName =  "HDMlink" + newChildNode.getValue();
		///////////Add new node
		transformedSchema = transformedSchema.applyAddTransformation(node,amType,new Object [] {nodeName},edgeObject.getSchemeNamesString(true),null);					
		SchemaObject linkNode = transformedSchema.getSchemaObject("<<" + nodeName + ">>");
		
		//Now we add edgeObject parent and child nodes to be the parent and child of the new node
		//Add the new parent edge
		String parentEdgeExtent = "[{{x,y},x}|{x,y}<-" + edgeObject.getSchemeNamesString(true) + "]";
		intermediateSchema = transformedSchema;
		// Edge extents work as in expandMultiValue: tuple {x,y} maps to x for the parent edge and
		// to y for the child edge.
		transformedSchema = intermediateSchema.applyAddTransformation(edge, new Object [] {"_", linkNode, newParentNode},parentEdgeExtent, null);	
		SchemaObject newParentEdge = Transformation.getTransformation(intermediateSchema, transformedSchema).getSchemaObject(transformedSchema);
		
		//and add the new child edge 
		String childEdgeExtent = "[{{x,y},y}|{x,y}<-" + edgeObject.getSchemeNamesString(true) + "]";
		intermediateSchema = transformedSchema;
		transformedSchema = intermediateSchema.applyAddTransformation(edge, new Object [] {"_", linkNode, newChildNode},childEdgeExtent, null);	
		SchemaObject newChildEdge = Transformation.getTransformation(intermediateSchema, transformedSchema).getSchemaObject(transformedSchema);
		
		//Now add the constraints needed
		transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"U",linkNode,newParentEdge},null,null);
		transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"M",linkNode,newParentEdge},null,null);
		transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"M",newParentNode,newParentEdge},null,null);
		transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"U",linkNode,newChildEdge},null,null);
		transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"M",linkNode,newChildEdge},null,null);
		transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"M",newChildNode,newChildEdge},null,null);
		
		//Now remove old edge
		transformedSchema = removeSchemaObject(edgeObject);
		
		return transformedSchema;
	}
	
	/**
	 *  Inclusion expand transformation   
	 * 
	 * @param nodeB			the node included by the new node 
	 * @param edgeObject	the edge between nodeB and nodeC	
	 * 						
	 * @return modified transformedSchema.		
	 */	
	public Schema inclusionExpand( SchemaObject nodeB, SchemaObject edgeObject) 
	throws AutoMedException
	{
		String edgeExtent = null;
		
		SchemaObject nodeC = null;
		
		SchemaObject[] refNodes = edgeObject.getReferencedSchemaObjects();	
		//check for a mandatory from nodeB to the edge
		String scheme = "<<M,"+nodeB.getValue() + "," + edgeObject.getSchemeNamesString(true)+ ">>";
		// A mandatory from nodeB on the edge blocks the expand. It is deleted, and nodeB switches
		// to the edge's other end before the direction is chosen.
		if (transformedSchema.contains(scheme))
		{
			System.out.println("Can't do inclusion expand with a mandatory - Removing the mandatory");
			SchemaObject manObject = transformedSchema.getSchemaObject(scheme);
			transformedSchema = transformedSchema.applyDeleteTransformation(manObject,null,null);
			//Now continue with nodeB as the other node of the edge
			SchemaObject oldNodeB = nodeB;
			if (refNodes[1].equals(nodeB))
				nodeB = refNodes[0];	
			else
				nodeB = refNodes[1];
		}
		
		//Now we transform from left to right or from right to left
		String nodeExtent;
		
		//If edgeObject is C->B
		if (refNodes[1].equals(nodeB))
		{	
			// If the edge runs C to B, A takes the edge's right values and the new edge from C to
			// A keeps the pairs unchanged.
			nodeC  = refNodes[0];
			nodeExtent = "[{y}|{x,y}<-" + edgeObject.getSchemeNamesString(true)+"]";
			edgeExtent = "[{x,y}|{x,y}<-" + edgeObject.getSchemeNamesString(true)+"]";
		}
		//Else if edgeObject is B->C
		else
		{
			// If the edge runs B to C, A takes the left values and the pairs are swapped so the
			// new edge still runs C to A: {b1,c1} gives {c1,b1}.
			nodeC = refNodes[1];
			nodeExtent = "[{x}|{x,y}<-" + edgeObject.getSchemeNamesString(true)+"]";
			edgeExtent = "[{y,x}|{x,y}<-" + edgeObject.getSchemeNamesString(true)+"]";
		}
		
		String nodeCName = nodeC.getValue();
		//First, create the new node scheme
		String nodeAName = nodeCName + "_" + nodeB.getValue().substring(0); 
		// The new node is named C_B from the two node values, so dept and person give dept_person.
		AutoMedType amType = new AutoMedString(nodeB.getSchemaObjectTypeName());
		transformedSchema = transformedSchema.applyAddTransformation(node, amType, new Object [] {nodeAName, nodeB.getSchemaObjectTypeName()},nodeExtent,null);
		SchemaObject nodeA = transformedSchema.getSchemaObject("<<" + nodeAName + ">>");
		//Now add edge between nodeA and nodeC 
		//Put this edge from C to A now to place it in the correct direction
		Schema intermediateSchema = transformedSchema;
		transformedSchema = intermediateSchema.applyAddTransformation(edge,new Object [] {"_", nodeC, nodeA},edgeExtent, null);
		SchemaObject newEdge = Transformation.getTransformation(intermediateSchema, transformedSchema).getSchemaObject(transformedSchema);
		  
		///Move the dependent constraints from edge to newEdge and delete the edge
		moveConstraints(edgeObject,newEdge,nodeB,nodeA);
		moveConstraints(edgeObject,newEdge,nodeC,nodeC);
		
		transformedSchema = transformedSchema.applyDeleteTransformation(edgeObject,newEdge.getSchemeNamesString(true),null);
		//And now add the mandatory constraint from the node to the new edge
		Object [] newConstraint = new Object []{"M",nodeA,newEdge};	
		try
		{
			String new_so = SchemaObject.getSchemeNamesString(newConstraint);
			// The mandatory is added only if not already present. An IntegrityException from the
			// add is rethrown with its own message.
			if (!transformedSchema.contains(new_so))
				transformedSchema = transformedSchema.applyAddTransformation(cons, newConstraint,null,null);
		}
		catch (IntegrityException ie)
		{
			throw new IntegrityException("There is already a mandatory in the inclusion expand");
		}
		// A is included in B.
		transformedSchema = transformedSchema.applyAddTransformation(cons, new Object [] {"I", nodeA, nodeB},null,null);
		transformedSchema.setBackgroundColor(Color.YELLOW);
		return transformedSchema;
	}

	/**
	 * This method implements UM Redirection or 'move up one level' 
	 * @param edgeObject	the edge to be redirected 
	 * @param mapObject		the UM map sharing a node with the edge 
	 * @return modified transformedSchema.		
	 */
	
	public Schema uMRedirection(SchemaObject edgeObject,
								 SchemaObject mapObject) throws AutoMedException
	{
		//Retrieve the nodes at the two ends of the edge
		SchemaObject [] edgeRefObjects = edgeObject.getReferencedSchemaObjects();
		//And those at the two ends of the UM
		SchemaObject [] mapRefObjects = mapObject.getReferencedSchemaObjects();
		
		SchemaObject nodeA = null;
		SchemaObject nodeB = null;
		SchemaObject nodeC = null;
		
		// Four cases depend on which end the edge shares with the map. nodeA is the shared node,
		// nodeB the map's other end, and nodeC the edge's other end. If they share no end, all
		// three stay null.
		if (edgeRefObjects[0].equals(mapRefObjects[0]))
		{			
			nodeA = mapRefObjects[0];
			nodeB = mapRefObjects[1];
			nodeC = edgeRefObjects[1];			
		}
		else if (edgeRefObjects[0].equals(mapRefObjects[1]))
		{			
			nodeA = mapRefObjects[1];
			nodeB = mapRefObjects[0];
			nodeC = edgeRefObjects[1];			
		}
		else if (edgeRefObjects[1].equals(mapRefObjects[0]))
		{			
			nodeA = mapRefObjects[0];
			nodeB = mapRefObjects[1];
			nodeC = edgeRefObjects[0];			
		}
		else if (edgeRefObjects[1].equals(mapRefObjects[1]))
		{			
			nodeA = mapRefObjects[1];
			nodeB = mapRefObjects[0];
			nodeC = edgeRefObjects[0];			
		}
				
		String map = mapObject.getSchemeNamesString(true);
		
		//Add a new edge from node C to node B
		Schema intermediateSchema = transformedSchema;
		// The new edge always runs C to B, whatever the old edge's direction. It keeps the old
		// edge's name value and uses the old edge as its extent.
		transformedSchema = intermediateSchema.applyAddTransformation(edge,new Object [] {edgeObject.getValue(), nodeC, nodeB},edgeObject.getSchemeNamesString(true), null);
		SchemaObject newEdge = Transformation.getTransformation(intermediateSchema, transformedSchema).getSchemaObject(transformedSchema);
		  
		///Move the dependents from edge to newEdge and delete the edge
		moveDependents(edgeObject,newEdge,map);
		
		// The old edge is deleted only after its dependents have moved, with the new edge as its
		// extent.
		transformedSchema = transformedSchema.applyDeleteTransformation(edgeObject,newEdge.getSchemeNamesString(true),null);
		
		// Change the background colour of the schema
		transformedSchema.setBackgroundColor(Color.YELLOW);
				
		return transformedSchema;    	
	}
	
	/**
	 * This operation adds a new node whose instances are obtained through the UM Map,
	 * moves the dependents of the non unified node to it, deletes the old node and 
	 * renames the new node with the old name.
	 * 
	 * @param nodeObject 	The non unified node
	 * @param mapObject  	The UM Map object
	 * @return the transformed schema
	 * @throws AutoMedException 
	 */
	public Schema nodeReidentify(SchemaObject nodeObject,SchemaObject mapObject) 
	throws AutoMedException
	{
		//String that describes the extent in the add nodes transformation
		String map = mapObject.getSchemeNamesString(true);
				
		Schema intermediateSchema = transformedSchema;
		
		//Create the new node 
		//Get the type from the UM Map
		SchemaObject [] refNodes = mapObject.getReferencedSchemaObjects(); 
		// The new node's type is that of the map's second end.
		SchemaObject linkedNode = refNodes[1];
		AutoMedType amType = new AutoMedString(linkedNode.getSchemaObjectTypeName()); //The type is the type of the other end node
		
		String nodeName = nodeObject.getValue();
		///////////Add new parent node
		String nodeScheme = nodeObject.getSchemeNamesString(true);
		// Each value of the node is sent through the map: {1} with map pair {1,p} gives {p}.
		String extent = "[{y}|{x}<-" + nodeScheme+";" +
		"{x,y}<-" + map + "]";
		// The temporary name is the value plus new. The node is renamed back after the old node is
		// gone, so the two never share a name.
		transformedSchema = transformedSchema.applyAddTransformation(node,amType,new Object [] {nodeName + "new"},extent,null);	
		
		SchemaObject newObject = Transformation.getTransformation(intermediateSchema, transformedSchema).getSchemaObject(transformedSchema);
		
		//To deal with I constraints that (recursively) may be on the node to move 
		//(the nodes on the left of an inclusion whose right side is this node are reidentified first)
		SchemaObject [] dependentConstraintObjects = nodeObject.getDependentSchemaObjects(cons);
		for(int i=0;i<dependentConstraintObjects.length;i++)
		{
			SchemaObject constraintObject = dependentConstraintObjects[i];
			Object [] scheme = constraintObject.getSchemeDefinition();
			Object [] schemeNames = constraintObject.getSchemeNames(true);
			if (schemeNames[0].equals("I"))
			{
				SchemaObject [] refObjects = constraintObject.getReferencedSchemaObjects();
				// Nodes whose inclusion points into this node are reidentified first, with the
				// same map. Inclusions must not form a cycle, or this recursion does not end.
				if (refObjects[1].equals(nodeObject)) //If to be transferred
				{
					//recursive call
					nodeReidentify(refObjects[0],mapObject);
				}
			}
		} 
		
		moveDependents(nodeObject,newObject,map);
		//This deletes the first object completely 
		transformedSchema = transformedSchema.applyDeleteTransformation(nodeObject,newObject.getSchemeNamesString(true),null);
		transformedSchema = transformedSchema.applyRenameTransformation(newObject,new Object [] {nodeName});
				
		// Change the background colour of the schema
		transformedSchema.setBackgroundColor(Color.YELLOW);
				
		return transformedSchema;
	}
	
	
	/**
	 * This method is called on two nodes which are related via an edge and
	 * originates from a Remove Recursion. The method sets up a linkEdge and 
	 * a recursive node and a container node, hence removing the recursion.
	 *@param parentObject 	The top superior
	 *@param nodeObject    	The node in the recursion
	 *@param nodeName    	The name of the node, common to all nodes in the recursion
	 *@param containerName  The name of the container of all the nodes in the recursion
	 *@throws AutoMedException
	 */
			
	public Schema removeRecursion(SchemaObject parentObject, SchemaObject nodeObject,String nodeName, String containerName)
	 throws AutoMedException
	{
		System.out.println("nodeName " + nodeName + " containerName " + containerName);
		// Suffix for the temporary names. Each nested level appends another, so item becomes itemn
		// and then itemnn.
		String dash = "n";
		SchemaObject recursiveNode = null;
		SchemaObject containerNode = null;
		SchemaObject linkEdge = null;
		
		
		//Set the typeName
		String typeName = "";
		typeName="anyHdmType";
		AutoMedType amType = new AutoMedString(typeName);
		// Deriving new nodeName from the old nodeName, selects the "tail" without the parent node.			
		String recursiveElementName = nodeObject.getValue().substring(parentObject.getValue().length());
		//Check then if the scheme created exists before creating another one (remove recursion nested)
		String searchNode = "<<" + nodeObject.getValue() + recursiveElementName  + ">>";
				
		// nodeObject's value is expected to begin with the parent's value, and the remainder is
		// appended to it: parent a and node ab give <<abb>>. If that node exists, the call
		// recurses on it with the suffix added to both names.
		if (transformedSchema.contains(searchNode))  
		{ // in this case a nested recursion is detected
			// then regain the nested node for this nodeObject 
			SchemaObject newRecursiveObject = transformedSchema.getSchemaObject(searchNode);
			//Then apply the removeRecursion on this newly found object.
			transformedSchema = removeRecursion(nodeObject,newRecursiveObject,nodeName+dash,containerName+dash);
		
		}
		else
		{ 
			// The temporary node has a Void extent and the temporary container holds nodeObject's
			// extent, joined by a Void edge. The CONTRACT part removes them again.
			transformedSchema = 
				transformedSchema.applyAddTransformation(node, amType,new Object [] {nodeName +dash}, "Void", null);
			transformedSchema = 
				transformedSchema.applyAddTransformation(node, amType,new Object [] {containerName +dash}, nodeObject.getSchemeNamesString(true), null);
			recursiveNode = transformedSchema.getSchemaObject("<<" + nodeName +dash + ">>");
			containerNode = transformedSchema.getSchemaObject("<<" + containerName +dash + ">>");
			transformedSchema = 
				transformedSchema.applyAddTransformation(edge, new Object [] {"_",containerNode,recursiveNode}, "Void", null);
		} // existing - not existing
		
		// The final node's extent is the union of the temporary node and nodeObject, without
		// duplicates.
		String nodeExtent = "distinct(<<" + nodeName +dash + ">>++" + nodeObject.getSchemeNamesString(true) +")";
		transformedSchema = 
			transformedSchema.applyAddTransformation(node,amType,new Object [] {nodeName}, nodeExtent, null);
		String containerExtent = "distinct(<<" + containerName +dash + ">>++" + parentObject.getSchemeNamesString(true) +")";
		transformedSchema = transformedSchema.applyAddTransformation(node,amType,new Object [] {containerName},containerExtent, null);
		recursiveNode = transformedSchema.getSchemaObject("<<" + nodeName +">>");
		containerNode = transformedSchema.getSchemaObject("<<" + containerName +">>");
		
		//Now add a new edge between container node and recursive node
			String edgeExtent = "distinct(" + "<<_,"+containerName +dash +"," + nodeName+dash +">>" + "++" + "<<_,"+parentObject.getValue() +"," + nodeObject.getValue()+ ">>" +")";
			transformedSchema = transformedSchema.applyAddTransformation(edge, new Object [] {"_",containerNode, recursiveNode},edgeExtent,null);
		
		// The edge from parent to node is found by its name, <<_,parent,node>>.
		SchemaObject parentToNodeEdge = transformedSchema.getSchemaObject("<<_,"+parentObject.getValue() +"," + nodeObject.getValue()+ ">>");
		//Now remove the constraints from this edge
		SchemaObject [] depCons = parentToNodeEdge.getDependentSchemaObjects(cons);
		for (int i=0; i<depCons.length; i++)
		{
			// Constraints no longer in the schema are skipped.
			if (transformedSchema.contains(depCons[i]))
				transformedSchema = transformedSchema.applyDeleteTransformation(depCons[i],null, null);
		}
		String parentToNodeEdgeExtent = "[{x,y}|{x}<-" + parentObject.getValue() +";" + 
		"{x,y}<-" + "<<_,"+containerName +dash +"," + nodeName+dash +">>" +  "]";
		transformedSchema = transformedSchema.applyDeleteTransformation(parentToNodeEdge, parentToNodeEdgeExtent, null);
		
		// transfer the dependents to the recursive node
		String map = "[{x,x}|{x}<-" + recursiveNode.getSchemeNamesString(true) + "]";
		moveDependents(nodeObject,recursiveNode,map);
		// delete the recursive node 
		transformedSchema = transformedSchema.applyDeleteTransformation(nodeObject,nodeObject.getSchemeNamesString(true),null);
		//Now add the inclusion between parent and Container Node
		transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"I",parentObject, containerNode},null,null);
		
		/////CONTRACT
		// Remove all the ObjectNodes created by the transformation
		SchemaObject oldrecursiveNode = transformedSchema.getSchemaObject("<<" + nodeName +dash +  ">>");
		SchemaObject oldcontainerNode = transformedSchema.getSchemaObject("<<" + containerName +dash + ">>");
		// Remove the container to recursive edge 
		SchemaObject oldlinkEdge = transformedSchema.getSchemaObject("<<_,"+ oldcontainerNode.getValue() +"," + oldrecursiveNode.getValue()+ ">>");
		transformedSchema = transformedSchema.applyDeleteTransformation(oldlinkEdge, parentObject.getSchemeNamesString(true),null);
		
		//Then transfer the dependents of the old recursive node before it is removed. 
		map = "[{x,x}|{x}<-" + oldrecursiveNode.getSchemeNamesString(true) + "]";
		// The temporaries' dependents move to the final nodes before the temporaries are deleted
		// with the parent's extent.
		moveDependents(oldrecursiveNode, recursiveNode,map);
		map = "[{x,x}|{x}<-" + oldcontainerNode.getSchemeNamesString(true) + "]";
		//And now all the dependents from the old container node to the container node
		moveDependents(oldcontainerNode, containerNode, map);
 
		transformedSchema = transformedSchema.applyDeleteTransformation(oldcontainerNode,parentObject.getSchemeNamesString(true),null);
		transformedSchema = transformedSchema.applyDeleteTransformation(oldrecursiveNode,parentObject.getSchemeNamesString(true),null);
		
		transformedSchema.setBackgroundColor(Color.YELLOW);
		// the operation is ended, return the new Schema 
		return transformedSchema;
	}

	/**
	 * Removes a recursion given by a recursive link, creating a recursive node and 
	 * a container node for the nodes in the recursion.
	 * 
	 *@param parentNode		The top superior
	 *@param childNode		The node in recursion
	 *@param recursiveLink	The cycle
	 *@param containerName	The name of the container node
	 */
	public Schema removeRecursion(SchemaObject parentNode, SchemaObject childNode,SchemaObject recursiveLink,String containerName) 
	 throws AutoMedException
	{
		SchemaObject [] refObjects = recursiveLink.getReferencedSchemaObjects(); 
		SchemaObject highLevelParentNode = refObjects[0];
		String nodeName = childNode.getValue(); 
		
		SchemaObject recursiveNode = null;
		SchemaObject containerNode = null;
		SchemaObject linkEdge = null;
		
		
		//Set the typeName
		String typeName = "";
		typeName="anyHdmType";
		AutoMedType amType = new AutoMedString(typeName);
						
		// Make the two new nodes 
		String nodeExtent = 
			"distinct(" + childNode.getSchemeNamesString(true) + "++" + "[{y}|{x,y}<-"+recursiveLink.getSchemeNamesString(true)+"])";
		// The extent is the union of childNode and the second ends of the recursive link.
		transformedSchema = 
			transformedSchema.applyAddTransformation(node,amType,new Object [] {nodeName}, nodeExtent, null);
		//Get the scheme of the new recursive node
		recursiveNode = transformedSchema.getSchemaObject("<<" + nodeName + ">>");
		//Get the 'new superior' and the edge to it
		
		SchemaObject [] edges = transformedSchema.getDependentSchemaObjects(childNode,edge);
		SchemaObject parentEdge = null;
		SchemaObject newParent = null; 
		
		// parentEdge is the last edge found with childNode as its second end. childNode must have
		// at least one such edge, since parentEdge is used below.
		for (int i=0; i<edges.length;i++)
	     { SchemaObject [] nodes = edges[i].getReferencedSchemaObjects();
	     	if (nodes[1].equals(childNode))
	    	 { newParent = nodes[0];
	    	   nodeExtent = newParent.getSchemeNamesString(true);
	    	   parentEdge = edges[i];
	     	}	
	     }
		String containerExtent = "distinct(" + parentNode.getSchemeNamesString(true) + "++" + childNode.getSchemeNamesString(true) +")";
		transformedSchema = transformedSchema.applyAddTransformation(node,amType,new Object [] {containerName},containerExtent, null);
	
		containerNode = transformedSchema.getSchemaObject("<<" + containerName +">>");
		
	
		// New Edge between the containerNode and the recursiveNode
		String edgeExtent = 	
			"distinct(" + highLevelParentNode.getSchemeNamesString(true) +"++"+recursiveLink.getSchemeNamesString(true) +")";
		transformedSchema = 
			transformedSchema.applyAddTransformation(edge, new Object [] {"_", containerNode, recursiveNode}, edgeExtent, null);
		// Store the value of the objects for later use
		linkEdge = transformedSchema.getSchemaObject("<<_," + containerName + "," +  nodeName + ">>");
		// Now add the U and M constraints on the linkEdge 
		transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"U", recursiveNode, linkEdge},null,null);
		transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"M", recursiveNode, linkEdge},null,null);
		
		// Remove the constraints from the edge to be removed 
		SchemaObject [] depCons = parentEdge.getDependentSchemaObjects(cons);
		for (int i=0; i<depCons.length; i++)
		{
			if (transformedSchema.contains(depCons[i]))
				transformedSchema = transformedSchema.applyDeleteTransformation(depCons[i],null, null);
		}
		String parentToNodeEdgeExtent = "[{x,y}|{x}<-" + childNode.getValue() +";" +
		"{x,y}<-" + "<<_,"+containerName +"," +nodeName +">>" + "]";
		transformedSchema = transformedSchema.applyDeleteTransformation(parentEdge, parentToNodeEdgeExtent, null);
		
		// transfer the dependents to the recursive node
		String map = "[{x,x}|{x}<-" + recursiveNode.getSchemeNamesString(true) + "]";
		moveDependents(childNode,recursiveNode,map);
		
		// and delete the recursive node
		nodeExtent = "Void";
		// childNode is deleted with a Void extent, after its dependents have moved.
		transformedSchema = transformedSchema.applyDeleteTransformation(childNode,nodeExtent,null);
		//Now the inclusion <<I,superior,container>>
		transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"I",newParent, containerNode},null,null);
		//Now the inclusion between the recursive node and its container
		transformedSchema = transformedSchema.applyAddTransformation(cons, new Object []{"I",recursiveNode,containerNode},null,null);	
		// the operation is ended, return the new Schema 
		transformedSchema.setBackgroundColor(Color.YELLOW);
		return transformedSchema;
	}
	
	/**
	 * Deletes a schemaobject 
	 * @param objectToRemove object to be removed
	 * @return the resultant schema
	 * @throws AutoMedException 
	 */
	public Schema removeSchemaObject(SchemaObject  objectToRemove)
	throws AutoMedException
	{
		//Delete all dependent constraints (construct class 4) first.
			SchemaObject [] dependents = transformedSchema.getDependentSchemaObjects(objectToRemove);
			// Construct class 4 dependents are deleted first. The list is fetched again afterwards
			// because each delete returns a new schema.
			for (int i=0; i<dependents.length; i++)
			{
				if (dependents[i].getConstruct().getConstructClass() == 4)
					transformedSchema = transformedSchema.applyDeleteTransformation(dependents[i],null,null);
			}
		//Now recursively apply remove to any remaining dependents
		dependents = transformedSchema.getDependentSchemaObjects(objectToRemove);
		for (int i=0; i<dependents.length; i++)
		{
			// Each remaining dependent is removed the same way, depth first, so the object has no
			// dependents when it is contracted. The recursion ends at objects with no dependents.
			transformedSchema = removeSchemaObject(dependents[i]);
		}
			transformedSchema = transformedSchema.applyContractTransformation(objectToRemove,"Void",null);
		
		return transformedSchema;
	}
	
	/**
	 * Creates a new positioning node attached to the parent of the edge it refers to, 
	 * and then deletes the original positioning edge  
	 * 
	 * @param  edgeObject        the edge to a positioning node to be relocated from one parent to another
	 * @return the schema modified
	 * @throws AutoMedException
	 */
	public Schema movePosNode(SchemaObject edgeObject) throws AutoMedException
	{											   
		SchemaObject [] refObjects = edgeObject.getReferencedSchemaObjects();
		// edgeObject joins a node to an edge. Its first end is the positioning node, and its
		// second is an edge whose first end becomes the new parent.
		SchemaObject posNode = refObjects[0];
		SchemaObject childEdge = refObjects[1];
		
		SchemaObject [] refEdgeObjects = childEdge.getReferencedSchemaObjects();
		SchemaObject parentNode = refEdgeObjects[0];
		SchemaObject childNode = refEdgeObjects[1];
		
		AutoMedType amType = new AutoMedString(posNode.getSchemaObjectTypeName());
		//Recreate the node with a different name
		String newName = posNode.getValue() + childNode.getValue();
		// The new name joins the positioning and child values, so pos and item give positem. The
		// extent is copied from posNode.
		transformedSchema = 
			transformedSchema.applyAddTransformation(node, amType, new Object [] {newName}, posNode.getSchemeNamesString(true), null);
		SchemaObject newPosNode = transformedSchema.getSchemaObject("<<" + newName + ">>");
		//Create the new edge between parent and the new posNode
		transformedSchema = 
			transformedSchema.applyAddTransformation(edge, new Object [] {"_",parentNode,newPosNode}, "Void", null);
		//Delete the old positioning edge
		transformedSchema = 
			transformedSchema.applyDeleteTransformation(edgeObject, "Void", null);
		
		return transformedSchema;
	}
	
	
	/**
	 * Creates a compound key by adding a new node whose extent combines the values of the 
	 * two selected edges, and then transferring all constraints and dependent edges of the 
	 * parent node to it
	 *  
	 * @param  keyObjects the schema followed by the selected key edges
	 * @throws AutoMedException
	 */
	public Schema createCompoundKey(Object [] keyObjects) throws AutoMedException
	{											   
		SchemaObject parentNode = null;
		String compoundKeyName ="";
		
		//Set the typeName
		String typeName = "";
		typeName="anyHdmType";
		AutoMedType amType = new AutoMedString(typeName);
		
		// keyObjects[0] is the schema. parentNode and the name come from the last key edge's first
		// end, so person gives persons.
		for (int i=1; i<keyObjects.length; i++)
		{
			//cast object to schemaobject
			SchemaObject keyEdge = (SchemaObject) keyObjects[i];
			parentNode = keyEdge.getReferencedSchemaObjects()[0];
			compoundKeyName =  parentNode.getValue() +"s";
		}
		
			// Only the first two key edges shape the extent, so at least three entries are needed.
			SchemaObject keyEdge1 = (SchemaObject) keyObjects[1];
		  SchemaObject keyEdge2 = (SchemaObject) keyObjects[2];
		//Add the node to the schema
			String compoundKeyExtent 
			= "[{y,z}|{x,y}<-" + keyEdge1.getSchemeNamesString(true) 
			+ ";{x,z}<-" + keyEdge2.getSchemeNamesString(true) + "]";
			
			// The extent joins the two edges on the parent value: {p1,n1} and {p1,d1} give
			// {n1,d1}.
			transformedSchema =
				transformedSchema.applyAddTransformation(node, amType, new Object [] {compoundKeyName}, compoundKeyExtent, null);
			SchemaObject compoundKeyObject = transformedSchema.getSchemaObject("<<" + compoundKeyName + ">>");
			
		//Move the dependents and constraints from previous parent node to compound key node
			
		String map = "[{x,{y,z}}|{x,y}<-" + keyEdge1.getSchemeNamesString(true) 
		+ ";{x,z}<-" + keyEdge2.getSchemeNamesString(true) + "]";
		
		// The map sends each parent value to its key pair, so p1 goes to {n1,d1}.
		moveDependents(parentNode,compoundKeyObject,map);
		
		return transformedSchema;
	}
	
	/**
	 * This method does the necessary processing in order to execute 
	 * a "Node Reidentify" action.
	 */
	public static UserActionResult userActionNodeReidentify(Gui gui, Object [] args)
	{
		// Each user action builds a fresh instance on args[0] and opens an editor frame only if
		// the transformation succeeds. Failures are printed, and null is always returned.
		try
		{
			Schema schema = (Schema) args[0];
			SchemaObject node = (SchemaObject) args[1];
			SchemaObject map = (SchemaObject) args[2];  

			HDMTransformations transformations = new HDMTransformations(schema);
			Schema newSchema = transformations.nodeReidentify(node,map);
			
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method does the necessary processing in order to execute 
	 * a "Remove Recursion" action.
	 */
	public static UserActionResult userActionRemoveRecursion(Gui gui, Object [] args)
	{
		try
		{
			Schema schema = (Schema) args[0];
			SchemaObject parent = (SchemaObject) args[1];
			SchemaObject node = (SchemaObject) args[2];
			
			HDMTransformations transformations = new HDMTransformations(schema);
			//The names passed to the transformation are null
			String name = null;
			Schema newSchema = transformations.removeRecursion(parent,node,name,null);
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method deletes the selected schemaobject
	 */
	public static UserActionResult userActionRemove(Gui gui, Object [] args)
	{
		try
		{
			Schema schema = (Schema) args[0];
			SchemaObject node = (SchemaObject) args[1];
			HDMTransformations transformations = new HDMTransformations(schema);
			Schema newSchema = transformations.removeSchemaObject(node);
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * When invoked an edge which is a positioning edge is replaced by a new instance 
	 * of a positioning node and re-associated to
	 * a different parent node 
	 */
	public static UserActionResult userActionMovePosNode(Gui gui, Object [] args)
	{
		try
		{
			Schema schema = (Schema) args[0];
			SchemaObject edgeObject = (SchemaObject) args[1];  

			HDMTransformations transformations = new HDMTransformations(schema);
			Schema newSchema = transformations.movePosNode(edgeObject);
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * When invoked this method creates a compound key from the selected edges
	 */
	public static UserActionResult createCompoundKey(Gui gui, Object [] args)
	{
		try
		{
			Schema schema = (Schema) args[0];
			HDMTransformations transformations = new HDMTransformations(schema);
			// The whole args array is passed, with args[0] being the schema.
			Schema newSchema = transformations.createCompoundKey(args);
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public static UserActionResult moveInclusion(Gui gui, Object [] args)
	{
		try
		{
			Schema schema = (Schema) args[0];
			SchemaObject sourceNode = (SchemaObject) args[1];  
			SchemaObject targetNode = (SchemaObject)  args[2];
			HDMTransformations transformations = new HDMTransformations(schema);
			Schema newSchema = transformations.moveInclusion(sourceNode, targetNode);
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method carries an edge reverse transformation
	 *@param gui
	 * @param args as follows:
	 * 				args[0] = the schema
	 * 				args[1] = the selected node of the edge to reverse.
	 * 				args[2] = the selected edge to transform.
	 * @return always null
	 */
	public static UserActionResult reverseEdge(Gui gui, Object [] args)
	{
		try
		{
			Schema schema = (Schema) args[0];
			SchemaObject parentNode = (SchemaObject) args[1];  
			SchemaObject edge = (SchemaObject) args[2];
			HDMTransformations transformations = new HDMTransformations(schema);
			// args[1] is passed as childNode and becomes the first end of the reversed edge.
			Schema newSchema = transformations.reverseEdge(parentNode,edge);
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method carries an UM Redirection transformation
	 *@param gui
	 * @param args as follows:
	 * 				args[0] = the schema
	 * 				args[1] = the selected edge to be replaced
	 * 				args[2] = the selected Um
	 * @return always null
	 */
	public static UserActionResult uMRedirection(Gui gui, Object [] args)
	{
		try
		{
			Schema schema = (Schema) args[0];
			SchemaObject edge = (SchemaObject) args[1];
			SchemaObject map = (SchemaObject) args[2];
			HDMTransformations transformations = new HDMTransformations(schema);
			Schema newSchema = transformations.uMRedirection(edge, map);
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method is used to implement inclusion merge on the selected objects.
	 *@param gui
	 * @param args as follows:
	 * 				args[0] = the schema
	 * 				args[1] = the selected node that remains
	 * 				args[2] = the selected edge
	 * @return always null
	 */
	public static UserActionResult inclusionMerge(Gui gui, Object [] args)
	{
		try
		{
			Schema schema = (Schema) args[0];
			SchemaObject nodeA = (SchemaObject) args[1];
			SchemaObject nodeB = (SchemaObject) args[2];
			
			HDMTransformations transformations = new HDMTransformations(schema);
			// args[2] is the edge, and its second end is the node removed.
			Schema newSchema = transformations.inclusionMerge(nodeA, nodeB);
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method performs a Remove Multi Value (i.e. an Expand Multi-Value) transformation.
	 *@param gui
	 * @param args as follows:
	 * 				args[0] = the schema
	 * 				args[1] = the child node
	 * 				args[2] = the edge to the parent node
	 * @return always null
	 */
	public static UserActionResult removeMultivalue(Gui gui, Object [] args)
	{
		try
		{
			Schema schema = (Schema) args[0];
			SchemaObject nodeA = (SchemaObject) args[1];
			SchemaObject edge = (SchemaObject) args[2];
			
			HDMTransformations transformations = new HDMTransformations(schema);
			Schema newSchema = transformations.expandMultiValue(nodeA, edge);
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Edge to node replacement.
	 *@param gui
	 * @param args as follows:
	 * 				args[0] = the schema
	 * 				args[1] = the edge to replace
	 * @return always null
	 */
	public static UserActionResult edgeToNode(Gui gui, Object [] args)
	{
		try
		{
			Schema schema = (Schema) args[0];
			SchemaObject edge = (SchemaObject) args[1];
		
			HDMTransformations transformations = new HDMTransformations(schema);
			Schema newSchema = transformations.edgeToNode(edge);
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method implements an Inclusion Expand.
	 *@param gui
	 * @param args as follows:
	 * 				args[0] = the schema
	 * 				args[1] = the node to involve
	 * 				args[2] = the edge to involve
	 * @return always null
	 */
	public static UserActionResult inclusionExpand(Gui gui, Object [] args)
	{
		try
		{
			Schema schema = (Schema) args[0];
			SchemaObject nodeB = (SchemaObject) args[1];
			SchemaObject edge = (SchemaObject) args[2];
	 		HDMTransformations transformations = new HDMTransformations(schema);
					
			Schema newSchema = transformations.inclusionExpand(nodeB, edge);
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method implements an ID Edge Merge.
	 *@param gui
	 * @param args as follows:
	 * 				args[0] = the schema
	 * 				args[1] = the first edge to involve
	 * 				args[2] = the second edge  to involve
	 * @return always null
	 */
	public static UserActionResult idEdgeMerge(Gui gui, Object [] args)
	{
		try
		{
			Schema schema = (Schema) args[0];
			SchemaObject edge1 = (SchemaObject) args[1];
			SchemaObject edge2 = (SchemaObject) args[2];
			HDMTransformations transformations = new HDMTransformations(schema);
			Schema newSchema = transformations.idEdgeMerge(edge1, edge2);
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method carries an ID Node Merge transformation.
	 *@param gui
	 * @param args as follows:
	 * 				args[0] = the schema
	 * 				args[1] = the identity edge
	 * @return always null
	 */
	public static UserActionResult idNodeMerge(Gui gui, Object [] args)
	{
		try
		{
			Schema schema = (Schema) args[0];
			SchemaObject edgeObject = (SchemaObject) args[1];
			
			HDMTransformations transformations = new HDMTransformations(schema);
			Schema newSchema = transformations.idNodeMerge(edgeObject);
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method carries out an ID Node Expand transformation.
	 *@param gui
	 * @param args as follows:
	 * 				args[0] = the schema
	 * 				args[1] = the target node
	 * @return always null
	 */
	public static UserActionResult idNodeExpand(Gui gui, Object [] args)
	{
		try
		{
			Schema schema = (Schema) args[0];
			SchemaObject nodeObject = (SchemaObject) args[1];
			HDMTransformations transformations = new HDMTransformations(schema);
			Schema newSchema = transformations.idNodeExpand(nodeObject);
			gui.createEditorFrame(newSchema);
		}
		catch (AutoMedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
