/*
 * Builds an XMLDSS schema document from an XML instance document by SAX parsing, merging each
 * element with a same-named sibling under the same parent so that repeated elements collapse into
 * one schema element. The package constructor makes a second instance to act as the SAX handler,
 * parses with it, and copies out its normalized document. During parsing, depth and
 * rightMostElements track the open schema element at each nesting level, and startElement and
 * characters attach new nodes beneath it.
 */
package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import uk.ac.evmerel.dcs.automed.xml.XMLException;

public class XMLDSSSAX extends DefaultHandler {
	Document schemaDoc;
	NodeList children;
	XMLDSSSAX handler;
	/**
	 * Level of the currently open element, starting at -1 before the root; it is also the key into
	 * rightMostElements.
	 */
	Integer depth;
	/**
	 * Maps each depth to the schema element last opened at that level; endElement only lowers
	 * depth, so deeper entries are overwritten later rather than removed.
	 */
	Map rightMostElements;
	boolean collapseWhitespace;
	
	protected static Document getXMLDSSSAX(String uri, XMLWrapperFactory xwf, boolean validate) throws XMLException {
		XMLDSSSAX xmldss = new XMLDSSSAX(uri, xwf);
		return xmldss.schemaDoc;
	}
	
	private XMLDSSSAX() {
		rightMostElements = new HashMap();
		schemaDoc = new DocumentImpl();
	}

	XMLDSSSAX(String uri, XMLWrapperFactory xwf) throws XMLException {
		try {
			rightMostElements = new HashMap();
			// Parse callbacks go to this separate instance, whose private constructor allocates
			// the map and document.
			handler = new XMLDSSSAX();
			// As in XMLDSSDOM, whitespace-only text is dropped only under the whitespace collapse feature
			handler.collapseWhitespace = xwf.getModelDefinition().isFeatureInUse(4);
			XMLReader xr = new SAXParser();
			// Do not resolve external entities of the instance document
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);
			xr.parse(new InputSource(uri));
			
			handler.schemaDoc.normalize();			
			this.schemaDoc = handler.schemaDoc;		
		} catch (Exception e) {
			throw new XMLException("Unable to extract XMLDSS from instance document using SAX.", e);
		}
	}
	
	XMLDSSSAX getHandler() {
		return handler;
	}
		
	@Override
	public void startDocument() {
		depth = new Integer(-1);
	}

	@Override
	public void endDocument() {
	}
		
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {
		// A same-named child already under the parent is reused, so two b children of one a yield
		// a single b, and attributes from both end up on it.
		Element currentParent = (Element)rightMostElements.get(depth);
		Element currentElement = null;
		if(currentParent!=null){
			children = currentParent.getChildNodes();
			currentElement = elementExistsInNodeList(qName,children);
		}
		if (currentElement == null) {
			currentElement = schemaDoc.createElement(qName);
			// At depth -1 there is no parent, so the new element becomes the document root.
			if (depth.intValue() != -1) {
				currentParent.appendChild(currentElement);
			} else {
				schemaDoc.appendChild(currentElement);
			}
		}

		depth = new Integer(depth.intValue() + 1);
		rightMostElements.put(depth, currentElement);
		
		for (int i=0; i < atts.getLength(); i++) {
			// Attribute values are not kept; each attribute gets the placeholder value "text".
			currentElement.setAttribute(atts.getQName(i), "text");
		}
	}
	
	@Override
	public void endElement(String uri, String name, String qName) {
		depth = new Integer(depth.intValue() - 1);
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		Element currentParent = (Element) rightMostElements.get(depth);				
		// SAX may split one text run into several calls, and whitespace also arrives here. Under the
		// whitespace collapse feature, runs of whitespace only are skipped, and a text node is added
		// only when the last child is not already text.
		if (collapseWhitespace && new String(ch, start, length).trim().length() == 0) {
			return;
		}
		if (!(currentParent.hasChildNodes() && currentParent.getLastChild().getNodeType() == Node.TEXT_NODE)) {
				Node currentNode = schemaDoc.createTextNode("text");
				currentParent.appendChild(currentNode);
		}
	}
	
	/**
	 * Returns the first node in the list whose name matches, or null when none does.
	 */
	private static Element elementExistsInNodeList(String elementName, NodeList l) {
		for (int i = 0; i < l.getLength(); i++) {
			if (l.item(i).getNodeName().equals(elementName)) {
				return (Element) l.item(i);
			}
		}
		return null;
	}
}
