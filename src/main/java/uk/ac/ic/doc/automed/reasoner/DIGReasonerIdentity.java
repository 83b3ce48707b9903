package uk.ac.ic.doc.automed.reasoner;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What a DIG reasoner supports, as its answer to an identify request lists it:
 * <pre>
 * &lt;identifier name=".." version=".."&gt;
 *   &lt;supports&gt;&lt;language&gt;&lt;top/&gt;..&lt;/language&gt;&lt;tell&gt;..&lt;/tell&gt;&lt;ask&gt;..&lt;/ask&gt;&lt;/supports&gt;
 * &lt;/identifier&gt;
 * </pre>
 */
public class DIGReasonerIdentity {

	private Set language = new HashSet();
	private Set tell = new HashSet();
	private Set ask = new HashSet();

	/**
	 * The identity described by an identifier element of a DIG identify response.
	 */
	public DIGReasonerIdentity(Element identifier) {
		NodeList supports = identifier.getElementsByTagName("supports");
		// Without a supports element all three sets stay empty, and every supports method returns
		// false.
		if (supports.getLength() == 0)
			return;
		// Only the first supports element is read.
		NodeList groups = supports.item(0).getChildNodes();
		for (int i = 0; i < groups.getLength(); i++) {
			Node g = groups.item(i);
			// Text and whitespace nodes are skipped.
			if (g.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Set target = g.getNodeName().equals("language") ? language
					: g.getNodeName().equals("tell") ? tell : g.getNodeName().equals("ask") ? ask : null;
			// Groups other than language, tell and ask are ignored.
			if (target == null)
				continue;
			NodeList items = g.getChildNodes();
			// Only element names are kept. For example, a <top/> inside language makes
			// supportsLanguageElement("top") true.
			for (int j = 0; j < items.getLength(); j++)
				if (items.item(j).getNodeType() == Node.ELEMENT_NODE)
					target.add(items.item(j).getNodeName());
		}
	}

	public boolean supportsLanguageElement(String elementName) {
		return language.contains(elementName);
	}

	public boolean supportsTellElemement(String elementName) {
		return tell.contains(elementName);
	}

	public boolean supportsAskElement(String elementName) {
		return ask.contains(elementName);
	}
}
