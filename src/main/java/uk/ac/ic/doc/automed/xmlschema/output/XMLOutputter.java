package uk.ac.ic.doc.automed.xmlschema.output;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Attribute;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Document;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Element;
import uk.ac.ic.doc.automed.xmlschema.XMLSchemaBuilder;

/**
 * Writes the XML document that goes with a schema of the xmlschema model: the root element names
 * the .xsd file at schemaLocation, and holds one (empty) element for each element of its type,
 * with the type's attributes, nested as the schema nests them.
 */
public class XMLOutputter {

	private Document doc;
	private String schemaLocation;

	public XMLOutputter(Schema schema, String schemaLocation) {
		// The object model is built once, here. Later changes to the schema do not show in the
		// output.
		this.doc = new XMLSchemaBuilder(schema).createXSDOM();
		this.schemaLocation = schemaLocation;
	}

	public String output() {
		Element root = doc.getRoot();
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");
		String rootAttrs = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:noNamespaceSchemaLocation=\"" + escape(schemaLocation) + "\"";
		processElement(root, rootAttrs, "", new HashSet(), sb);
		return sb.toString();
	}

	public void output(String fileName) throws IOException {
		FileWriter out = new FileWriter(fileName);
		out.write(output());
		out.close();
	}

	/** Writes e; the types on the path are kept so a type holding itself is written only once. */
	private void processElement(Element e, String attrs, String indent, HashSet path, StringBuffer sb) {
		sb.append(indent).append('<').append(e.getName()).append(attrs);
		ComplexType ct = e.getType() == null ? null : doc.getRootType(e.getType());
		// An element with no known complex type, or whose type is already open on the path, is
		// written empty. A type that holds itself therefore stops after one level.
		if (ct == null || path.contains(ct)) {
			sb.append("/>\n");
			return;
		}
		ArrayList as = ct.getChildAttributes();
		for (int i = 0; i < as.size(); i++)
			sb.append(' ').append(((Attribute) as.get(i)).getName()).append("=\"\"");
		ArrayList children = ct.getChildren();
		if (children.isEmpty()) {
			sb.append("/>\n");
			return;
		}
		sb.append(">\n");
		// Only ancestors are on the path: the type is removed after its children, so siblings may
		// use it again.
		path.add(ct);
		for (int i = 0; i < children.size(); i++)
			processElement((Element) children.get(i), "", indent + "  ", path, sb);
		path.remove(ct);
		sb.append(indent).append("</").append(e.getName()).append(">\n");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
