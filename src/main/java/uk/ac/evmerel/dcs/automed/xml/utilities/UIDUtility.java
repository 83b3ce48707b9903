package uk.ac.evmerel.dcs.automed.xml.utilities;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Identifiers of XMLDSS elements. An element of an XMLDSS document carries its schema-level
 * identifier (SLI) in its attribute AutoMedID: its name, '$' and its number among the elements
 * of that name in document order, e.g. book$1. An instance of an element in a data source is
 * identified by the source, the SLI and the instance's number.
 */
public class UIDUtility {
	public static final String ID_ATTRIBUTE = "AutoMedID";

	private UIDUtility() {
		// Do not construct
	}

	/** The SLI of an XMLDSS element, "" when it has none. */
	public static String getAutoMedID(Node n) {
		// Text and other non-element nodes give "".
		return n instanceof Element ? ((Element) n).getAttribute(ID_ATTRIBUTE) : "";
	}

	/** Gives every element of the XMLDSS document its SLI. */
	public static void assignSLIs(Document xmldss) {
		Map counts = new HashMap();
		// The "*" list is in document order and counts start at 1 per tag name, so <a><b/><b/></a>
		// gives a$1, b$1, b$2. A rerun overwrites the old IDs.
		NodeList elements = xmldss.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element e = (Element) elements.item(i);
			Integer n = (Integer) counts.get(e.getTagName());
			n = new Integer(n == null ? 1 : n.intValue() + 1);
			counts.put(e.getTagName(), n);
			e.setAttribute(ID_ATTRIBUTE, e.getTagName() + "$" + n);
		}
	}

	/** The element name an SLI was made from. */
	public static String getElementName(String sli) {
		// book$1 gives book; a string with no '$' is returned unchanged.
		int i = sli.lastIndexOf('$');
		return i < 0 ? sli : sli.substring(0, i);
	}

	/** The element of the XMLDSS document with the given SLI, or null. */
	public static Element getElementSLIByUID(Document xmldss, String sli) {
		// Only elements with the SLI's name are searched.
		NodeList elements = xmldss.getElementsByTagName(getElementName(sli));
		for (int i = 0; i < elements.getLength(); i++)
			if (sli.equals(getAutoMedID(elements.item(i))))
				return (Element) elements.item(i);
		return null;
	}

	/** The identifier of the instance-th instance of the element sli in the source sid. */
	public static String getInstUID(String sli, String sid, int instance) {
		// For example, ("book$1", "s1", 3) gives s1&book$1&3.
		return sid + "&" + sli + "&" + instance;
	}

	/**
	 * Whether an IQL construct name names an attribute: an attribute's is its element's SLI and
	 * its own name, "book$1,isbn", an element's is its SLI alone.
	 */
	public static boolean isAttribute(String consName) {
		// Greater than 0, so a comma in first position does not count.
		return consName.indexOf(',') > 0;
	}
}
