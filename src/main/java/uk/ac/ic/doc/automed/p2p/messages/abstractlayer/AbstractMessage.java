/*
 * Holds one peer-to-peer message made of a performative, a request id, a sender, a receiver, a
 * context and a content map. The constructor requires all six and rejects any null. getXMLDocument
 * turns the message into a DOM tree whose root tag is the performative. Content values are encoded
 * recursively: tree roots as their own XML, lists as list/value elements, maps as one child per
 * key, and anything else as text. serialise and getBytes write that document out, and
 * MessageFactory reads it back. main builds a sample message with nested values and prints what
 * comes back after a round trip.
 */
package uk.ac.ic.doc.automed.p2p.messages.abstractlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.p2p.tree.AutoMedTreeException;
import uk.ac.ic.doc.automed.p2p.tree.Root;
import uk.ac.ic.doc.automed.p2p.tree.TreeNode;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.p2p.util.XmlHandler;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * This class represents the messaging abstraction used in communication 
 * between the autoMed peers.
 *
 */

public class AbstractMessage 
{
	
	@Override
	public String toString() {
		// Content is left out of this text, so printing a message never walks the content map.
		return "AbstractMessage{"+performative+","+requestId+","+sender+","+receiver+","+context+"}";
	}
	
	/**
	 * performatives
	 */
	String performative;
	
	String requestId;
	String sender, receiver;
	String context;
	/**
	 * Keys become XML element names when serialised, so each key's toString must be a legal XML
	 * name. Values may be a Root, a List, a Map or any object with a usable toString, nested to
	 * any depth.
	 */
	Map content;
	
	public AbstractMessage( String performative, 
							String requestId,
							String sender, 
							String receiver, 
							String context, 
							Map content) 
	throws MalformedMessageException 
	{
		this.performative = performative;
		this.sender = sender;
		this.receiver = receiver;
		this.context = context;
		this.content = content;
		this.requestId = requestId;
		
		// The check runs after every field is assigned, so no instance exists with a null
		// top-level field. Entries inside content are not checked.
		validate();
	}
	
	private void validate()
	throws MalformedMessageException 
	{
		// make sure the required fields are set
		if( performative==null || requestId == null || sender == null 
				|| receiver == null || context == null || content == null ) {

			throw new MalformedMessageException("Some of the required fields are not set");
		}
	}

	/**
	 * @return the performative
	 */
	public String getPerformative() {
		return performative;
	}

	/**
	 * @return the requestId
	 */
	public String getRequestId() {
		return requestId;
	}

	/**
	 * @return the context
	 */
	public String getContext() {
		return context;
	}

	/**
	 * @return the content
	 */
	public Map getContent() {
		return content;
	}

	/**
	 * @return the sender
	 */
	public String getSender() {
		return sender;
	}

	/**
	 * @return the receiver
	 */
	public String getReceiver() {
		return receiver;
	}
	
	
	
	/*
	 * Routines needed for handling messages
	 *
	 */

	public Document getXMLDocument() 
	{
		Document document = XmlHandler.newDocument();
		// The performative becomes the root tag, so it must be a legal XML element name. This
		// createElement call sits outside the DOMException wrapping done in getSimpleElement.
		Element root = document.createElement(getPerformative());
		
		root.appendChild(getSimpleElement(document, "request_id", getRequestId()));
		root.appendChild(getSimpleElement(document, "sender", getSender()));
		root.appendChild(getSimpleElement(document, "receiver", getReceiver()));
		// Children are written in this fixed order, but MessageFactory finds them by tag name, so
		// the order is not relied on when reading.
		root.appendChild(getSimpleElement(document, "content", getContent()));
		root.appendChild(getSimpleElement(document, "context", getContext()));
		document.appendChild(root);
		
		return document;
	}
	
	@SuppressWarnings("unchecked")
	private Element getSimpleElement(Document doc, String field, Object value) 
	{
		try {
			Element element = doc.createElement(field);
			
			// Root is tested first, so a tree root is always written through its own getXMLNode
			// and never as generic text.
			if(value instanceof Root) {
				Root root = (Root) value;
				Element rootXml = (Element) root.getXMLNode(doc);
				element.appendChild(rootXml);
			}else if(value instanceof List) {
				element.appendChild(getListNode(doc, (List)value));
			}else if(value instanceof Map) {
				appendMapElements(doc,element, (Map)value);
			}else {
				// This toString fallback means non-string values come back from MessageFactory as
				// Strings: an Integer 5 is read back as "5".
				element.appendChild(doc.createTextNode(value.toString()));	
			}
			
			return element;
		}catch(DOMException e) {
			// The field name is added to the error so a bad key or tag can be traced.
			throw new InconsistentException("Could not create DOM element from field: "+field, e);
		}
	}
	
	/**
	 * Adds one child element per entry, named by the key, in the map's own iteration order. Values
	 * go back through getSimpleElement, so nested maps and lists nest in the XML too.
	 */
	private void appendMapElements(Document doc, Element parent, Map map) {
		Collection keys = map.keySet();
		Iterator it = keys.iterator();
		while(it.hasNext()){
			Object key = it.next();
			Object val = map.get(key);
			parent.appendChild(getSimpleElement(doc, key.toString(), val)); 
		}
	}
	
	private Element getListNode(Document doc, List list) {
		Element element = doc.createElement("list");
		Iterator it = list.iterator();
		while(it.hasNext()) {
			Object listElement = it.next();
			// Each item is wrapped in a value element; MessageFactory unwraps value and list tags
			// when decoding.
			element.appendChild(getValueElement(doc, listElement));
		}
		return element;
	}
	
	
	private Element getValueElement(Document doc, Object value) {
		return getSimpleElement(doc, "value", value);
	}
	
	/**
	 * This method serialises the message to an output stream.
	 * 
	 * @param out - output stream to which the message will be serialised
	 * @throws IOException - thrown when an error occurs when trying to write
	 * on the given output stream
	 */
	public void serialise(OutputStream out) throws IOException 
	{
		Document doc = getXMLDocument();
		
		// The document is only rendered to a string when debugging is at level 10, so normal sends
		// skip that cost.
		if(Debugger.atDebugLevel(10)) {
			String docStr = Util.getXMLDocumentString(doc);
			Logger.debug(getClass(), "serialise()", "XML document to send "+
					"\n\n<<<<<\n"+docStr+"\n>>>>>\n\n");
		}
		
		XmlHandler.serialize(doc, out);
	}
	
	public byte[] getBytes() 
	{
		// The byte encoding is delegated to Util, and main reverses it with
		// Util.getMessageFromBytes.
		return Util.getMessageBytes(this);
	}	
	
	/**
	 * Builds a message whose content covers every encoding case: a tree root, a flat list, a list
	 * nested inside a list, and maps of strings and of lists. It then prints the raw bytes as text
	 * and a few decoded fields.
	 */
	public static void main(String[] args) 
	{
		try {
			Schema schema = Schema.getSchema("s1dbs");
			Root root = TreeNode.createTree(schema);
			List testList = Arrays.asList(new String[] {"item1", "item2", "item3"});
			Map constraints = new HashMap();
			constraints.put("quality", "5");
			constraints.put("exires", "some time soon");
			
			Map addresses = new HashMap();
			addresses.put("o1", Arrays.asList(new String[] {"l1", "l2"}));
			addresses.put("o2", Arrays.asList(new String[] {"l3", "l4"}));
			
			List lol = new LinkedList();
			lol.add("list1");
			lol.add(testList);
			
			Map content = new HashMap();
			content.put("schema_name", "er_s1");
			content.put("object_definition", root);
			content.put("my_items", testList);
			// The nested list is encoded as a list whose second value holds another list element.
			// On decoding, _lol.get(1) comes back as a List of the three items.
			content.put("testList", lol);
			content.put("constraints",constraints);
			// dhtAddressMap is one of the tag names MessageFactory decodes as a map, so the
			// decoded value can be cast to Map.
			content.put("dhtAddressMap", addresses);
			
			AbstractMessage msg = new AbstractMessage("some_performative", "some_request_id", "anna", "boris", "public_schema", content);
			
			String msgStr = new String(msg.getBytes());
			System.out.println("Created msg: " + msgStr);
			
			AbstractMessage pmsg = Util.getMessageFromBytes(msg.getBytes());
			List pitems = (List)pmsg.getContent().get("my_items");
			System.out.println(pitems);
			
			Map mol = (Map)pmsg.getContent().get("dhtAddressMap");
			System.out.println(mol);
			
			List _lol = (List)pmsg.getContent().get("testList");
			System.out.println("test list");
			System.out.println(_lol.get(0));
			System.out.println(_lol.get(1));
			
		}catch(NotFoundException e) {
			e.printStackTrace();
		}catch(AutoMedTreeException ate) {
			ate.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
