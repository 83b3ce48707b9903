package uk.ac.evmerel.dcs.automed.xml.sra;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class SRAPhase2Extended extends SRAPhase2Basic {

	SRAPhase2Extended(SchemaRestructuringAlgorithm sra) {
		super(sra);
	}
	
	/**
	 * Handles an element node in the target file during the node-growing phase:
	 * its element, its attributes and its text nodes.
	 * 
	 * @param finalSourceSchema
	 *            The source schema S<i>f</i>.
	 * @param cte
	 *            The element node of the target file being treated.
	 * @param tableIa
	 *            Maps AutoMedIDs to element nodes in the source file.
	 * @param tableIIa
	 *            Source element relationship mapping items.
	 * @param tableIIb
	 *            Target element relationship mapping items.
	 * @return The updated source schema.
	 * @throws SchemaRestructuringException
	 */
	protected Schema treatNodeGrowingPhase(Set insertedSourceSynthConstructs, int sourceSchemaSID,
			Schema finalSourceSchema, Map tableIa, Map tableIIa, Map tableIIb, Map sourceSyntheticStuff,
			Element cte, Map tableIIIb, Map tableIVb, Map tableIc, boolean syntheticOn, boolean classSubClassSwitch) throws SchemaRestructuringException {

		// Retrieve element name
		String eSLI = cte.getAttribute("AutoMedID");
		
		// Check if the parent element of t<> is the document
		String pcteSLI = cte.getParentNode().getNodeName();
		// For the root element the parent's node name is "#document". That literal is then kept as
		// the parent id, and every step that links an element to its parent skips it.
		if (!pcteSLI.equals("#document"))
			// get the AutoMedID of the parent element of t<>
			pcteSLI = ((Element) cte.getParentNode()).getAttribute("AutoMedID");

		// Initialise attributes
		Element pcse = null;
		String pcseSLI = null;
		Element cse = null;
		List cseR = null;
		
		// Handle nodes
		finalSourceSchema = handleElements(finalSourceSchema, sourceSchemaSID, cte, pcse, cse, pcseSLI, eSLI, pcteSLI, sourceSyntheticStuff, insertedSourceSynthConstructs, tableIa, tableIc, tableIIa, tableIIb, tableIIIb, tableIVb, cseR, syntheticOn, classSubClassSwitch);
		cse = (Element) tableIa.get(eSLI);
		if (cse == null && classSubClassSwitch)
			cseR = (List) (tableIVb.containsKey(eSLI) ? tableIVb.get(eSLI) : tableIIIb.get(eSLI));

		// Handle attribute nodes
		finalSourceSchema = handleAttributes(finalSourceSchema, cte, cse, eSLI, tableIa, tableIc, tableIIIb, tableIVb, cseR, syntheticOn, classSubClassSwitch);

		// Handle text nodes
		finalSourceSchema = handleText(finalSourceSchema, cse, cte, eSLI, tableIIIb, tableIVb);
		
		return finalSourceSchema;
	}

	Schema handleElements(Schema finalSourceSchema, int sourceSchemaSID, Element cte, Element pcse,
			Element cse, String pcseSLI, String eSLI, String pcteSLI, Map sourceSyntheticStuff, Set insertedSourceSynthConstructs, Map tableIa, Map tableIc, Map tableIIa, Map tableIIb, Map tableIIIb, Map tableIVb, List cseR, boolean syntheticOn, boolean classSubClassSwitch) throws SchemaRestructuringException {
		// cteOrder is the first component of every ElementRel scheme built for this node, as in
		// <<cteOrder,pcteSLI,eSLI>>.
		int cteOrder = XMLUtilities.getNodeOrder(cte);
		/*
		 * Check if target element was inserted to the intermediate file during
		 * a skolemisation operation.
		 */
		sra.sras.increaseRepositoryInteraction(1);
		sra.logger.fine("[SRAPhase2Basic]"
								  + " Target node " + eSLI
								  + " with parent "+pcteSLI+", order: "+XMLUtilities.getNodeOrder(cte));
		
		if(sourceSyntheticStuff.containsKey(eSLI)) {
			sra.logger.fine("This element should have its extent appended with the extents of elements: "+
					(SRASyntheticExtent)sourceSyntheticStuff.get(eSLI));
			((SRASyntheticExtent)sourceSyntheticStuff.get(eSLI)).print();
		}
		
		/** 
		 * Both parent and child were inserted during skolemisation.
		 */
		if (insertedSourceSynthConstructs.contains(eSLI) && insertedSourceSynthConstructs.contains(pcteSLI)) {
			// This branch only logs: when both ends were inserted during skolemisation, nothing is
			// added to the schema.
			sra.logger.fine("[SRAPhase2Basic]"
									  + "    Both parent and child inserted during skolemisation.");
		} 
		
		/**
		 * Child was inserted but its parent node exists in the source schema.
		 */
		else if (insertedSourceSynthConstructs.contains(eSLI) && tableIa.get(pcteSLI) != null) {
			// This branch only logs: a synthetic child whose parent has a source element gets no
			// edge from this method.
			sra.logger.fine("[SRAPhase2Basic]"
									  + "    Child inserted during skolemisation, parent exists in source.");
			sra.logger.fine("cidnodemap: "+tableIa);
		} 
		
		/**
		 * If child is a synthetic node, insert the edge.
		 */
		else if (insertedSourceSynthConstructs.contains(eSLI)) {
			// This branch is reached by a synthetic child whose parent is not synthetic and has no
			// source element in tableIa.
			sra.logger.fine("[SRAPhase2Basic]"
									  + "    Element was inserted during skolemisation.");
			sra.logger.fine("[SRAPhase2Basic]"
									  + "    Parent of "+eSLI+" is "+pcteSLI);
			
			// Initialise variables which record the upper part of the query
			String iqlQuery;
			SRAElementRelMappingItem nlmi=null;
			int order4iqlquery = -1;
			boolean found = false;
			
			/*
			 * Search for query in placeholders
			 */
			Iterator it = tableIIa.entrySet().iterator();
			// The search stops at the first mapping item whose target path going up contains eSLI.
			// When several items match, the map's iteration order decides which one nlmi keeps
			// after the loop.
			while(it.hasNext()){
				Map.Entry e = (Map.Entry)it.next();
				nlmi = (SRAElementRelMappingItem)e.getValue();
				List guPath = nlmi.getTargetPathGoingUp();
				sra.logger.finest("[SRAPhase2Basic]"
										  + "    sourceNLMI:  "+guPath);
				sra.logger.finest("[SRAPhase2Basic]"
										  + "    sourceNLMI:  "+nlmi.getSourceElementRel());
				for(int i=0 ; i<guPath.size(); i++){
					// get first ancestor from t<> 
					if(UIDUtility.getAutoMedID((Node)guPath.get(i)).equals(eSLI)){
						if(i>0)
							sra.logger.finest("Parent of "+eSLI+" "+UIDUtility.getAutoMedID((Node)guPath.get(i-1)));
						found = true;
						break;
					}
				}
				if(found)
					break;
			}
			
			// This fails with an unchecked RuntimeException, so callers that catch only
			// SchemaRestructuringException do not see it.
			if(!found)
				throw new RuntimeException("Cannot create query...");
			
			// The order in the query comes from the matched source child element, not from cte.
			// For example, pcteSLI "p", eSLI "e", order 2, source parent "sp" and child "sc" give
			// "[{renUID o1 'p',o2}|{o1,o2,o3}<-(skolemiseEdge <<2,sp,sc>> <<e>>)]".
			order4iqlquery = XMLUtilities.getNodeOrder((Node)tableIa.get(nlmi.getSourceChildSLI()));
			
			/**
			 * Construct query which will operate on the upper part of the path
			 * going to the intermediate file.
			 */
			iqlQuery = "[{renUID o1 '"
							   +pcteSLI
							   +"',o2}|{o1,o2,o3}<-(skolemiseEdge <<"
							   +order4iqlquery
							   +","
							   +nlmi.getSourceParentSLI()
							   +","
							   +nlmi.getSourceChildSLI()
							   +">> <<"
							   +eSLI
							   +">>)]";
			// The edge is recorded before the schema is extended. The checks further down look for
			// a string built as "<<" + cteOrder + "," + pcteSLI + "," + eSLI + ">>", so the scheme
			// stored here must have that same form for those checks to match it.
			insertedSourceSynthConstructs.add(getElementRelScheme(cteOrder, pcteSLI, eSLI));
			/**
			 * Create element relationship with query IQLQuery.
			 * order is set to 1 for now.
			 */
			finalSourceSchema = extendElementRel(finalSourceSchema, pcteSLI, eSLI, new Integer(1).toString(), "Void", iqlQuery);
			sra.logger.fine("[SRAPhase2Basic]"
									  + "    Inserted synthetic edge "+getElementRelScheme(cteOrder, pcteSLI, eSLI));
			sra.logger.fine("[SRAPhase2Basic]"
									  + "    Query:  "+iqlQuery);
			// This branch returns early, so the non-synthetic branches below are never evaluated
			// for a synthetic child.
			return finalSourceSchema;
		} else if (!tableIa.containsKey(eSLI)) {
			/**
			 * If eSLI was NOT found in the source schema then the target nodes
			 * should be added.
			 */
			sra.logger.fine("[SRAPhase2Basic]"
					+ "    Element " + eSLI + " does not exist in "
					+ Schema.getKnownSchema(sourceSchemaSID).getName());
			// Because of short-circuiting, pcse is assigned only when syntheticOn is true;
			// otherwise it stays null. The attribute looked up on the source parent is the one
			// named after cte's element name.
			if(syntheticOn && (pcse = (Element)tableIa.get(pcteSLI)) != null &&
					pcse.getAttributes().getNamedItem(cte.getNodeName()) != null) { 
			    // If the parent in the source has a matching attribute then try an a2e transformation
				finalSourceSchema = attribute2Element(finalSourceSchema, pcse, eSLI, sourceSchemaSID, pcse.getAttributes().getNamedItem(cte.getNodeName()).getNodeName(), cte);
			} else {
				// Otherwise expand with an edge
			    sra.logger.fine("[SRAPhase2Basic]    Pure A2E transformation is not possible. syntheticOn: "+
			            syntheticOn+", pcse: "+pcse);
			    // If element-to-class switch is on then try using a c2s transformation
	            if(classSubClassSwitch && tableIVb.containsKey(eSLI)){
	                // Only the first list item decides how the whole list is read: without '$' the
	                // items are attribute names, with '$' they are element ids. An empty list
	                // throws IndexOutOfBoundsException.
	                List subclassList = (List)tableIVb.get(eSLI);
	                String listItem = subclassList.get(0).toString();
	                if(listItem.indexOf('$') == -1){
	                    // List items without '$' are treated as attributes
	                    Node textNode = (Node)XMLUtilities.getTextNodes(cte).get(0);
	                    int textNodeOrder = XMLUtilities.getNodeOrder(textNode);
	    			    finalSourceSchema = attribute2ElementUsingSubClassesOrSuperClass(finalSourceSchema, pcteSLI, eSLI, tableIc, subclassList, XMLUtilities.getNodeOrder(cte), textNodeOrder);
	                } else {
	                    // Otherwise the element is built from the union of the subclass elements:
	                    // [(renUID o <eID>)|o<-subclass1] ++ [(renUID o <eID>)|o<-subclass2] ...
	                    String iqlQuery="";
	                    // The query is a union with one generator per subclass, joined by "++"
	                    // without spaces. For example, two subclasses give "[(renUID o
	                    // 'e')|o<-S1]++[(renUID o 'e')|o<-S2]", where S1 and S2 are their element
	                    // schemes.
	                    for(int i=0; i<subclassList.size(); i++){
	    			        listItem = subclassList.get(i).toString();
	                        iqlQuery = iqlQuery+"[(renUID o '"+eSLI+"')|o<-" + getElementScheme(listItem) + "]";
	                        if(i+1<subclassList.size())
	                            iqlQuery = iqlQuery+"++";
	                    }
	                    sra.logger.fine("[SRAPhase2Basic]    Adding element "+eSLI+" using subclass(es): "+subclassList);
	                    finalSourceSchema = addElement(finalSourceSchema, eSLI, iqlQuery);
	                    // The element is now a key of tableIa, so later nodes see eSLI as present
	                    // in the source, but with a null value: get(eSLI) returns no source
	                    // element, and the branch that looks up cse finds null.
	                    tableIa.put(eSLI, null);
	                    cseR = subclassList;
	                    /**
	                     * Link the element to its parent, unless the parent
	                     * is the document.
	                     */
	                    if (!pcteSLI.equals("#document")) {
	                    	boolean addTransf = tableIIb.get(eSLI) == null || ((SRAElementRelMappingItem)tableIIb.get(eSLI)).getTargetPathType() == 1;
	                    	String nlQuery = getSubClassIQLElementRelQuery(addTransf, subclassList, tableIa, tableIIa, tableIIb, tableIIIb, tableIVb, pcteSLI, eSLI);
	                        Integer order = new Integer(XMLUtilities.getNodeOrder(cte));
	                        if (addTransf){
	                            // A null query means some class in the list has no source parent
	                            // element; the edge is then added with "Void".
	                            if(nlQuery == null)
	                                finalSourceSchema = addElementRel(finalSourceSchema, pcteSLI, eSLI, order.toString(), "Void");
	                            else
	                                finalSourceSchema = addElementRel(finalSourceSchema, pcteSLI, eSLI, order.toString(), nlQuery);
	                        } else {
	                            if(nlQuery == null)
	                                finalSourceSchema = extendElementRel(finalSourceSchema, pcteSLI, eSLI, order.toString(), "Void", "Any");
	                            else
	                                finalSourceSchema = extendElementRel(finalSourceSchema, pcteSLI, eSLI, order.toString(), "Void", nlQuery);
	                        }
	                        
	                    }
	                }
	            } else if(classSubClassSwitch && tableIIIb.containsKey(eSLI)) {
	                // Class/subclass transformation using the class list of the node
	                List classList = (List)tableIIIb.get(eSLI);
	                String listItem = classList.get(0).toString();
	                if(listItem.indexOf('$') == -1){
	                	// handle as if super_class node
	                    Node textNode = (Node)XMLUtilities.getTextNodes(cte).get(0);
	                    int textNodeOrder = XMLUtilities.getNodeOrder(textNode);
	    			    finalSourceSchema = attribute2ElementUsingSubClassesOrSuperClass(finalSourceSchema, pcteSLI, eSLI, tableIc, classList, XMLUtilities.getNodeOrder(cte), textNodeOrder);
	                } else {
	    			    sra.logger.fine("[SRAPhase2Basic]    Extending element "+eSLI+" using superclass: "+classList);
	    			    sra.logger.fine("[SRAPhase2Basic]    "+eSLI+" has no subclasses: "+tableIVb.containsKey(eSLI)+" "+tableIVb);
	    			    String lower = "Void";
	    			    String upper = "[(renUID o '"+eSLI+"')|o<-" + getElementScheme(classList.get(0).toString()) + "]";
	    			    // Only a single superclass is accepted. The upper query above was already
	    			    // built from the first entry, and a longer list aborts with a
	    			    // RuntimeException.
	    			    if(classList.size() > 1){
	    			        throw new RuntimeException("Unexpected: "+classList);
	    			    }
	    			    finalSourceSchema = extendElement(finalSourceSchema, eSLI, lower, upper);
	                    tableIa.put(eSLI, null);
	                    cseR = classList;
	    			
	                    if (!pcteSLI.equals("#document")) {
	                        String nlQuery = getSubClassIQLElementRelQuery(false, classList, tableIa, tableIIa, tableIIb, tableIIIb, tableIVb, pcteSLI, eSLI);
	                        Integer order = new Integer(XMLUtilities.getNodeOrder(cte));
	                        if(nlQuery == null)
	                            finalSourceSchema = extendElementRel(finalSourceSchema, pcteSLI, eSLI, order.toString(), "Void", "Any");
	                        else
	                            finalSourceSchema = extendElementRel(finalSourceSchema, pcteSLI, eSLI, order.toString(), "Void", nlQuery);
	                    }
	                }
	            } else {
	                sra.logger.fine("[SRAPhase2Basic]    ClassSubClass transformation is not possible. switch: "+
	                        classSubClassSwitch+". Map1: "+tableIIIb+", map2: "+tableIVb);
					tableIa.put(eSLI, null);
	    			// Both branches extend the element with Range (Void) (Any). Only with
	    			// syntheticOn is the element also linked to its parent here.
	    			if (!syntheticOn) {
	    				String lower = "Void";
	    				String upper = "Any";
	    				finalSourceSchema = extendElement(finalSourceSchema, eSLI, lower,
	    								upper);
	    			} else {
	    				String lower = "Void";
	    				String upper = "Any";
	    				finalSourceSchema = extendElement(finalSourceSchema, eSLI, lower,
								upper);
	    				boolean pcteIsSynthetic = insertedSourceSynthConstructs.contains(pcteSLI);
	    				/**
	    				 * Link the element to its parent, unless the parent
	    				 * is the document.
	    				 */
	    				if (!pcteSLI.equals("#document")) {
	    					if (pcteIsSynthetic) {
	    						// If parent is synthetic then check if <<cteOrder,pcteSLI,eSLI>> exists
	    						if (insertedSourceSynthConstructs.contains("<<"
	    								+ cteOrder + "," + pcteSLI + ","
	    								+ eSLI + ">>")) {
	    							// case where pcte is synthetic and <<pcteSLI,eSLI>>
	    							// exists
	    							sra.logger.fine("[SRAPhase2Basic]    pcte is synthetic and <<"
	    											+ pcteSLI
	    											+ ","
	    											+ eSLI
	    											+ ">> exists in the source.");
	    							sra.logger.fine("[SRAPhase2Basic]    "
	    											+ insertedSourceSynthConstructs);
	    						} else {
		    						sra.logger.fine("[SRAPhase2Basic]    pcte is synthetic and <<"
	    											+ pcteSLI
	    											+ ","
												+ eSLI
												+ ">> does not exist in the source.");
		    						// If not, then insert/add an appropriate edge
		    						finalSourceSchema = insertMissingElementRel(
											finalSourceSchema, pcteSLI, eSLI, cse,
											cte, (Element)tableIa.get(pcteSLI),
											(SRAElementRelMappingItem)tableIIb
											.get(eSLI), pcteIsSynthetic);
		    						sra.logger.fine("[SRAPhase2Basic]    Inserted <<"+pcteSLI+","+eSLI+">> in source.");
	    						}
	    					} else {
	    						// If parent is not synthetic, then insert/add an edge between pcteSLI and eSLI
	    						finalSourceSchema = insertMissingElementRel(
	    								finalSourceSchema, pcteSLI, eSLI, cse,
	    								cte, (Element)tableIa.get(pcteSLI),
	    								(SRAElementRelMappingItem)tableIIb
	    								.get(eSLI), pcteIsSynthetic);
	    					}
	    				}
	    			}
	            }
			}
		} else {
			sra.logger.fine("[SRAPhase2Basic]    Element " + eSLI + " exists in " + Schema.getKnownSchema(sourceSchemaSID).getName());

			/**
			 * If the target element was found in the source then do the
			 * following:
			 * <br>- check if <<pcteCID,eCID>> exists <br>- if the above edge
			 * exists then check if the order was intact <br>- if there is a
			 * mess then correct order
			 */

			cse = (Element) tableIa.get(eSLI);
			
			// cse is null for elements that were put into tableIa with a null value. Such elements
			// get no source parent here.
			if (cse != null && !cse.getParentNode().getNodeName().equals("#document")) {
				// Element cse in source file has a parent
				pcse = (Element) cse.getParentNode();
			}
			if (pcse != null)
				// Get AutoMedID on the parent of cse
				pcseSLI = UIDUtility.getAutoMedID(pcse);
			
			/**
			 * If exists an edge between cse and pcse then we compare its order
			 * with that in cte, if that's also needed. If the new edge hasn't
			 * been inserted by our system then it exists in the source.
			 */
			if (pcseSLI != null && pcteSLI != null
					&& pcseSLI.equals(pcteSLI)
					&& !insertedSourceSynthConstructs.contains(pcteSLI)) {
				// there is an edge between cse and pcse, which is in the
				// original source schema
				//TODO:  there is an edge between cse and pcse, which is in the
				// original source schema but is it same one as <<pcteSLI,eSLI>>?

				int cseOrder = XMLUtilities.getNodeOrder(cse);
				// The edge exists, but at the source position. The target expects cteOrder, so the
				// difference is passed on for reordering.
				if (cseOrder != cteOrder) {
				    sra.logger.fine("[SRAPhase2Basic]    Will correct order for ElementRel "+
							getElementRelScheme(cseOrder, pcteSLI, eSLI)+
							" from "+cseOrder+" to "+cteOrder); 
					storeReordering(finalSourceSchema, pcteSLI, eSLI, cseOrder, cteOrder);
				} else {
					sra.logger.fine("[SRAPhase2Basic]    ElementRel "
					+ getElementRelScheme(cteOrder, pcteSLI, eSLI)
					+ " exists in "
					+ Schema.getKnownSchema(sourceSchemaSID).getName()
					+ " with correct ordering");
				}
			} else {
				boolean pcteIsSynthetic = insertedSourceSynthConstructs
						.contains(pcteSLI);
				/**
				 * pcteCID and eCID do not share an edge. Determine whether
				 * pcteCID is synthetic and whether <<ctNodeOrder,pcteCID,eCID>>
				 * has been inserted by our system.
				 */
				if (!pcteSLI.equals("#document")) {
					if (pcteIsSynthetic) {
						// If parent is synthetic then check if <<cteOrder,pcteSLI,eCID>> exists
						if (insertedSourceSynthConstructs.contains("<<"
								+ cteOrder + "," + pcteSLI + "," + eSLI
								+ ">>")) {
							// case where pcte is synthetic and <<pcteCID,eCID>>
							// exists
							sra.logger.fine("[SRAPhase2Basic]    pcte is synthetic and <<"
											+ pcteSLI
											+ ","
											+ eSLI
											+ ">> exists in the source.");
							sra.logger.fine("[SRAPhase2Basic]    "
											+ insertedSourceSynthConstructs);
						} else {
							sra.logger.fine("[SRAPhase2Basic]    pcte is synthetic and <<"
											+ pcteSLI
											+ ","
											+ eSLI
											+ ">> does not exist in the source.");
							// If not, then insert/add an appropriate edge
							finalSourceSchema = insertMissingElementRel(
									finalSourceSchema, pcteSLI, eSLI, cse,
									cte, (Element)tableIa.get(pcteSLI),
									(SRAElementRelMappingItem)tableIIb
											.get(eSLI), pcteIsSynthetic);
							sra.logger.fine("[SRAPhase2Basic]    Inserted <<"+pcteSLI+","+eSLI+">> in source.");
						}
					} else {
						// The parent node is not synthetic and exists in the
						// original source schema but is there an edge from
						// it to eCID in the original source schema?
						//TODO: check about the edge
						System.out.println(pcteSLI+" is not synthetic: "
										+ insertedSourceSynthConstructs);
						System.out.println("ElementRel <<" + cteOrder + ","
											+ pcteSLI + "," + eSLI + ">> exists? "
											+ insertedSourceSynthConstructs.contains("<<" + cteOrder + ","
											+ pcteSLI + "," + eSLI+ ">>"));
							// Add/extend an edge from pcteCID to eCID
							finalSourceSchema = insertMissingElementRel(
									finalSourceSchema, pcteSLI, eSLI, cse,
									cte, (Element)tableIa.get(pcteSLI),
									(SRAElementRelMappingItem)tableIIb
											.get(eSLI), pcteIsSynthetic);
					}
				}
			}
		}
		return finalSourceSchema;
	
	}

	/**
	 * Inserts the attributes of the target node cte in the final source schema
	 * if they don't exist and expands their extent.
	 * @param finalSourceSchema
	 * @param cte
	 * @param cse
	 * @param eSLI
	 * @param tableIIIb 
	 * @param tableIVb 
	 * @return
	 * @throws SchemaRestructuringException
	 */
	Schema handleAttributes(Schema finalSourceSchema, Element cte, Element cse, String eSLI, Map tableIa, Map tableIc, Map tableIIIb, Map tableIVb, List cseR, boolean syntheticOn, boolean classSubClassSwitch) 
	throws SchemaRestructuringException {

		NamedNodeMap cteAtts = cte.getAttributes();

		// For each attribute in the attribute node "cte"
		for (int i = 0; i < cteAtts.getLength(); i++) {

			Attr attr = (Attr) cteAtts.item(i);
			String attName = attr.getNodeName();

			sra.logger.fine("[SRAPhase2Basic]    Treating attribute "+attName);

			// The AutoMedID attribute holds the node id, not a schema attribute, so it is never
			// transformed.
			if (!attName.equals("AutoMedID")) {
				sra.logger.fine("\t[SRAPhase2Basic]"
										  + " Considering attribute "
										  + attName);
				// Define a boolean variable which is true iff the attribute should be a candidate for extension
				boolean attributeDoesNotExist=true;
				if (cse != null) {	
					if (cse.getAttributeNode(attName) != null){
						// If attribute was found in the source schema then the transformation
						// is not required for this attribute
						sra.logger.fine("[SRAPhase2Basic]    Attribute "+attName+" exists for element "+eSLI);
						attributeDoesNotExist=false;
					} else if(syntheticOn){
						// Search the list of node's children in cse (source file)
						// to see if the element that should become an attribute
						// exists
						Element currentChild = getElementFromListOfChildren(cse, attName);
						
						if(currentChild!=null){
							int cseOrder = XMLUtilities.getNodeOrder(currentChild);
							// If there is such a child element, insert attribute. A query is formed that 
							// nests child's text under the parent.
							sra.logger.fine("[SRAPhase2Basic]    Attempting to insert attribute "+attName+" from "+getAttributeScheme(eSLI, attName));
							// The attribute's extent nests the child's text under eSLI. cseOrder
							// is the child's position in the source element.
							finalSourceSchema = element2Attribute(finalSourceSchema, cseOrder, eSLI, currentChild.getAttribute("AutoMedID"), attName);
							/**
							 * Set variable below to false because the extension required
							 * for this attribute is not necessary after the insertion.
							 */
							attributeDoesNotExist=false;
							/**
							 * Store attribute name/owner element on temporary table.
							 * Elements which are expanded are not stored, intentionally
							 * (because it is obvious).
							 */
							tableIc.put(attName, eSLI);
						} else
							attributeDoesNotExist=true;
					} else
						attributeDoesNotExist=true;
				} else
					attributeDoesNotExist=true;
				
				// Class-based element-to-attribute transformations are tried only when both
				// switches are on, and the subclass table is checked before the superclass table.
				if(attributeDoesNotExist && classSubClassSwitch && syntheticOn) {// If attribute is not found in the source schema and attribute-to-class/subclass transformation switch is on
					// Check if e2a and c2s transformations can be performed
					if(tableIVb.containsKey(attName)){	
						List tempList = (List)tableIVb.get(attName);
						List orders = new LinkedList();
						// orders runs in parallel to tempList: orders[i] is the node order of the
						// source element mapped to tempList[i]. Every entry of tempList must be in
						// tableIa with an element, or the lookup fails.
						for(int o=0 ; o<tempList.size() ; o++)
							orders.add(new Integer(XMLUtilities.getNodeOrder((Element)tableIa.get(tempList.get(o).toString()))));
						sra.logger.fine("[SRAPhase2Basic]    Adding attribute with e2a transformation: "+getAttributeScheme(eSLI, attName));
						sra.logger.fine("[SRAPhase2Basic]    Parent subclasses: "+cseR);
						sra.logger.fine("[SRAPhase2Basic]    Child subclasses: "+tempList);
						/**
						 * Form query to perform e2a transformation using parent/child
						 * superclasses/subclasses.
						 */
						finalSourceSchema = element2AttributeUsingSuperClassOrSubClasses(finalSourceSchema, eSLI, attName, cseR, tempList, orders);
						/**
						 * Set variable below to false because the extension required
						 * for this attribute is not necessary after the insertion.
						 */
						attributeDoesNotExist=false;
						/**
						 * Store attribute name/owner element on temporary table.
						 * Elements which are expanded are not stored, intentionally
						 * (because it is obvious).
						 */
						tableIc.put(attName, eSLI);
					} else if(tableIIIb.containsKey(attName) ) {

						List tempList = (List)tableIIIb.get(attName);
						List orders = new LinkedList();
						for(int o=0 ; o<tempList.size() ; o++)
							orders.add(new Integer(XMLUtilities.getNodeOrder((Element)tableIa.get(tempList.get(o).toString()))));
						sra.logger.fine("[SRAPhase2Basic]    Adding attribute with e2a transformation: "+getAttributeScheme(eSLI, attName)+" with e2a transformation using parent superclass "+cseR.get(0).toString()+" and child superclass "+tempList.get(0).toString());
						finalSourceSchema = element2AttributeUsingSuperClassOrSubClasses(finalSourceSchema, eSLI, attName, cseR, tempList, orders);
						/**
						 * Set variable below to false because the extension required
						 * for this attribute is not necessary after the insertion.
						 */
						attributeDoesNotExist=false;
						/**
						 * Store attribute name/owner element on temporary table.
						 * Elements which are expanded are not stored, intentionally
						 * (because it is obvious).
						 */
						tableIc.put(attName, eSLI);
					} else {
						attributeDoesNotExist=true;
					}
				}
				
				// This is the fallback for an attribute no earlier step settled: it is extended
				// with Range (Void) (Any).
				if (attributeDoesNotExist) {
					/**
					 * If the extent for the attribute cte should be empty
					 * then attempt to expand the extent.
					 */
					if(!syntheticOn)
						sra.logger.fine("[SRAPhase2Basic]    Element-to-attribute switch is off. Will extend attribute.");
					else
						sra.logger.fine("[SRAPhase2Basic]    Element-to-attribute transformation is not possible; will instead extend attribute.");
					
					String lower = "Void";
					String upper = "Any";
					finalSourceSchema = extendAttribute(finalSourceSchema, eSLI, attName, lower, upper);
					attributeDoesNotExist=false;
					/**
					 * Store attribute name/owner element on temporary table.
					 * Elements which are expanded are not stored, intentionally
					 * (because it is obvious).
					 */
					tableIc.put(attName, eSLI);
				} // if (attributeDoesNotExist==true)
			} // if attribute is not "AutoMedID"
		} // iteration for attributes of cte

		return finalSourceSchema;
	}
	
	
	/**
	 * Check whether there are text nodes which do not correspond to an edge.
	 * <br>This method compares the number of text nodes under <i>cse</i> with
	 * the number of text nodes under <i>cte</i>.
	 * 
	 * @param finalSourceSchema
	 * @param cse
	 * @param cte
	 * @param eID
	 * @return
	 * @throws SchemaRestructuringException
	 */
	Schema handleText(Schema finalSourceSchema, Element cse,
					Element cte, String eID, Map tableIIIb, Map tableIVb) throws SchemaRestructuringException {
		int cseTextNodes;

		if (cse != null)
			cseTextNodes = XMLUtilities.getTextChildCount(cse);
		else
			cseTextNodes = 0;

		List cteTextChildren = XMLUtilities.getTextNodes(cte);
		int cteTextNodes = cteTextChildren.size(); // the number of text node children
		
		// Text children are paired by position. The first cseTextNodes text nodes of cte are taken
		// as matched, and only the surplus at the end gets a new ElementRel. For example, 3 text
		// nodes under cte and 1 under cse add edges for cte's text nodes at indices 1 and 2. A
		// difference of zero or less adds nothing.
		int difference = cteTextNodes - cseTextNodes;

		if (difference > 0) {
			sra.logger.fine("[SRAPhase2Basic]    Will insert "+difference+" ElementRels from element "+eID+" to the text node.");
			// There are text nodes which should be inserted into the extent.
			for (int i = 0; i < difference; i++) {
				Integer order = new Integer(XMLUtilities.getNodeOrder((Node)cteTextChildren.get(cseTextNodes + i)));
				String lower;
				String upper;
				// The superclass table is checked before the subclass table, and only the first
				// class in each list is used. For example, eID "e", order 2 and class "c" give
				// "[{renUID n 'e',t}|{n,t}<-<<2,c,text>>]". For a superclass this is the upper
				// bound; for a subclass it is the lower bound.
				if(tableIIIb.containsKey(eID)){
					sra.logger.finest("target node "+eID+" is superclass of "+tableIIIb.get(eID));
					// The upper query is formed from the first class in the list
					// and the lower is void
					lower = "Void";
					upper = "[{renUID n '"+eID+"',t}|{n,t}<-<<"+order.toString()+","+((List)tableIIIb.get(eID)).get(0)+",text>>]";
				} else if(tableIVb.containsKey(eID)) {
					sra.logger.finest("target node "+eID+" is subclass of "+tableIVb.get(eID));
					// The lower query is formed from the first class in the list
					lower = "[{renUID n '"+eID+"',t}|{n,t}<-<<"+order.toString()+","+((List)tableIVb.get(eID)).get(0)+","+"text>>]";
					upper = "Any"; 
				} else {
					lower = "Void";
					upper = "Any";
				}
				sra.logger.finest(" [SRAPhase2Basic] Upper query: "+upper);
				
				// The edge is added, not extended, but the add query is itself a Range of the
				// lower and upper queries.
				finalSourceSchema = addElementRel(finalSourceSchema, eID, "text", order.toString(), "Range ("+lower+") ("+upper+")");
			}
		} else {
			sra.logger.fine("[SRAPhase2Basic]    No need to treat text ElementRels for element " + eID);
		}

		return finalSourceSchema;
	}
	
	/**
	 * Inserts or extends an element relationship.
	 * 
	 * 
	 * @param s
	 *            The intermediate schema Sa
	 * @param pcteCID
	 *            The node id of the parent of the target node.
	 * @param eCID
	 *            The node id of the target node.
	 * @param cse
	 *            The element which was matched with the target node in the
	 *            source file.
	 * @param cte
	 *            The element which is a target node.
	 * @param pcteS The source element matching the parent of the target node.
	 * @param nlmi The mapping item whose path type and query are used.
	 * @return
	 * @throws SchemaRestructuringException
	 */
	private Schema insertMissingElementRel(Schema s, String pcteCID,
					String eCID, Element cse, Element cte, Node pcteS, SRAElementRelMappingItem nlmi, 
					boolean pcteIsSynthetic) throws SchemaRestructuringException {
		Integer orderInt = new Integer(XMLUtilities.getNodeOrder(cte));
		sra.logger.fine("[SRAPhase2Basic]    ElementRel "+getElementRelScheme(orderInt.intValue(), pcteCID, eCID)+" does not exist in "+s.getName());

		// The mapping item is used only when both the source parent and the matched source element
		// exist, and then nlmi must not be null. Otherwise the edge is extended with Range (Void)
		// (Any).
		if (pcteS != null && cse != null) {
	
			/**
			 * Get type and query
			 */
			int type = nlmi.getTargetPathType();
			String iqlQuery = nlmi.getTargetPathIQL();
			
			// Type 1 adds the edge with the exact query. Types 2 to 5 extend it, with the query as
			// lower bound and "query ++ Any" as upper. Any other type throws.
			if(type == 1){
				s = addElementRel(s, pcteCID, eCID, orderInt.toString(), iqlQuery);
	        } else if (type==2 || type==3 || type==4 || type==5){
	            s = extendElementRel(s, pcteCID, eCID, orderInt.toString(), iqlQuery, iqlQuery+" ++ Any");
	        } else
	            throw new SchemaRestructuringException("Method findPath in XMLUtilities modified without updating XMLRestructurer class.");
	            
	        return s;
		} 
		s = extendElementRel(s, pcteCID, eCID, orderInt.toString(), "Void", "Any");
		return s;
	}


	private Schema addElement(Schema s, String eID, String iqlQuery) throws SchemaRestructuringException {
		try {
			long temp = System.currentTimeMillis();
			String transCons = null;
			s = s.applyAddTransformation(sra.elemCons, new Object[] { eID }, iqlQuery, transCons);
			sra.logger.fine("    [SRAPhase2Basic]    Added element <<" + eID + ">>");
			sra.logger.fine("    [SRAPhase2Basic]    Query: " + iqlQuery);
			// Timing and the transformation count are updated only after the transformation
			// succeeds.
			sra.sras.addToIOTime(System.currentTimeMillis() - temp);
			sra.sras.increaseNumberOfTransformations();
		} catch (Exception e) {
			throw new SchemaRestructuringException("Error while adding element "+eID, e);
		}
		return s;
	}

	private Schema extendElement(Schema s, String eID, String lower, String upper) throws SchemaRestructuringException {
		try {
			long temp = System.currentTimeMillis();
			String transCons = null;

			String iqlQuery = "Range (";

			if (lower != null && upper != null)
				iqlQuery += lower + ") (" + upper + ")";
			else {
				System.err.println("Either lower or upper query is null.");
			}

			s = s.applyExtendTransformation(sra.elemCons, new Object[] { eID }, iqlQuery, transCons);

			sra.logger.fine("    [SRAPhase2Basic]    Extended element <<" + eID + ">>");
			sra.logger.fine("    [SRAPhase2Basic]    Query: " + iqlQuery);
			sra.sras.addToIOTime(System.currentTimeMillis() - temp);
			sra.sras.increaseNumberOfTransformations();
		} catch (Exception e) {
			throw new SchemaRestructuringException("Error while extending element "+eID, e);
		}
		return s;
	}

	private Schema addAttribute(Schema s, String eID, String attName, String iqlQuery) throws SchemaRestructuringException {
		try {
			long temp = System.currentTimeMillis();
			SchemaObject elemSO = s.getSchemaObject(getElementScheme(eID));
			String schemeCons = "makeCard2 <<_,<<" + eID + ">>," + attName + ">> {0,1} {1,N}";
			String transCons = null;
			s = s.applyAddTransformation(sra.attrCons, new Object[] { "_",
					elemSO, attName, null }, iqlQuery, transCons);

			sra.logger.fine("    [SRAPhase2Basic]    Added attribute <<" + eID+ "," + attName + ">>");
			sra.sras.addToIOTime(System.currentTimeMillis() - temp);
			sra.sras.increaseNumberOfTransformations();
			sra.sras.increaseRepositoryInteraction(2);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SchemaRestructuringException("Error adding attribute "+getAttributeScheme(eID, attName), e);
		}
		return s;
	}

	private Schema extendAttribute(Schema s, String eID, String attName,
					String lower, String upper) throws SchemaRestructuringException {

		try {
			long temp = System.currentTimeMillis();
			SchemaObject elemSO = s.getSchemaObject(getElementScheme(eID));
			String iqlQuery = "Range (";

			if (lower != null && upper != null)
				iqlQuery += lower + ") (" + upper + ")";
			else
				System.err.println("Either lower or upper query is null.");
			String schemeCons = "makeCard2 <<_,<<" + eID + ">>," + attName
							+ ">> {0,1} {1,N}";
			String transCons = null;
			s = s.applyExtendTransformation(sra.attrCons, new Object[] { "_",
					elemSO, attName, null }, iqlQuery, transCons);

			sra.logger.fine("    [SRAPhase2Basic]    Extended attribute <<" + eID+ "," + attName + ">>");
			sra.sras.addToIOTime(System.currentTimeMillis() - temp);
			sra.sras.increaseNumberOfTransformations();
			sra.sras.increaseRepositoryInteraction(2);
		} catch (Exception e) {
			throw new SchemaRestructuringException("Error extending attribute "+getAttributeScheme(eID, attName), e);
		}
		return s;
	}
	
	/**
	 * Inserts an attribute while doing an element to attribute transformation.
	 * @param s The intermediate schema Sa, where the transformation is applied first.
	 * @param order The order of the edge from the parent to the obsolete element.
	 * @param pID The id of the node where the attribute is attached.
	 * @param cID The id of the obsolete element node.
	 * @param attName The attribute name.
	 */
	private Schema element2Attribute(Schema s, int order, String pID, String cID, String attName) throws SchemaRestructuringException {
		try {
            // The child's text edge is always read at order 1, while the parent-to-child edge uses
            // the given order.
            String iqlQuery="[{p,t}|{p,c}<-"+getElementRelScheme(order, pID, cID)+";{c,t}<-"+getElementRelScheme(1, cID, "text")+"]";
			sra.logger.fine("    [SRAPhase2Basic]    Element-to-attribute transformation query: "+ iqlQuery);
			s = addAttribute(s, pID, attName, iqlQuery);
		} catch (Exception e) {
			throw new SchemaRestructuringException("Element-to-attribute transformation failed.", e);
		}
		return s;
	}
	
	/**
	 * Performs an element to attribute transformation, using superclass or
	 * subclass nodes of the parent and the child.
	 * @param s
	 * @param pID
	 * @param attName
	 * @param parentClasses
	 * @param childClasses
	 * @param orders
	 * @return
	 * @throws SchemaRestructuringException
	 */
	private Schema element2AttributeUsingSuperClassOrSubClasses(Schema s, String pID, String attName, List parentClasses, List childClasses, List orders) 
	throws SchemaRestructuringException {
		try {
			String iqlQuery = "";
			// With a single parent class, only the first child class and the first order are used.
			// With several, parentClasses, childClasses and orders are indexed together, so the
			// last two must be at least as long as the first. Each generator renames the parent
			// object to pID.
			if(parentClasses.size() == 1){
				// handle a superclass-to-subclasses transformation
	            String childClass = childClasses.get(0).toString();
				iqlQuery = "[{(renUID p '"+pID+"'),t}|{p,c}<-"+getElementRelScheme(((Integer)orders.get(0)).intValue(), parentClasses.get(0).toString(), childClass)+
								";{c,t}<-"+getElementRelScheme(1, childClass, "text")+"]";
			} else {
				// handle a subclasses-to-superclass transformation
                for(int i=0 ; i<parentClasses.size() ; i++){
    				String parentClass = parentClasses.get(i).toString();
    				String childClass = childClasses.get(i).toString();
    				int order = ((Integer)orders.get(i)).intValue();
    	            iqlQuery += "[{(renUID p '"+pID+"'),t}|{p,c}<-"+getElementRelScheme(order, parentClass, childClass)+
    								";{c,t}<-"+getElementRelScheme(1, childClass, "text")+"]";
    	            if(i+1<parentClasses.size())
    	                iqlQuery += " ++ ";
                }
			}
			s = addAttribute(s, pID, attName, iqlQuery);
			sra.logger.fine("    [SRAPhase2Basic]    Element-to-attribute transformation query: "+ iqlQuery);
		} catch (Exception e) {
			throw new SchemaRestructuringException("Element-to-attribute transformation failed.", e);
		}
		return s;
	}
	
	/**
	 * Performs an attribute-to-element transformation and adds the element <i>eID</i>
	 * generated from the extent of the parent element.
	 * @param s The intermediate schema Sa, where the transformation is applied first.
	 * @param eID 
	 * @param sid
	 * @param attName 
	 * @return
	 * @throws SchemaRestructuringException
	 */
	private Schema attribute2Element(Schema s, Element pcse, String eID, int sid, String attName, Element cte) throws SchemaRestructuringException {
		try {
			sra.logger.fine("    [SRAPhase2Basic]    Will perform attribute-to-element transformation");
			String pcseID = UIDUtility.getAutoMedID(pcse);
			// One new element is generated per object of the parent's extent. For example, eID
			// "e", sid 5 and parent "p" give "[o|o<-(generateElement 'e_5' (count <<p>>))]".
			String elemQuery = "[o|o<-(generateElement '"+eID+'_'+sid+"' (count <<"+pcseID+">>))]";
			s = addElement(s, eID, elemQuery);
			
			/**
			 * The added element is related to the element within which the
			 * attribute is found.
			 */
			int order = XMLUtilities.getNodeOrder(cte);
			// Each generated element is paired with a parent object, so the new element hangs
			// under pcseID.
			String nlQuery="[{o1,o2}|{o1,o2}<-(generateElementRels "
			+getElementScheme(pcseID)
			+" "
			+getElementScheme(eID)
			+")]";
			s = addElementRel(s, pcseID, eID, new Integer(order).toString(), nlQuery);
			
			List textChildren = XMLUtilities.getTextNodes(cte);
			// cte must have a text child, because get(0) on an empty list throws. A text order of
			// 0 means no text edge is added.
			int textChildOrder = XMLUtilities.getNodeOrder((Node)textChildren.get(0));
			String textQuery = "[{o1,o2}|{o1,o2}<-(generateElementRels "
			+getElementScheme(eID)+" [a|{e,a}<-"+getAttributeScheme(pcseID,attName)+"])]";
			if(textChildOrder!=0)
				s = addElementRel(s, eID, "text",new Integer(textChildOrder).toString(), textQuery);
			
			sra.logger.fine("    [SRAPhase2Basic]    Attribute-to-element transformation: <<"+pcseID+","+attName+">> --> <<"+eID+">>");
		} catch (Exception e) {
			throw new SchemaRestructuringException("Element-to-attribute transformation failed.", e);
		}
		return s;
	}

	/**
	 * Performs an attribute-to-element transformation and adds the element <i>eID</i>
	 * by skolemising the given attributes.
	 * @param s The intermediate schema Sa, where the transformation is applied first.
	 * @param eID 
	 * @param attsOwnersMap Maps attribute names to their owner elements.
	 * @param atts 
	 * @return Schema
	 * @throws SchemaRestructuringException
	 */
	private Schema attribute2ElementUsingSubClassesOrSuperClass(Schema s, String pcseID, String eID, Map attsOwnersMap, List atts, int order, int textChildOrder) throws SchemaRestructuringException {
		try {
			sra.logger.fine("    [SRAPhase2Basic]    Will perform attribute-to-element transformation");
			String elemQuery="", nlQuery="", textQuery="";
			for(int i=0; i<atts.size(); i++){
				String att = atts.get(i).toString();
				// attsOwnersMap must hold every attribute in atts, or toString on the null owner
				// throws. handleAttributes fills that table as it settles attributes, so the
				// owners must have been treated earlier.
				String owner = attsOwnersMap.get(att).toString();
				elemQuery += "[o2|{o1,o2,o3}<-(skolemiseEdge "+getAttributeScheme(owner, att)+" "+getElementScheme(eID)+")]";
				nlQuery += "[{(renUID o1 '"+pcseID+"'),o2}|{o1,o2,o3}<-(skolemiseEdge "+getAttributeScheme(owner, att)+" "+getElementScheme(eID)+")]";
				textQuery += "[{o2,o3}|{o1,o2,o3}<-(skolemiseEdge "+getAttributeScheme(owner, att)+" "+getElementScheme(eID)+")]";
				if(i+1<atts.size()){
					elemQuery += " ++ ";
					nlQuery += " ++ ";
					textQuery += " ++ ";
				}
			}
			s = addElement(s, eID, elemQuery);
			
			/**
			 * The added element is related to the parent element.
			 */
			s = addElementRel(s, pcseID, eID, new Integer(order).toString(), nlQuery);
			
			if(textChildOrder != 0){
				s = addElementRel(s, eID, "text", new Integer(textChildOrder).toString(), textQuery);
			}
			
			sra.logger.fine("    [SRAPhase2Basic]    Attribute-to-element transformation: <<"+pcseID+","+atts+">> --> <<"+eID+">>");
		} catch (Exception e) {
			throw new SchemaRestructuringException("Element-to-attribute transformation failed.", e);
		}
		return s;
	}


	/**
	 * Adds the element relationship <<order,pcteID,eID>> with the given query.
	 * 
	 * @param s
	 *            The intermediate source schema S<i>a</i>.
	 * @param pcteID
	 *            The node id of the parent element.
	 * @param eID
	 *            The node id of the child element.
	 * @param order
	 *            The order of the edge.
	 * @param iqlQuery
	 *            The query defining the extent of the edge.
	 * @return
	 * @throws SchemaRestructuringException
	 */
	private Schema addElementRel(Schema s, String pcteID, String eID,
					String order, String iqlQuery) throws SchemaRestructuringException {
		try {
			long temp = System.currentTimeMillis();
			SchemaObject parentSO = s.getSchemaObject(getElementScheme(pcteID));
			SchemaObject childSO = s.getSchemaObject(getElementScheme(eID));
				String schemeCons = "makeCard2 <<" + order+','+pcteID+','+eID+">> {0,N} {1,1}";
			String transCons = null;
			Object[] o = { order, parentSO, childSO, null };
			s = s.applyAddTransformation(sra.nestCons, o, iqlQuery, transCons);
			sra.logger.fine("    [SRAPhase2Basic]    Added ElementRel <<" + order
											+ ","
											+ pcteID + "," + eID + ">>");
			sra.logger.fine("    [SRAPhase2Basic]    Query: " + iqlQuery);
			sra.logger.fine("    [SRAPhase2Basic]    Constraint: " + schemeCons);
			sra.sras.addToIOTime(System.currentTimeMillis() - temp);
			sra.sras.increaseNumberOfTransformations();
			sra.sras.increaseRepositoryInteraction(3);
		}

		catch (Exception e) {
			e.printStackTrace();
			// order must be a decimal integer string; otherwise building this message throws
			// NumberFormatException, and that replaces the wrapped error.
			throw new SchemaRestructuringException("Unable to add ElementRel "+getElementRelScheme(new Integer(order).intValue(), pcteID, eID));
		}
		return s;
	}
	
	/**
	 * Extends the element relationship <<order,pID,cID>> with the range
	 * given by the lower and upper queries.
	 * 
	 * @param s
	 *            The intermediate source schema S<i>a</i>.
	 * @param pID
	 *            The node id of the parent element.
	 * @param cID
	 *            The node id of the child element.
	 * @param order
	 *            The order of the edge.
	 * @param lower
	 *            The lower bound query.
	 * @param upper
	 *            The upper bound query.
	 * @return
	 * @throws SchemaRestructuringException
	 */
	Schema extendElementRel(Schema s, String pID, String cID, String order,
	        String lower, String upper) throws SchemaRestructuringException {
		try {
			long temp = System.currentTimeMillis();
		
			
			String query = "Range (";

			if (lower != null && upper != null)
				query += lower + ") (" + upper + ")";
			else
				System.err.println("Either lower or upper query is null.");
			
			SchemaObject pcseSO = s.getSchemaObject(getElementScheme(pID));
			SchemaObject cseSO = s.getSchemaObject(getElementScheme(cID));
			String schemeCons = "makeCard2 <<" + order+','+pID+','+cID+">> {0,N} {1,1}";
			String transCons = null;
			s = s.applyExtendTransformation(sra.nestCons, new Object[] { order,
					pcseSO, cseSO, null }, query, transCons);
			sra.logger.fine("    [SRAPhase2Basic]    Extended ElementRel <<" + order + "," + pID + "," + cID + ">>");
			sra.logger.fine("    [SRAPhase2Basic]    Query: "+query);
			sra.logger.fine("    [SRAPhase2Basic]    Constraint: "+schemeCons);
			sra.sras.addToIOTime(System.currentTimeMillis() - temp);
			sra.sras.increaseNumberOfTransformations();
			sra.sras.increaseRepositoryInteraction(3);

		} catch (Exception e) {
		    // The schema is listed to the output before the failure is rethrown, to show the state
		    // the extension failed on.
		    s.listSchema();
			e.printStackTrace();
			throw new SchemaRestructuringException("Unable to extend with ElementRel "+getElementRelScheme(new Integer(order).intValue(), pID, cID));
		}

		return s;
	}
	
	/**
	 * Looks up the schema objects of an ElementRel whose order should be
	 * corrected and builds its new constraint.
	 * 
	 * @param s
	 *            The source schema S<i>a</i>.
	 * @param pID
	 *            The parent node id.
	 * @param cID
	 *            The child node id.
	 * @param cseOrder
	 *            The old order of the edge found in s<i>f</i>.
	 * @param cteOrder
	 *            The new order of the edge, matching that in S<i>f</i>.
	 */
	private void storeReordering(Schema s, String pID, String cID, int cseOrder, int cteOrder) {

		try {
			SchemaObject so = s.getSchemaObject(getElementRelScheme(cseOrder, pID, cID));
			SchemaObject pcseSO = s.getSchemaObject(getElementScheme(pID));
			SchemaObject cseSO = s.getSchemaObject(getElementScheme(cID));
			String schemeCons = "makeCard2 <<" + cteOrder+','+pID+','+cID+">> {0,N} {1,1}";
		} catch (NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Corrects ordering problems concerning edges between elements.
	 * 
	 * @param s
	 *            The source schema S<i>a</i>.
	 * @param reorderings
	 *            Maps each schema object to be renamed to its new scheme.
	 * @return
	 * @throws SchemaRestructuringException
	 */
	private Schema reorderElementRels(Schema s, Map reorderings)
			throws SchemaRestructuringException {

		long temp = System.currentTimeMillis();
		/**
		 * Get all edges/element relationships which have wrong ordering.
		 */
		Iterator it = reorderings.entrySet().iterator();
		Map.Entry e = null;

		while (it.hasNext()) {
			try {
				e = (Map.Entry)it.next();
				s = s.applyRenameTransformation((SchemaObject)e.getKey(), (Object[]) e.getValue());
				sra.logger.fine("    [SRAPhase2Basic]    Corrected order: "+((SchemaObject)e.getKey()).getSchemeNamesString(true)+" (from "+((Object[]) e.getValue())[0]+")");
			} catch (Exception e1) {

				e1.printStackTrace();
				throw new SchemaRestructuringException(
						"Error while renaming order on ElementRel "
								+ (Object[]) e.getValue() + " to "
								+ ((SchemaObject)e.getKey()).getSchemeNamesString());
			}
		}
		sra.sras.addToIOTime(System.currentTimeMillis() - temp);
		sra.sras.increaseNumberOfTransformations();
		sra.sras.increaseRepositoryInteraction(4);

		return s;
	}
	
	/**
     * Builds the IQL query for the element relationship from pcteCID to eCID
     * using the source elements of the given class list.
     * @param list The classes whose source elements are used.
     * @param pcteCID The id of the parent of the target element.
     * @param eCID The id of the target element.
     * @return The query, or null if a source element has no parent element.
     */
    private String getSubClassIQLElementRelQuery(boolean addTransf, List list, Map cidNodeMap, Map sourceElemNLMap, Map targetElemNLMap, Map subClassClassMap, Map classSubClassMap, String pcteCID, String eCID){
        String nlQuery="";
        for(int i=0; i<list.size(); i++){
        	// For the list of classes, retrieve corresponding source element
            Element childOfNL = (Element)cidNodeMap.get(list.get(i).toString());
            // The method returns null as soon as any listed class has no source element, or has
            // one whose parent is missing or is the document. Callers then fall back to a "Void"
            // add query or a Void/Any range.
            if(childOfNL == null || childOfNL.getParentNode()==null || childOfNL.getParentNode().getNodeName().equals("#document"))
                return null;
            String tempCID = ((Element)childOfNL.getParentNode()).getAttribute("AutoMedID");
            // Retrieve the target mapping item for eCID
            SRAElementRelMappingItem nlmi = (SRAElementRelMappingItem)targetElemNLMap.get(eCID);
            String tempQuery;
            // With no target mapping item for eCID, the first source mapping item whose going-up
            // path holds eCID past position 0 supplies the parent. Its query is returned at once,
            // and the rest of the list and anything already in nlQuery are dropped.
            if(nlmi == null){
                sra.logger.fine("Would return null...for (p,c) = ("+pcteCID+","+eCID+")");
                // If it doesn't exist then search the source mapping items for a path
                // passing through eCID
                Iterator it = sourceElemNLMap.entrySet().iterator();
                SRAElementRelMappingItem nlmi2 = (SRAElementRelMappingItem)sourceElemNLMap.get(eCID);
                String tempParent=null;
                boolean found=false;
                while(it.hasNext() ){
                    Map.Entry e = (Map.Entry)it.next();
                    nlmi2 = (SRAElementRelMappingItem)e.getValue();
                    List guPath = nlmi2.getTargetPathGoingUp();
                    sra.logger.finest("guPath: "+guPath);
                    for(int k=0 ;k<guPath.size(); k++){
                        String tempChild = UIDUtility.getAutoMedID((Node)guPath.get(k));
                        sra.logger.fine("pcteCID: "+tempChild);
                        if(tempChild.equals(eCID) && k!=0){
                        	tempParent = UIDUtility.getAutoMedID((Node)guPath.get(k-1));
	            			sra.logger.finest("Parent2 of "+eCID+" "+UIDUtility.getAutoMedID((Node)guPath.get(k-1)));
                        	sra.logger.finest("Parent2 "+nlmi2.getSourceChildSLI());
	            			found = true;
                    		break;
	            		}// if
                    	sra.logger.finest(UIDUtility.getAutoMedID((Node)guPath.get(k))+" != "+eCID);
                    }	
                    if(found)
                    	break;
                }
                // If no source mapping path passes through eCID, this throws an unchecked
                // RuntimeException, not a SchemaRestructuringException.
                if(!found)
                	throw new RuntimeException("Cannot create query...");
                // For example, source parent "sp", source child "sc", parent "q" and eCID "e" give
                // "[{o2,renUID o3 'e'}|{o1,o2,o3}<-(skolemiseEdge <<sp,sc>> <<q>>)]".
                String iqlQuery = "[{o2,renUID o3 '"+eCID+"'}|{o1,o2,o3}<-(skolemiseEdge <<"+nlmi2.getSourceParentSLI()+","+nlmi2.getSourceChildSLI()+">> <<"+tempParent+">>)]";
            	sra.logger.fine("[SRAPhase2Basic]    Query2:  "+iqlQuery);
            	return iqlQuery;
            }// if (nlmi==null)
            int type = nlmi.getTargetPathType();
            if(type != 1)
                addTransf = false;
            tempQuery = nlmi.getTargetPathIQL();
            // If tempCID is different from pcteCID, replace the parent variable
            // of tempQuery with pcteCID
            if(!pcteCID.equals(tempCID)){
            	// get position of ','
            	String parentVariable = "[{(renUID p0 '"+pcteCID+"')";
				// This is string surgery on the mapping query. Everything before its first ',' is
				// replaced by a renamed parent term. For example, "[{p0,c0}|...]" with pcteCID "x"
				// becomes "[{(renUID p0 'x'),c0}|...]". The replacement always names the variable
				// p0.
				tempQuery = parentVariable+ tempQuery.substring(tempQuery.indexOf(','));
			}
            
            // If the source element name differs from eCID, rename the child variable
            if(!eCID.equals(childOfNL.getNodeName())){
            	// The child variable is the text between the first ',' and the first '}'. For
            	// example, "[{p0,c0}|...]" with eCID "e" gives var "c0" and becomes "[{p0,(renUID
            	// c0 'e')}|...]". The head must hold exactly one ',' before its closing '}'.
            	String var = tempQuery.substring(tempQuery.indexOf(',')+1,
            										tempQuery.indexOf('}'));
        		String childVariable = "(renUID "+var+" '"+eCID+"')}";
            	tempQuery = tempQuery.substring(0,tempQuery.indexOf(',')+1) +
            		childVariable +
            		tempQuery.substring(tempQuery.indexOf('|'));
            }
        	// TODO: transform the tempQuery by keeping the SLIs of the subclasses
			nlQuery += tempQuery;


			if(i+1<list.size())
                nlQuery += "++";
        }
        
        return nlQuery;
    
    }

	@Override
	protected Element getElementFromListOfChildren(Element cse, String name) {
		Element currentChild=null;
		List children=XMLUtilities.getElementChildren(cse);
		// Returns the first child with the requested name, and null when cse has no element
		// children.
		for(int j = 0; j < children.size(); j++){
			// Get the j-th child in the list of children
			currentChild = (Element)children.get(j);
			// Stop at the child with the requested name
			if(currentChild.getNodeName().equals(name))
				return currentChild;
		}
		return null;
	}

}
