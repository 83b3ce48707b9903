/*
 * Rebuilds an AbstractMessage from a parsed XML document, the reverse of
 * AbstractMessage.getXMLDocument. buildMessage indexes the root's child elements by tag name.
 * getMessage then reads the four single-text header fields and the content, and getContent decodes
 * each content child. Decoding recurses through getObjectElement: text nodes become Strings, list
 * and value elements are unwrapped, and any other element is passed to TreeBuilder. The tags
 * constraints, dhtAddressMap, keywordMap and qproc.query.resultmap are instead decoded as maps of
 * single-valued entries. Whitespace-only text is skipped throughout, and any shape that does not
 * fit raises MalformedMessageException.
 */
package uk.ac.ic.doc.automed.p2p.messages.abstractlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import uk.ac.ic.doc.automed.p2p.tree.AutoMedTreeException;
import uk.ac.ic.doc.automed.p2p.tree.TreeBuilder;

public class MessageFactory 
{
	/**
	 * The factory holds no state, so each new instance behaves the same.
	 */
	public static MessageFactory newInstance() 
	{
		return new MessageFactory();
	}
	
	private MessageFactory() { }
	
	/**
	 * This method builds a new automed message from the supplied xml document.
	 * 
	 * @param xml - xml document containing all the message attributes.
	 * 
	 * @return AbstractMessage object with a set of attributes as specified 
	 * 		   by the supplied xml document.
	 * 
	 * @throws MalformedMessageException - thrown if required fields are not set.
	 */
	public AbstractMessage buildMessage(Document xml) 
	throws MalformedMessageException {
		
		if (xml == null)
			throw new MalformedMessageException(
					"The document is not in proper xml format");
		
		// Maps "performative" to the root tag name and each other direct child tag to its Element.
		// If a tag appears twice, the later element replaces the earlier one. Non-element children
		// such as indentation text are ignored.
		Map level1 = new HashMap();
		Element root = xml.getDocumentElement();
		String tagName = root.getTagName();
		level1.put("performative", tagName);
		NodeList rootChildren = root.getChildNodes();
		for (int i=0; i < rootChildren.getLength(); i++) {
			Node node = rootChildren.item(i);
			if (node instanceof Element) {
				Element element = (Element) node;
				tagName = element.getTagName();
				level1.put(tagName, element);
			}
		}
		
		AbstractMessage result = getMessage(level1);
		return result;
	}

	/**
	 * getStringField throws if any header field is missing or not plain text, and getContent
	 * throws if content is missing, so the constructor's null check only adds a guard on the
	 * performative.
	 */
	private AbstractMessage getMessage(Map attributes) 
	throws MalformedMessageException 
	{		
		String performative = (String)attributes.get("performative");
		String sender = getStringField(attributes, "sender");
		String receiver = getStringField(attributes, "receiver");
		String context = getStringField(attributes, "context");
		String requestId = getStringField(attributes, "request_id");
		Map content = getContent(attributes);	
		return new AbstractMessage(performative, requestId, sender, receiver, context, content);
	}

	private Map getContent(Map attributes) 
	throws MalformedMessageException 
	{
		Element contentTag = (Element) attributes.get("content");
		// Each child element of content becomes one map entry keyed by its tag. If the decoder
		// returns null, the entry is stored as an empty string. For example, an empty my_items
		// element has zero real children, so getObjectElement returns null and "" is stored.
		if (contentTag != null) {
			Map content = new HashMap();
			NodeList children = contentTag.getChildNodes();
			for (int i=0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node instanceof Element) {
					Element element = (Element)node;
					String tagName = element.getTagName();
					NodeList fields = element.getChildNodes();
					List realFields = getRealElements(fields);
					Object contentElement = getObjectElement(tagName, realFields);
					if (contentElement != null) {
						content.put(tagName, contentElement);
					} else {
						content.put(tagName, "");
					}
				}
			}

			return content;
			
		} else {
			throw new MalformedMessageException(
					"Unable to resolve the content field of the message");
		}
	}
	
	private Object getObjectElement(String tagName, List fields) 
	throws MalformedMessageException 
	{
		// These four tags are decoded as maps. Any other tag is decoded only when it has exactly
		// one real child; with zero or several, null is returned and the caller stores "".
		if (tagName.equals("constraints")) {
			return getConstraints(fields);			
		} else if (tagName.equals("dhtAddressMap")) {
			return getMap(fields);
		} else if(tagName.equals("keywordMap")) {
			return getMap(fields);
		} else if(tagName.equals("qproc.query.resultmap")) {
			return getMap(fields);
		} else{
			if (fields == null) {
				throw new MalformedMessageException(
						"Unable to parse message: field " + tagName + " has no associated values");
			}if(fields.size() == 1){
				return getObjectElement((Node)fields.get(0));
			}
		}

		return null;
	}
	
	/**
	 * Each child element must hold exactly one real child node, which is decoded and stored under
	 * the child's tag. Anything else throws. Non-element nodes that remain after filtering are
	 * skipped. If a tag appears twice, the last value wins.
	 */
	private Object getConstraints(List fields) 
	throws MalformedMessageException 
	{
		Map constraints = new HashMap();
		Iterator it = fields.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof Element) {
				Element element = (Element)o;
				List realValues = getRealElements(element.getChildNodes());
				if (realValues.size() == 1) {
					Node node = (Node)realValues.get(0);
					Object object = getObjectElement(node);
					constraints.put(element.getTagName(), object);
				} else {
					throw new MalformedMessageException("Unable to parse constraints");
				}
			}
		}
		return constraints;
	}
	
	/**
	 * Text gives its String value and a list element gives a List. A value element gives its first
	 * real child decoded, or "" if it has none; because whitespace-only text is filtered, a value
	 * holding "  " also reads back as "". Any other element is handed to TreeBuilder, and other
	 * node types throw.
	 */
	private Object getObjectElement(Node node) 
	throws MalformedMessageException 
	{
		if (node instanceof Text) {
			Text text = (Text) node;
			return text.getNodeValue();
		} else if (node instanceof Element) {
			Element element = (Element) node;
			if (element.getTagName().equals("list")) {
				return getList(getRealElements(element.getChildNodes()));
			} else if(element.getTagName().equals("value")) {
				List realElements = getRealElements(element.getChildNodes());
				if(realElements != null && realElements.size() > 0){
					return getObjectElement((Node)realElements.get(0));					
				}else return "";
			} else {
				try {
					return new TreeBuilder(element).buildTree();
				}catch(AutoMedTreeException e) {
					throw new MalformedMessageException(
							"Unable to parse XML element into an automed object", e);
				}
			}
		} else {
			throw new MalformedMessageException( "Unable to parse contents field of message");
		}
	}


	/**
	 * Decodes each node in document order, so item order matches the encoder's list order.
	 */
	private List getList(List childNodes) 
	throws MalformedMessageException 
	{
		List result = new ArrayList();
		for (Iterator it = childNodes.iterator(); it.hasNext();) {
			Node node = (Node) it.next();
			result.add(getObjectElement(node));
		}
		return result;
	}


	/**
	 * Follows the same single-child rule as getConstraints. A map value can itself be a list, as
	 * with dhtAddressMap entries such as o1 mapped to [l1, l2].
	 */
	private Map getMap(List fields) 
	throws MalformedMessageException 
	{
		Map m = new HashMap();
		Iterator it = fields.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof Element) {
				Element element = (Element)o;
				List realValues = getRealElements(element.getChildNodes());
				if (realValues.size() == 1) {
					Node node = (Node)realValues.get(0);
					Object object = getObjectElement(node);
					m.put(element.getTagName(), object);
				} else {
					throw new MalformedMessageException("Unable to parse map");
				}
			}
		}
		return m;
	}
	
	
	/**
	 * This method retrieves values of a given field for a message.
	 * Assumes the field as child element of the message.
	 * 
	 * @param attributes - all the children elements of a message.
	 * @param field - field to be resolved by the method.		
	 * 
	 * @return String value specified by the given field.
	 * 
	 * @throws MalformedMessageException - thrown if the field is missing or
	 * 		   does not hold a single text value.
	 */
	private String getStringField(Map attributes, String field)
	throws MalformedMessageException 
	{
		// Requires exactly one child node that is Text, without the whitespace filtering used
		// elsewhere. An element such as sender with text anna gives "anna", while an empty element
		// or one holding nested elements throws.
		Element element = (Element) attributes.get(field);
		if ( element != null ) {
			NodeList children = element.getChildNodes();
			if (children.getLength()==1) {
				Node node = children.item(0);
			    if (node instanceof Text) {
			    	Text text = (Text) node;
			    	return text.getNodeValue();
			    }
			}
		}
		
		throw new MalformedMessageException("Unable to resolve " + field + " in the message");
	}
	
	// drops whitespace-only text nodes
	private List getRealElements(NodeList nodes)
	{
		List list = new ArrayList();
		for(int i=0; i < nodes.getLength(); i++){
			Node node = nodes.item(i);
			// Non-text nodes such as comments are kept here and later rejected by
			// getObjectElement.
			if(!(node instanceof Text) ||
				!node.getNodeValue().trim().equals(""))
				list.add(node);
		}
		return list;
	}
}
