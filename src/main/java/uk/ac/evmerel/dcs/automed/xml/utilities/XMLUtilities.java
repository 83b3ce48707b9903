package uk.ac.evmerel.dcs.automed.xml.utilities;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.ac.ic.doc.automed.InconsistentException;

/**
 * Static helpers over DOM documents: parsing, copying, and the children, text and positions of
 * elements.
 */
public class XMLUtilities {

	private XMLUtilities() {
		// Do not construct
	}

	/**
	 * A new factory is made on each call, so the validating and non-validating settings never
	 * carry over from one parse to the next.
	 */
	private static DocumentBuilder builder(boolean validate) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setValidating(validate);
		// With namespaces off, getNodeName and getTagName give the qualified names as written,
		// prefix included.
		f.setNamespaceAware(false);
		f.setExpandEntityReferences(true);
		// Without this Xerces feature, a non-validating parse would still fetch the external DTD
		// named in the DOCTYPE. A parser that lacks the feature makes setFeature throw, and the
		// callers report that as InconsistentException.
		if (!validate)
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return f.newDocumentBuilder();
	}

	/** Parses the XML file at uri (a file name or URL). */
	public static Document parseFile(String uri, boolean validate) {
		try {
			return builder(validate).parse(uri);
		} catch (Exception e) {
			throw InconsistentException.newInconsistentException("Can't parse " + uri, e);
		}
	}

	/** Parses a document given as text. */
	public static Document parseString(String xml, boolean validate) {
		try {
			return builder(validate).parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// The message holds the whole text of the document.
			throw InconsistentException.newInconsistentException("Can't parse " + xml, e);
		}
	}

	/** A new document holding only an empty root element of the given name. */
	public static Document getEmptyDOM(String rootName) {
		try {
			Document d = builder(false).newDocument();
			d.appendChild(d.createElement(rootName));
			return d;
		} catch (Exception e) {
			throw InconsistentException.newInconsistentException("Can't create a document", e);
		}
	}

	/** A deep copy of the document. */
	public static Document duplicateDOM(Document doc) {
		try {
			Document d = builder(false).newDocument();
			// Only the document element is copied in depth, so a DOCTYPE, comments and processing
			// instructions outside the root are not in the copy.
			d.appendChild(d.importNode(doc.getDocumentElement(), true));
			return d;
		} catch (Exception e) {
			throw InconsistentException.newInconsistentException("Can't copy a document", e);
		}
	}

	/** The element children of e, in document order. */
	public static List getElementChildren(Element e) {
		return getElementChildren(e, null);
	}

	/** The element children of e named tagName (all of them for null), in document order. */
	public static List getElementChildren(Element e, String tagName) {
		List children = new ArrayList();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			// The name is compared with getNodeName, so with namespaces off a prefixed child
			// matches only its prefixed name.
			if (n.getNodeType() == Node.ELEMENT_NODE && (tagName == null || tagName.equals(n.getNodeName())))
				children.add(n);
		}
		return children;
	}

	/** The text and CDATA children of e, in document order. */
	public static List getTextNodes(Element e) {
		List texts = new ArrayList();
		NodeList nodes = e.getChildNodes();
		// Text and CDATA nodes are kept as separate nodes, so adjacent text and CDATA each count
		// once.
		for (int i = 0; i < nodes.getLength(); i++)
			if (isPCDataNode(nodes.item(i)) || isCDataNode(nodes.item(i)))
				texts.add(nodes.item(i));
		return texts;
	}

	public static int getTextChildCount(Element e) {
		return getTextNodes(e).size();
	}

	public static int getChildCount(Node n) {
		// Every child counts here, comments and processing instructions included.
		return n.getChildNodes().getLength();
	}

	/** The position of n among all the children of its parent, elements and text alike, from 1. */
	public static int getNodeOrder(Node n) {
		// Siblings of every type count. For <a>x<!--c--><b/></a>, b is 3.
		int order = 1;
		for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling())
			order++;
		return order;
	}

	/** Runs of white space become one space, and leading and trailing space goes. */
	public static String collapseWhitespace(String s) {
		// The trim comes first, so leading space is dropped rather than collapsed to one space.
		return s.trim().replaceAll("\\s+", " ");
	}

	public static boolean isCDataNode(Node n) {
		return n.getNodeType() == Node.CDATA_SECTION_NODE;
	}

	public static boolean isPCDataNode(Node n) {
		return n.getNodeType() == Node.TEXT_NODE;
	}

	/** Depth of an element below the document element, which has depth 0. */
	private static int depth(Node n) {
		int d = 0;
		// The climb stops at the Document node, which is not an element, so the document element
		// gets 0.
		for (Node p = n.getParentNode(); p != null && p.getNodeType() == Node.ELEMENT_NODE; p = p.getParentNode())
			d++;
		return d;
	}

	private static Node parent(Node n) {
		return n.getParentNode();
	}

	/**
	 * Finds the shortest path between two elements of one document, going up from supposedChild
	 * and down to supposedParent, and appends it to the two lists. Returns 1 when child is a
	 * descendant of parent, 2 when it is an ancestor, and for a common ancestor 3 when child is
	 * deeper, 4 when parent is deeper, 5 when both are as deep.
	 */
	public static int findPath(Node supposedChild, Node supposedParent, LinkedList goingUpPath,
			LinkedList goingDownPath) {
		// Both nodes must be elements of one document. The paths are appended to the lists, which
		// are not cleared first.
		int parentDepth = depth(supposedParent);
		int childDepth = depth(supposedChild);
		Node p = supposedParent, c = supposedChild;
		// The deeper node is brought up to the depth of the other, so from here both can climb in
		// step.
		for (int i = childDepth; i < parentDepth; i++)
			p = parent(p);
		for (int i = parentDepth; i < childDepth; i++)
			c = parent(c);
		// Equal after levelling means one node is the other or its ancestor. The same node twice
		// gives 1 and the path [node].
		if (p == c) {
			// supposedParent is the ancestor. addFirst while climbing leaves goingUpPath ordered
			// top down: for parent /a and child /a/b/c it is [a, b, c].
			if (parentDepth <= childDepth) {
				Node current = supposedChild;
				while (current != supposedParent) {
					goingUpPath.addFirst(current);
					current = parent(current);
				}
				goingUpPath.addFirst(current);
				return 1;
			}
			// supposedChild is the ancestor. goingDownPath runs from supposedParent upwards: for
			// child /a and parent /a/b/c it is [c, b, a].
			Node current = supposedParent;
			while (current != supposedChild) {
				goingDownPath.addLast(current);
				current = parent(current);
			}
			goingDownPath.addLast(current);
			return 2;
		}
		// p and c differ here, so they must climb at least once before comparing.
		do {
			p = parent(p);
			c = parent(c);
		} while (p != c);
		Node ancestor = p;
		Node current = supposedChild;
		while (current != ancestor) {
			goingUpPath.addFirst(current);
			current = parent(current);
		}
		// The common ancestor heads goingUpPath and is left out of goingDownPath, so it appears
		// once. For child /r/a/x and parent /r/b, up is [r, a, x] and down is [b], and the result
		// is 3.
		goingUpPath.addFirst(current);
		current = supposedParent;
		while (current != ancestor) {
			goingDownPath.addLast(current);
			current = parent(current);
		}
		if (parentDepth < childDepth)
			return 3;
		if (parentDepth > childDepth)
			return 4;
		return 5;
	}
}
