// Stand-in (see DirDatabase): a stored document or an item of a query result, kept as its text.
package xmldbdir;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotSupportedException;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class DirResource implements XMLResource {
	private final DirCollection col;
	private final String id;
	private String content;

	DirResource(DirCollection col, String id, String content) {
		this.col = col;
		this.id = id;
		this.content = content;
	}

	public Collection getParentCollection() {
		return col;
	}

	public String getId() {
		return id;
	}

	public String getDocumentId() {
		return id;
	}

	public String getResourceType() {
		return RESOURCE_TYPE;
	}

	/** The XML text (the string value of an atomic query result). */
	public Object getContent() {
		return content;
	}

	public void setContent(Object value) {
		content = String.valueOf(value);
	}

	/**
	 * The content parsed; a stored document without its whitespace-only text nodes (the
	 * database keeps no ignorable whitespace; queries see the documents the same way).
	 */
	public Node getContentAsDOM() throws XMLDBException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Node d = f.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
			if (id != null)
				strip(d);
			return d;
		} catch (Exception e) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Not XML: " + id, e);
		}
	}

	private static void strip(Node n) {
		for (Node c = n.getFirstChild(), next; c != null; c = next) {
			next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty())
				n.removeChild(c);
			else
				strip(c);
		}
	}

	public void setContentAsDOM(Node n) throws XMLDBException {
		try {
			StringWriter w = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(n), new StreamResult(w));
			content = w.toString();
		} catch (Exception e) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Cannot serialise " + id, e);
		}
	}

	public void getContentAsSAX(ContentHandler h) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public ContentHandler setContentAsSAX() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public void setSAXFeature(String name, boolean value) throws SAXNotSupportedException {
		throw new SAXNotSupportedException(name);
	}

	public boolean getSAXFeature(String name) throws SAXNotSupportedException {
		throw new SAXNotSupportedException(name);
	}
}
