package uk.ac.ic.doc.automed.wrappers.xsdomobject;

import java.util.ArrayList;

/**
 * An XML Schema document: the XML Schema namespace its schema element declares, the root
 * element and the complex types declared at the top.
 */
public class Document {

	private Element root;
	/**
	 * Used until addPI replaces it.
	 */
	private String namespace = "http://www.w3.org/2001/XMLSchema";
	private ArrayList rootTypes = new ArrayList();

	public Document(Element root) {
		this.root = root;
	}

	public Element getRoot() {
		return root;
	}

	/** Sets the XML Schema namespace (bound to the prefix xsd). */
	public void addPI(String namespace) {
		this.namespace = namespace;
	}

	/** The opening xsd:schema tag that declares the namespace. */
	public String getPI() {
		// The namespace goes in between double quotes exactly as it was given.
		return "<xsd:schema xmlns:xsd=\"" + namespace + "\">\n";
	}

	public void addRootType(ComplexType t) {
		rootTypes.add(t);
	}

	public void addRootTypes(ArrayList types) {
		rootTypes.addAll(types);
	}

	public ArrayList getRootTypes() {
		return rootTypes;
	}

	/** The root complex type of that type name, null if none. */
	public ComplexType getRootType(String type) {
		// The first match wins, so a later type with the same name is never returned. A null type
		// throws NullPointerException.
		for (int i = 0; i < rootTypes.size(); i++)
			if (type.equals(((ComplexType) rootTypes.get(i)).getType()))
				return (ComplexType) rootTypes.get(i);
		return null;
	}
}
