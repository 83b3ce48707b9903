package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;

/**
 * Utility class for extracting XMLDSS DOM from an input DOM.
 */
public class XMLDSSDOM {
	protected static Logger logger = QProcLogger.getLogger();

	private XMLDSSDOM() {
		// Do not construct
	}

	/**
	 * Parses the file at the given uri and creates the DOM of its XMLDSS.
	 * 
	 * @param uri	the location of the XML file
	 * @param xwf	the wrapper factory deciding which information is required for the XMLDSS
	 * @param validate	whether the file should be validated when parsed
	 * @return the DOM of the XMLDSS
	 */
	protected static Document getXMLDSSDOM(final String uri, final XMLWrapperFactory xwf, final boolean validate) {
		Document instanceDoc = XMLUtilities.parseFile(uri, validate);
		return extractXMLDSSDOM(xwf, instanceDoc);
	}

	/**
	 * Creates the DOM of the XMLDSS from the input DOM using the xwf to decide
	 * which information is required for the XMLDSS.
	 * 
	 * @param xwf	the wrapper factory deciding which information is required for the XMLDSS
	 * @param doc	the input DOM
	 * @return the DOM of the XMLDSS
	 */
	public static Document extractXMLDSSDOM(final XMLWrapperFactory xwf, final Document doc) {
		// Same-named siblings are merged first; the loop below then replaces the remaining values
		// with placeholders.
		Document d = XMLUtilities.duplicateDOM(doc);
		extractXMLDSSDOM(d, d.getDocumentElement());
		// The walker's root is the Document itself, so the first nextNode returns the document
		// element. The do-loop assumes the document has at least one element.
		TreeWalker tw = ((DocumentTraversal) d).createTreeWalker(d, NodeFilter.SHOW_ELEMENT, null, false);
		Node currentNode = tw.getRoot();
		currentNode = tw.nextNode();

		// <iterate through all the elements>
		do {
			// To begin with all we are interested in is elements
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

				// Replace the value of all attributes with literal text
				NamedNodeMap atts = currentNode.getAttributes();
				// Setting an existing attribute replaces its value without changing the count,
				// e.g. id="42" becomes id="text".
				for (int i = 0; i < atts.getLength(); i++) {
					((Element) currentNode).setAttribute(atts.item(i).getNodeName(), "text");
				}

				// Look at text nodes
				List children = XMLUtilities.getTextNodes((Element) currentNode);
				// Every text and CDATA child is reduced to the literal "text", so the XMLDSS
				// records only that text is present.
				Iterator childIt = children.iterator();
				while (childIt.hasNext()) {
					Node textnode = (Node) childIt.next();

					if (XMLUtilities.isCDataNode(textnode)) {
						// For CDATA we just want to replace the contents with literal text:
						textnode.setNodeValue("text");
					} else if (XMLUtilities.isPCDataNode(textnode)) {
						// For PCDATA we just want to replace the contents of non-empty text nodes (after whitespace
						// collapse, if present) with literal text:
						if (xwf.getModelDefinition().isFeatureInUse(4)) {
							// Under this feature, a text node that is whitespace-only after
							// tab/newline removal, collapsing and trimming is removed. Any other
							// text node becomes "text". The SAX wrapper's characters method
							// applies the same steps.
							String text = textnode.getNodeValue();
							logger.finest("[XMLWrapper] Feature WHITESPACE_COLLAPSE is on. " + "Original text was '" + text + "'");
							// Just in case the file has system newlines/tabs in it....
							char[] c = text.toCharArray();
							text = "";
							for (int i = 0; i < c.length; i++) {
								if ((!(c[i] == '\t')) && (!(c[i] == '\n'))) {
									text = text + c[i];
								}
							}

							text = XMLUtilities.collapseWhitespace(text);
							text = text.trim();
							if (text.equals("")) {
								logger.finest("   [XMLWrapper] Text node is now empty and so " + "will be removed from node "
										+ textnode.getParentNode().getNodeName());
								textnode.getParentNode().removeChild(textnode);
							} else {
								logger.finest("   [XMLWrapper] Text node is not empty, " + "text node will be added to node "
										+ textnode.getParentNode().getNodeName());
								textnode.setNodeValue("text");
							}
						} else {
							textnode.setNodeValue("text");
						}
					} else {
						// Any other node type returned as a text node stops the extraction.
						throw (new RuntimeException("Neither pcdata nor cdata node: '" + textnode.getNodeValue() + "'"));
					}

				}
			}
		} while ((currentNode = tw.nextNode()) != null);
		// </iterate through all the elements>

		return d;
	}

	/**
	 * Goes down the DOM tree and removes any element nodes which have identical siblings by merging the
	 * siblings into one and transferring the attributes of the siblings to the remaining sibling. If the
	 * siblings had child nodes then these child nodes are also transferred to the remaining sibling.
	 * 
	 * @param d	the document the nodes belong to
	 * @param currentNode	the current node being searched for identical sibling nodes
	 */
	private static void extractXMLDSSDOM(Document d, Node currentNode) {
		// A node with no children ends the recursion.
		if (currentNode.hasChildNodes()) { // <if the current node has a child>
			Node currentChild = currentNode.getFirstChild();
			Node helpNode = null;

			// <cycle through the children to make sure they are all of different elements>
			do {
				// Normalising joins adjacent text nodes, including those brought in from merged
				// siblings, before names are compared.
				currentNode.normalize();
				String currentChildName = currentChild.getNodeName();
				NamedNodeMap currentChildAttributes = currentChild.getAttributes();
				currentChildAttributes = currentChild.getAttributes();
				Node sibling = currentChild.getNextSibling();
				// ******************************************************************************
				// <merge all following siblings with the same name into the current child>
				while (sibling != null) {
					// All text nodes share one node name, so they also match each other here, but
					// the check below keeps them.
					if (currentChildName.equals(sibling.getNodeName())) {
						// If there are any attributes then transfer them
						if (sibling.getNodeType() == Node.ELEMENT_NODE && sibling.hasAttributes()) {
							NamedNodeMap siblingAttributes = sibling.getAttributes();
							for (int attNum = 0; attNum < siblingAttributes.getLength(); attNum++) {
								currentChildAttributes.setNamedItem(d.importNode(siblingAttributes
										.item(attNum), false));
							}
						}

						if (sibling.hasChildNodes()) {
							for (int j = 0; j < XMLUtilities.getChildCount(sibling); j++) {
								// importNode with deep=true copies the whole child subtree, so
								// grandchildren of a merged sibling are kept.
								currentChild.appendChild(d.importNode(sibling.getChildNodes().item(j), true));
							}
						}
						helpNode = sibling;
					}
					// Removal waits until the next sibling has been read; removing first would cut
					// the node off the sibling chain and end the scan. Text nodes are never
					// removed.
					sibling = sibling.getNextSibling();
					if (helpNode != null && helpNode.getNodeType() != Node.TEXT_NODE) {
						currentNode.removeChild(helpNode);
					}
					helpNode = null;
				}
				// </merge all following siblings with the same name into the current child>
				// ******************************************************************************
			} while ((currentChild = currentChild.getNextSibling()) != null);
			// </cycle through the children to make sure they are all of different elements>

			// ************************************************************************************
			// <search down through all of the children calling this method again to search the
			// current child node for identical siblings in the child node>
			currentNode = currentNode.getFirstChild();
			// After merging, each element name occurs once among the children, and the same merge
			// is then applied inside each child.
			extractXMLDSSDOM(d, currentNode);
			while (currentNode.getNextSibling() != null) {
				currentNode = currentNode.getNextSibling();
				extractXMLDSSDOM(d, currentNode);
			}
			// </search down through all of the children calling this method again to search the
			// current child node for identical siblings in the child node>
			// ************************************************************************************
		} // </if the current node has a child>

	}

}
