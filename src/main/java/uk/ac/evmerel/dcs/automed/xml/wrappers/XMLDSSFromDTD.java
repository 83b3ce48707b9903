package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.io.DataInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xmlmiddleware.schemas.dtds.Attribute;
import org.xmlmiddleware.schemas.dtds.DTD;
import org.xmlmiddleware.schemas.dtds.DTDParser;
import org.xmlmiddleware.schemas.dtds.ElementType;
import org.xmlmiddleware.schemas.dtds.Group;
import org.xmlmiddleware.schemas.dtds.Particle;
import org.xmlmiddleware.schemas.dtds.Reference;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.xml.XMLException;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.NotImplementedException;

public class XMLDSSFromDTD {
	protected static Logger logger = QProcLogger.getLogger();
	Document xmldss;
	
	/**
	 * Any failure, including a root name that is not declared in the DTD, reaches the caller as
	 * XMLException.
	 */
	public static Document getXMLDSSDoc(String dtdURI, String rootName) throws XMLException {
		try {
			DTD dtd = preProcessing(dtdURI);
			return generateXMLDSS(dtd, rootName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new XMLException("Unable to extract XMLDSS from accompanying DTD.", e);
		}
	}
	
	/**
	 * The resource at uri is parsed as a DTD external subset, with no internal subset.
	 */
	private static DTD preProcessing(String uri) throws XMLException {
		try {
			URL l = new URL(uri);
			DataInputStream in = new DataInputStream(l.openStream());		
			InputSource src = new InputSource(in);
			DTDParser parser = new DTDParser();
			DTD dtd = parser.parseExternalSubset(src,null);
			in.close();
			return dtd;
		} catch (Exception e) {
			throw new XMLException("Unable to generate XMLDSS from DTD.", e);
		}
	}
	
	/**
	 * The root's attributes and content are attached to the document element created by
	 * getEmptyDOM. The root itself gets no AutoMedCardinality attribute.
	 */
	private static Document generateXMLDSS(DTD dtd, String rootName) throws XMLException {
		// Create an XML DOM for the XMLDSS.
		Document xmldss = XMLUtilities.getEmptyDOM(rootName);
		Enumeration e = dtd.elementTypes.elements();

		// Find the root of the DOM (one has to loop through top level elements of the DTD.
		boolean found = false;
		ElementType root = null;
		while(e.hasMoreElements() && !found) {
			ElementType et = (ElementType) e.nextElement();
			if (et.name.getQualifiedName().equals(rootName)) {
				root = et;
			}
		}
		if (root == null) { throw new RuntimeException("Root not found."); }
		logger.fine("[XMLDSSFromDTD] Root: "+rootName);
		// assign attributes and repeatable information.
		processAttributes(xmldss, root.attributes, xmldss.getDocumentElement());
		processElementContent(xmldss, root.content, root.children, xmldss.getDocumentElement());
		return xmldss;
	}
	
	/**
	 * Each element gets AutoMedCardinality "DTD_" followed by its cardinality, for example
	 * "DTD_+". A child missing from the repeat table gets "DTD_null", because string concatenation
	 * renders null that way.
	 */
	private static Node processElementType(Document xmldss, ElementType elementType, String cardinality, Node parentNode) throws XMLException { 
		logger.fine("[XMLDSSFromDTD] Processing element type for "+parentNode.getNodeName());
		Node currentNode = xmldss.createElement(elementType.name.getLocalName());
		parentNode.appendChild(currentNode);
		Attr card = xmldss.createAttribute("AutoMedCardinality");
		card.setNodeValue("DTD_"+cardinality);
		currentNode.getAttributes().setNamedItem(card);
		
		processAttributes(xmldss, elementType.attributes, currentNode);
		
		//There's a choice of four types of contentType.
		switch(elementType.contentType) {			 
			case 2: // any
				throw new NotImplementedException("No support for 'any' DTD content yet. Element: "+currentNode.getNodeName());
			case 3: // PCDATA
				currentNode.appendChild(xmldss.createTextNode("PCData"));
				break;
			case 4: // mixed
				processMixedContent(xmldss, elementType.content, elementType.children, currentNode);
				break;
			case 5: // element
				processElementContent(xmldss, elementType.content, elementType.children, currentNode);
				break;
			default:
				break;
		}
		return currentNode;
	}
	
	private static void processAttributes(Document xmldss, Hashtable attributes, Node currentNode) {
		logger.fine("[XMLDSSFromDTD] Processing attributes of element "+currentNode.getNodeName());
		Enumeration e = attributes.elements();
		while (e.hasMoreElements()) {
			Attribute attribute = (Attribute)e.nextElement();
			addAttrProperty(xmldss, attribute, currentNode);
		}
	}
	
	private static void addAttrProperty(Document xmldss, Attribute attribute,Node currentNode) {
		logger.fine("[XMLDSSFromDTD]      Adding attribute "+attribute.name.getLocalName()+" for element "+currentNode.getNodeName());
		String attValue;
		
		// Code 4 records the declared default. For example, a default of "x" gives "default=x".
		// Any code outside 0 to 4 throws RuntimeException.
		if (attribute.required == 3)       { attValue = "FIXED"; } 
		else if (attribute.required == 2)  { attValue = "OPTIONAL"; }
		else if (attribute.required == 1)  { attValue = "REQUIRED"; }
		else if (attribute.required == 0)  { attValue = "UNKNOWN"; }
		else if (attribute.required == 4)  { attValue = "default="+attribute.defaultValue; }
		else { throw new RuntimeException("Unexpected type of DTD attribute: "+attribute.required); }

		Attr att = xmldss.createAttribute(attribute.name.getLocalName());
		att.setNodeValue(attValue);
		// setNamedItem replaces an existing attribute of the same name.
		currentNode.getAttributes().setNamedItem(att);
	}
	
	private static void processElementContent(Document xmldss, Group content, Hashtable children, Node currentNode) throws XMLException {
		logger.fine("[XMLDSSFromDTD] Processing element content of "+currentNode.getNodeName());
		// Cardinalities are worked out once for the whole content model and then looked up per
		// child. Siblings are created in the Hashtable's enumeration order, which is not the order
		// of declaration.
		Hashtable repeatInfo = new Hashtable();
		setRepeatInfo(repeatInfo, content, content.isRepeatable, content.isRequired);
		Enumeration e = children.elements();
		while (e.hasMoreElements()) {
			ElementType child = (ElementType)e.nextElement();

			String cardinality = (String)repeatInfo.get(child.name);
			processElementType(xmldss, child, cardinality, currentNode);
		}
	}
		
	private static void processMixedContent(Document xmldss, Group content, Hashtable children, Node currentNode) throws XMLException {
		logger.fine("[XMLDSSFromDTD] Processing mixed content of "+currentNode.getNodeName());
		Hashtable repeatInfo = new Hashtable();
		setRepeatInfo(repeatInfo, content, content.isRepeatable, content.isRequired);  
		Enumeration e = children.elements();
		while (e.hasMoreElements()) {
			// A text node goes before every child and one after the last. So two children give
			// text, a, text, b, text.
			currentNode.appendChild(xmldss.createTextNode("PCData"));
			ElementType child = (ElementType)e.nextElement();
			String cardinality = (String)repeatInfo.get(child.name);
			processElementType(xmldss, child, cardinality, currentNode);
		}
		currentNode.appendChild(xmldss.createTextNode("PCData"));
	}
		
	/**
	 * Repeatable flags are OR-ed and required flags AND-ed down through nested groups. For example,
	 * a required child inside a required, repeatable group gets "+", and an optional one gets "*". If a child is
	 * referenced more than once, the last reference sets its entry.
	 */
	private static void setRepeatInfo(Hashtable repeatInfo, Group content, boolean parentRepeatable, boolean parentRequired) {
	  //Loop through the children of content.
	  for (int i = 0; i < content.members.size(); i++) {
	    Particle particle = (Particle)(content.members.elementAt(i));
	    //For example, if 'content' is repeatable (OR-ed with 'isRepeatable')
	    boolean repeatable = parentRepeatable || particle.isRepeatable;
	    boolean required = parentRequired && particle.isRequired;
	
	    //When content is a reference (child)
	    if (particle.type == 1) {
	      //Find the elmenttype of that reference
	      ElementType child = ((Reference)particle).elementType;
	      //Possibilities for repetition. Basically in determines the min,max cardinalities,
	      //However, it is not correct if the structure is more complex than simply a group a particles.
	      //Particularly in nested groups.  TO BE IMPLEMENTED
	      if (repeatable && required) {
	        repeatInfo.put(child.name, "+");
	      } else if (repeatable) {
	        repeatInfo.put(child.name, "*");
	      } else if (required) {
	        repeatInfo.put(child.name, "-");
	      } else {
	        repeatInfo.put(child.name, "?");  
	      }
	      //if the contents are part of another group, recursively call this function..
	    } else if ((particle.type == 2) || (particle.type == 3)) {
	      setRepeatInfo(repeatInfo, (Group)particle, repeatable, required);
	      //otherwise, if there's a particle type mismatch when creating repetition info throw and error.
	    } else {
	      throw new RuntimeException("DTD parser misprogrammed.");
	    }
	  }
	}	
}
