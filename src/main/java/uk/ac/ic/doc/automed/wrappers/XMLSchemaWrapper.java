package uk.ac.ic.doc.automed.wrappers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Attribute;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Document;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Element;

/**
 * Wrapper over an XML Schema file: reads its global element, its complex types (their sequence
 * of elements and their attributes), named or declared inline by an element at any depth (then
 * named after the element), and the keys its elements declare into an xsdomobject Document, from which XMLSchemaWrapperFactory builds the xmlschema schema.
 */
public class XMLSchemaWrapper extends AutoMedWrapper {

	static {
		// Runs when the class is loaded, registering this class as the driver of the xmlschema
		// protocol.
		AutoMedWrapper.registerWrapper(XMLSchemaWrapper.class, Protocol.assertProtocol("xmlschema"),
				XMLSchemaWrapper.class.getName(), null);
	}

	/**
	 * children() matches only elements in this namespace.
	 */
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	private Document doc;

	public XMLSchemaWrapper() {
	}

	public XMLSchemaWrapper(AccessMethod am, String password) throws DataSourceException {
		super(am, password);
	}

	/** The document read from the file. */
	public Document getDoc() {
		return doc;
	}

	/**
	 * Reads the XML Schema file at the url.
	 */
	protected void connect() throws DataSourceException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Needed so getNamespaceURI and getLocalName are set. Without it children() would find
			// nothing.
			f.setNamespaceAware(true);
			org.w3c.dom.Document xsd = f.newDocumentBuilder().parse(url);
			doc = read(xsd.getDocumentElement());
		} catch (DataSourceException e) {
			throw e;
		} catch (Exception e) {
			throw new DataSourceException("Cannot read the XML Schema " + url, e);
		}
	}

	private static String local(String qname) {
		// Drops any prefix: "xs:string" gives "string". With no colon, indexOf gives -1, so the
		// whole name is kept.
		return qname == null ? null : qname.substring(qname.indexOf(':') + 1);
	}

	private static String attr(org.w3c.dom.Element e, String name, String dflt) {
		// getAttribute gives "" for an absent attribute, so the default is applied explicitly.
		return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
	}

	/**
	 * Direct children only, not deeper descendants.
	 */
	private static List children(org.w3c.dom.Element e, String localName) {
		List l = new ArrayList();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
			if (nl.item(i) instanceof org.w3c.dom.Element && XSD.equals(nl.item(i).getNamespaceURI())
					&& localName.equals(nl.item(i).getLocalName()))
				l.add(nl.item(i));
		return l;
	}

	private Document read(org.w3c.dom.Element schema) throws DataSourceException {
		List roots = children(schema, "element");
		// Exactly one global element is required; zero or several are rejected.
		if (roots.size() != 1)
			throw new DataSourceException("The XML Schema " + url + " must declare one global element");
		org.w3c.dom.Element root = (org.w3c.dom.Element) roots.get(0);
		Document d = new Document(new Element(root.getAttribute("name"), typeName(root)));
		d.addPI(XSD);
		// Holds complex type name to ComplexType, and "element <name>" to that element's type
		// name. The prefix keeps the two kinds apart.
		Map types = new HashMap();
		// Starts with the root's keys; readType adds the keys of nested elements.
		List keys = new ArrayList(children(root, "key"));
		List cts = children(schema, "complexType");
		for (int i = 0; i < cts.size(); i++) {
			org.w3c.dom.Element ct = (org.w3c.dom.Element) cts.get(i);
			readType(ct, ct.getAttribute("name"), d, types, keys);
		}
		List inline = children(root, "complexType");
		if (!inline.isEmpty())
			readType((org.w3c.dom.Element) inline.get(0), root.getAttribute("name"), d, types, keys);
		// Keys are resolved only after every type is read, since a key may refer to a type
		// declared later.
		for (int i = 0; i < keys.size(); i++) {
			org.w3c.dom.Element k = (org.w3c.dom.Element) keys.get(i);
			String selector = attr((org.w3c.dom.Element) children(k, "selector").get(0), "xpath", "");
			String field = attr((org.w3c.dom.Element) children(k, "field").get(0), "xpath", "");
			// Selector ".//book" gives "book".
			String selected = selector.substring(selector.lastIndexOf('/') + 1);
			String selectedType = (String) types.get("element " + selected);
			// The selected element's type is tried first, then the selected name itself as a type
			// name.
			ComplexType t = (ComplexType) types.get(selectedType == null ? selected : selectedType);
			if (t == null)
				continue;
			for (int j = 0; j < t.getChildAttributes().size(); j++) {
				Attribute a = (Attribute) t.getChildAttributes().get(j);
				// Field "@isbn" gives "isbn"; without '@' the whole xpath is compared.
				if (a.getName().equals(field.substring(field.indexOf('@') + 1))) {
					t.seKey(a);
					t.setKeyName(k.getAttribute("name"));
				}
			}
		}
		return d;
	}

	/** The type of an element: its type attribute, or its own name when it declares its complex type inline. */
	private static String typeName(org.w3c.dom.Element el) {
		// type="xs:int" gives "int", no type gives "string", and an inline complexType gives the
		// element's own name.
		return children(el, "complexType").isEmpty() ? local(attr(el, "type", "string")) : el.getAttribute("name");
	}

	/**
	 * Reads a complex type (its sequence of elements and its attributes) under that name; the
	 * complex types its elements declare inline are read too, and their keys added to keys.
	 */
	private static void readType(org.w3c.dom.Element ct, String name, Document d, Map types, List keys) {
		ComplexType t = new ComplexType(name);
		types.put(t.getName(), t);
		d.addRootType(t);
		List seqs = children(ct, "sequence");
		for (int j = 0; j < seqs.size(); j++) {
			List els = children((org.w3c.dom.Element) seqs.get(j), "element");
			for (int k = 0; k < els.size(); k++) {
				org.w3c.dom.Element el = (org.w3c.dom.Element) els.get(k);
				// As in XML Schema, minOccurs and maxOccurs default to "1".
				t.addChild(new Element(el.getAttribute("name"), typeName(el), attr(el, "minOccurs", "1"),
						attr(el, "maxOccurs", "1")));
				// If several elements share a name, the last one read decides its type here.
				types.put("element " + el.getAttribute("name"), typeName(el));
				List inline = children(el, "complexType");
				if (!inline.isEmpty())
					readType((org.w3c.dom.Element) inline.get(0), el.getAttribute("name"), d, types, keys);
				keys.addAll(children(el, "key"));
			}
		}
		List atts = children(ct, "attribute");
		for (int j = 0; j < atts.size(); j++) {
			org.w3c.dom.Element a = (org.w3c.dom.Element) atts.get(j);
			// Required only for use="required". The type defaults to "string".
			t.addChildAttribute(new Attribute(a.getAttribute("name"), local(attr(a, "type", "string")),
					"required".equals(a.getAttribute("use"))));
		}
	}

	protected AutoMedWrapperFactory getDefaultWrapperFactory() {
		return new XMLSchemaWrapperFactory();
	}

	public String getProtocolName() {
		// Must match the protocol registered in the static block.
		return "xmlschema";
	}
}
