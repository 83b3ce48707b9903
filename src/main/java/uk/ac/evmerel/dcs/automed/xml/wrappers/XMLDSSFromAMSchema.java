package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Logger;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.xml.utilities.PrintUtility;
import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Tries to derive a prototypical XMLDSS instance document on the basis of an AutoMed
 * Schema on the xmldss model, using information about its nodes and attributes.
 * Particularly, it takes the xmlElement([</id>]) constructs in order to deduce
 * nodes, including information about the attributes, also presented by the corresponding
 * xmlAttribute constructs', which is extracted by the name. Finally, given the ordinal
 * information displayed through the xmlElementRel constructs, it is possible to arrange
 * the node hierarchies, which eventually constitute the final instance document. The
 * XMLDSS instance document that is produced is therefore only prototypical.
 */
public class XMLDSSFromAMSchema {
	protected static Logger logger = QProcLogger.getLogger();
	private static DocumentImpl xmldssDoc;
	private static HashMap elements;
	private static HashSet notRootElements;
	
	/**
	 * Builds a new document on every call by first resetting the shared static fields. Elements
	 * whose UID never appears as the second reference of an xmlElementRel are appended directly to
	 * the document.
	 */
	public static Document getXMLDSSFromAMSchema(Schema s) throws NotFoundException {
		xmldssDoc = new DocumentImpl();
		elements = new HashMap();
		notRootElements = new HashSet();
		
		//Get the constructs that are of interest to XML Wrapping
		Model xmlModel = Model.getModel("xmldss");
		Construct element = xmlModel.getConstruct("xmlElement");
		Construct attribute = xmlModel.getConstruct("xmlAttribute");
		Construct elementRel = xmlModel.getConstruct("xmlElementRel");
		
		//Get all schema objects in the top level schema
		SchemaObject[] schemaObjects = s.getSchemaObjects();
		//loop through the schema objects and retrieve element/attribute names
		for(int i = 0;i<schemaObjects.length;i++){
			SchemaObject currentSO = schemaObjects[i];
			logger.finest("[XMLDSSFromAMSchema] Schema object name: "+currentSO.getSchemeNamesString());
			if(currentSO.getConstruct() == element){				
				String element1UID = currentSO.getSchemeNamesString();	
				// The UID is the text between the last '<' and the first '>' of the scheme names.
				// For example, "<<abc>>" gives "abc".
				element1UID = element1UID.substring(element1UID.lastIndexOf('<')+1,element1UID.indexOf('>'));
				String element1Name = UIDUtility.getElementName(element1UID);
				Element element1 = xmldssDoc.createElement(element1Name);
				element1.setAttribute("AutoMedID",element1UID);
				logger.finest("[XMLDSSFromAMSchema] elem1UID: "+element1UID);
				// Keyed by UID so that the xmlElementRel pass can find each element from its
				// referenced scheme names.
				elements.put(element1UID,element1);
				
				//find any possible attributes for the current element
				SchemaObject[] sos = currentSO.getDependentSchemaObjects();
				for(int j = 0;j<sos.length;j++){
					SchemaObject so = sos[j];
					// Only dependent attributes that this schema contains are attached. Every
					// attribute value is "text".
					if (so.getConstruct() == attribute && s.contains(so)){
						String attributeName = so.getSchemeNamesString(true);//the full name of the refered element
						logger.finest("[XMLDSSFromAMSchema] Schema object name: "+so.getSchemeNamesString());
						// The attribute name is the text between the first ',' and the first '>'
						// of the full scheme name. For example, "<<abc,def>>" gives "def".
						attributeName = attributeName.substring(attributeName.indexOf(',')+1,attributeName.indexOf('>'));
						logger.finest(" [XMLDSSFromAMSchema] Attaching attribute: "+attributeName+" to element "+element1.getNodeName());
						element1.setAttribute(attributeName,"text");
					}
				}
			}
		}
		
		//Now that the elements and their attributes have been found, we have to sort out the element hierarchy correctly
		
		//First, find all of the relevant schema objects
		LinkedList elementRels = new LinkedList();
		for(int i = 0;i<schemaObjects.length;i++){
			SchemaObject currentSO = schemaObjects[i];
			if(currentSO.getConstruct() == elementRel){
				elementRels.add(schemaObjects[i]);
			}
		}
		
		//Second, sort the relations according to the associated ordinals
		int iterations = elementRels.size();
		// Bubble sort on the integer in the first scheme definition item, so children are appended
		// in ascending ordinal order. n-1 passes of adjacent swaps are enough for n relations.
		// Equal ordinals keep their relative order. A non-numeric first item throws
		// NumberFormatException.
		for(int l = 0;l<iterations-1;l++){
			for(int i = 0;i<iterations-1;i++){
				Integer order1 = new Integer(((SchemaObject)elementRels.get(i)).getSchemeDefinition()[0].toString());
				Integer order2 = new Integer(((SchemaObject)elementRels.get(i+1)).getSchemeDefinition()[0].toString());
		
				if(order1.intValue()>order2.intValue()){
					swap(elementRels,i);
				}
			}
		}
		 
		//finally, actually arrange the element hierarchy
		for(int i = 0;i<elementRels.size();i++){	
			SchemaObject currentSO = (SchemaObject)elementRels.get(i);
			
			//for each element match the number in <> with each key in element hash
			String element1UID = currentSO.getReferencedSchemaObjects()[0].getSchemeNamesString();
			element1UID = element1UID.substring(element1UID.lastIndexOf('<')+1,element1UID.indexOf('>'));
			String element2UID = currentSO.getReferencedSchemaObjects()[1].getSchemeNamesString();
			element2UID = element2UID.substring(element2UID.lastIndexOf('<')+1,element2UID.indexOf('>'));
			// The second reference is the child, so it can never be a root.
			notRootElements.add(element2UID);
			
			UIDUtility.getElementName(element1UID);
			Element element1 = (Element)elements.get(element1UID);
			
			//if the second element is not #PCData, it is guaranteed to be stored in the element hash
			if(!element2UID.equals("text")){
				Node element2 = (Element)elements.get(element2UID);
				// appendChild moves a node that already has a parent. An element named as child in
				// several relations therefore ends up under the parent of the last one in ordinal
				// order.
				element1.appendChild(element2);
			}else{
				//If element one has no children or the last child is not #PCData
				if( !(element1.hasChildNodes() && element1.getLastChild().getNodeType() == Node.TEXT_NODE) ){
					Node element2 = xmldssDoc.createTextNode("text");//Since an element two is now to be created.
					element1.appendChild(element2);
					
				}
			}
		}
		logger.finest("[XMLDSSFromAMSchema] not roots:"+notRootElements);
		Iterator it = elements.keySet().iterator();
		while(it.hasNext()){
			String temp = it.next().toString();
			//If temp element is absent from the not_root list
			if(!notRootElements.contains(temp)){
				logger.finest("[XMLDSSFromAMSchema] root: "+temp);
				Element element1 = (Element)elements.get(temp);
				xmldssDoc.appendChild(element1);
			}
		}
		logger.finer("[XMLDSSFromAMSchema] Derived XMLDSS from AutoMed schema: \n"+PrintUtility.documentToString(xmldssDoc));
		return xmldssDoc;
	}
	
	/**
	 * Exchanges the items at position and position+1; callers keep position+1 below the list size.
	 */
	private static void swap(LinkedList list, int position){
		SchemaObject so1 = (SchemaObject)list.get(position);
		SchemaObject so2 = (SchemaObject)list.get(position+1);
		list.set(position,so2);
		list.set(position+1,so1);
	}
	
	//For test purposes only
	public static void main(String[] args) {
		try{
			Schema s = Schema.getSchema("testXMLDSSSFromAMSchema");			
			Document d = XMLDSSFromAMSchema.getXMLDSSFromAMSchema(s);
			uk.ac.evmerel.dcs.automed.xml.utilities.PrintUtility.prettyPrint(d);
		}catch(NotFoundException e){
			e.printStackTrace();
		}
	}
}
