package uk.ac.evmerel.dcs.automed.xml.sra;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * <p>
 * A subclass of the SRAInitialisation class that populates the tables with the
 * normal (i.e. non-optimised) versions of Tables I and II.
 * </p>
 */
public class SRAInitialisationBasic extends SRAInitialisation
{

	/**
	 * Hides the inherited logger; both come from QProcLogger.getLogger().
	 */
	protected Logger logger = QProcLogger.getLogger();
	
	
	/**
	 * Constructs a new SRAInitialisationBasic object.
	 */
	SRAInitialisationBasic()
	{

	}


	/**
	 * Initialise the SRA.
	 * 
	 * @param sra the SRA instance
	 * @param sourceSchemaEl the source schema
	 * @param sourceUIDXMLDSS the XML data source representing the source schema extent
	 * @param targetSchemaEl the target schema
	 * @param targetUIDXMLDSS the XML data source representing the target schema extent
	 * @param cardinalitiesFile the document holding the source and target cardinalities
	 * @param mappingsFile the mappings document
	 * @throws SchemaRestructuringException
	 */
	@Override
	public void initialise(SchemaRestructuringAlgorithm sra, 
	 		               Schema sourceSchemaEl,
	 		               Document sourceUIDXMLDSS,
	 		               Schema targetSchemaEl,
	 		               Document targetUIDXMLDSS,
	 		               Document cardinalitiesFile,
	 		               Document mappingsFile) 
	throws SchemaRestructuringException
	{

		try
		{			
			// 1. initialise SRA objects
			sra.finalSourceSchema = sourceSchemaEl;
			sra.finalTargetSchema = targetSchemaEl;
			sra.initialSourceSID = sourceSchemaEl.getSID();
			sra.initialTargetSID = targetSchemaEl.getSID();
			
			// 2. set the UIDXMLDSS
			sra.sourceUIDXMLDSS = sourceUIDXMLDSS;
			sra.targetUIDXMLDSS = targetUIDXMLDSS;
			
			// 3./4. get the text node objects
			sra.sTextSO = sourceSchemaEl.getSchemaObject("<<text>>"); 
			sra.tTextSO = targetSchemaEl.getSchemaObject("<<text>>");
			
			// getting the cardinalities
			loadCardinalities(cardinalitiesFile, sra.sourceCards, sra.targetCards);
	
			// 2. populate Table I
			populateTablesI(sourceUIDXMLDSS, sra.tableIa, sra.tableIc);  				
			// Target Ib and Id are filled from the target document, the mirror of the source call
			// above.
			populateTablesI(targetUIDXMLDSS, sra.tableIb, sra.tableId);  
			showHashMap(sra.tableIa, "TABLE Ia", logger);
			showHashMap(sra.tableIc, "TABLE Ic", logger);
			showHashMap(sra.tableIb, "TABLE Ib", logger);
			showHashMap(sra.tableId, "TABLE Id", logger);
	
			// 3. populate Table II
			populateTablesII(sourceUIDXMLDSS, targetUIDXMLDSS, sra.tableIb, sra.tableIIa, sra.tableIVa, sra.tableIIIa);
			// Source and target swap roles here, so IIb records elementrel instances of the target
			// that are missing in the source.
			populateTablesII(targetUIDXMLDSS, sourceUIDXMLDSS, sra.tableIa, sra.tableIIb, sra.tableIVb, sra.tableIIIb);
			showSRANLMIHashMap(sra.tableIIa, "TABLE IIa", logger);
			showSRANLMIHashMap(sra.tableIIb, "TABLE IIb", logger);
				
		} 
		catch (NotFoundException e)
		{
			// The trace is printed here because the rethrown exception carries only a fixed
			// message.
			e.printStackTrace();
			throw new SchemaRestructuringException("Cannot initialise setting.");
		}
	}


	void loadCardinalities(Document d, Map sourceCards, Map targetCards)
	{
		// Only the first <source> and <target> elements are read. If either is absent, item(0)
		// yields null and the cast is followed by a failing dereference.
		Element source = (Element)d.getElementsByTagName("source").item(0);
		Element target = (Element)d.getElementsByTagName("target").item(0);
		Iterator sourceChildrenIt = XMLUtilities.getElementChildren(source).iterator();
		while (sourceChildrenIt.hasNext())
		{
			Element item = (Element)sourceChildrenIt.next();
			Element elementRel = (Element)item.getElementsByTagName("elementrel").item(0);
			Element cardinality = (Element)item.getElementsByTagName("cardinality").item(0);
			// Each item needs an elementrel and a cardinality child. A repeated elementrel text
			// overwrites the earlier cardinality, and values are stored as strings.
			sourceCards.put(elementRel.getTextContent(), cardinality.getTextContent());
		}
		Iterator targetChildrenIt = XMLUtilities.getElementChildren(target).iterator();
		while (targetChildrenIt.hasNext())
		{
			Element item = (Element)targetChildrenIt.next();
			Element elementRel = (Element)item.getElementsByTagName("elementrel").item(0);
			Element cardinality = (Element)item.getElementsByTagName("cardinality").item(0);
			targetCards.put(elementRel.getTextContent(), cardinality.getTextContent());
		}
	}
	

	/**
	 * Populates tables Ia and Ic (if Document is the source schema AutoMed UID
	 * Document) and tables Ib and Id (if Document is the target schema AutoMed
	 * UID Document).
	 * 
	 * @param sourceUIDXMLDSS
	 *            the DOM AutoMed UID document
	 * @param tableIa
	 *            the corresponding table relating automedids and nodes
	 * @param tableIc
	 *            the corresponding table relating attribute names and
	 *            attribute nodes
	 */
	@Override
	void populateTablesI(Document sourceUIDXMLDSS, Map tableIa, Map tableIc)
	{
		// parse the whole DXS and create all entries of Table Ia and Ic
		TreeWalker tw = ((DocumentTraversal)sourceUIDXMLDSS).createTreeWalker(
						                  sourceUIDXMLDSS, NodeFilter.SHOW_ELEMENT, null, false);		
		Element currentElem;
		// From the document node, nextNode visits every element, including the root, in document
		// order.
		while ((currentElem = (Element)tw.nextNode()) != null)
		{
			String cid = currentElem.getAttribute("AutoMedID");
			// Elements sharing an AutoMedID overwrite earlier entries, so the last one in document
			// order wins.
			tableIa.put(cid, currentElem);
			
			// add all the attribute nodes of the current element to the table Ic
			NamedNodeMap atts = currentElem.getAttributes();
			for (int i=0; i<atts.getLength(); i++)
			{
				Attr att = (Attr)atts.item(i);
				if (!att.getName().equals("AutoMedID"))
				{
					// add the attribute node
					tableIc.put(att.getName(), att);
				}
			}
		}
	}


	@Override
	void populateTablesIIIandIV(SchemaRestructuringAlgorithm sra, Document initialMappingsSources)
	{
		// initialise never calls this, so the basic setup does not fill Tables III and IV.
		throw new NotImplementedException();
	}	

	
	/**
	 * Methods that populates Tables II.
	 * 
	 * @param sourceUIDXMLDSS
	 *            the SRA extent XML document
	 * @param targetUIDXMLDSS
	 *            the target schema XML document
	 * @param tableIb
	 *            the hashtable Ib (for Table IIa) or Ia (for Table IIb)
	 * @param tableIIa
	 *            the hashtable IIa - to be filled by the method
	 * @param tableIVa
	 *            the hashtable IVa
	 * @param tableIIIa
	 *            the hashtable IIIa
	 */
	@Override
	void populateTablesII(Document sourceUIDXMLDSS, Document targetUIDXMLDSS, Map tableIb, Map tableIIa, Map tableIVa, Map tableIIIa)
	{
		// parse the SRA extent document
		TreeWalker tw = ((DocumentTraversal)sourceUIDXMLDSS).createTreeWalker(
				                   sourceUIDXMLDSS, NodeFilter.SHOW_ELEMENT, null, false);		
		// move to the document elements
		Element currentElem = (Element)tw.nextNode();  
		
		// for each node, determine if this is an instance of elementrel in the source
		// schema but not in the target schema
		while ((currentElem = (Element)tw.nextNode()) != null)
		{
			
			String sourceCurrentCID = currentElem.getAttribute("AutoMedID");
			// The parent is always an Element because the root was skipped above. Its
			// getParentNode is the Document, which would fail this cast.
			String sourceParentCID = ((Element)currentElem.getParentNode()).getAttribute("AutoMedID");
			
			// get the corresponding nodes in target
			Node parentNodeInTarget;
			// When a CID has no node in the other document, the reference stays null and the pair
			// is skipped below.
			if (tableIb.containsKey(sourceParentCID))
			{
				parentNodeInTarget = (Node)tableIb.get(sourceParentCID);
			}
			else 
			{
				parentNodeInTarget = null;
			}
			
			Node currentNodeInTarget;
			if (tableIb.containsKey(sourceCurrentCID))
			{
				currentNodeInTarget = (Node)tableIb.get(sourceCurrentCID);  
			}
			else 
			{
				currentNodeInTarget = null;
			}
			
			// now add the missing instances of elementrel
			if ( (parentNodeInTarget != null) && 
				 (currentNodeInTarget != null) && 
				 (currentNodeInTarget.getNodeType() != Node.ATTRIBUTE_NODE) )  
			{
				// Reached only when both ends exist in the other document and the child is not an
				// attribute node.
				SRAElementRelMappingItem nlmi =  new SRAElementRelMappingItem(sourceParentCID, 
						      sourceCurrentCID, XMLUtilities.getNodeOrder(currentElem),
						      parentNodeInTarget, currentNodeInTarget);
				// for type 1, add this instance of elementrel only if 
				// the target path going up is larger than 2 
				if ( (nlmi.getTargetPathType() == 1) && (nlmi.getTargetPathGoingUp().size() > 2) )
				{
					tableIIa.put(nlmi.getSourceElementRel(), nlmi);
				}
				// for type 2, add this instance of elementrel only if 
				// the target path going down is larger than 2
				else if ( (nlmi.getTargetPathType() == 2) && (nlmi.getTargetPathGoingDown().size() > 2) )
				{
					tableIIa.put(nlmi.getSourceElementRel(), nlmi);
				}
				// for all other path types, add this instance of elementrel
				else if (nlmi.getTargetPathType() > 2) 
				{
					// Types 3 and above are always recorded. Types below 1 are never recorded.
					tableIIa.put(nlmi.getSourceElementRel(), nlmi);
				}
			}
		}
	}	

}
