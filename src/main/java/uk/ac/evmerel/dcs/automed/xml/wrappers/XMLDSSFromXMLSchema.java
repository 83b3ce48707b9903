package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.xml.XMLException;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;

/**
 * 
 * A class that provides operations supporting XML DSSs
 * and contructs using XSDs.
 * 
 *  
 */

public class XMLDSSFromXMLSchema {
	// The package's Logger
	protected static Logger logger = QProcLogger.getLogger();	
	
	// A number of data structures to support the translation of the source
	// schema into a tree-like XML DSS
	// Map element names to element declarations
	private static HashMap namedElements;

	// Similar for attributes
	private static HashMap namedAttributes;

	// Similar for (simple and complex) types
	private static HashMap namedTypes;

	// Similar for groups of elements -- a clear ordering, eg sequence, choice
	// and all
	// or (html) mixBlock
	private static HashMap namedModelGroups;

	// Similar for groups of attributes
	private static HashMap namedAttributeGroups;

	// We will ignore all declarations in this set; all others will throw an
	// exception if encoundered
	private static HashSet ignorableDeclarations;

	// For XML Schemas, the prefix is xs: -- in the general case we might want
	// to use any prefix,
	// namespaces etc etc -- BUT for the time being we will ignore these details.
	private static String prefix = "xs:";

	// The maximum depth to go into the tree
	private static int MAX_DEPTH = 4;

	// Keep a record for each complex type of the depth so far, in order not to
	// exceed
	// maxDepth when writing out an instance of the xml dss
	private static HashMap complexTypesDepth = new HashMap();

	/**
	 * Filled in preProcessing with the three built-in names recognised as primitive.
	 */
	private static List primitiveTypes;

	// Some statistics
	private static int elemNum;

	private static int attNum;

	// Make the constructor private, so that no instances of this class can be
	// created
	private XMLDSSFromXMLSchema() {
	}

	/**
	 * @param URI
	 *            the URI of the XML Schema file to translate
	 * @param schemaName
	 *            the name of the schema to be used
	 * @param xsdRootName
	 *            the name of the root of the XSD to translate; if root name is
	 *            <tt>null</tt> and several elements are declared globally,
	 *            the user is asked to choose one
	 * 
	 * @return the tree-like XML DSS
	 * @throws XMLException
	 */
	public static Document getXMLDSSDoc(String URI,
			String schemaName, String xsdRootName) throws XMLException {

		Document xsd = XMLUtilities.parseFile(URI, false);

		// preProcessing must run before translate because translate reads the static maps it
		// fills.
		preProcessing(xsd, URI, schemaName, xsdRootName);

		return translate(xsd, xsdRootName);
	}

	/**
	 * Splits the schema in a number of Maps, keyed on element, attribute,
	 * simpleType, complexType, model group (with a specific ordering, such as
	 * <tt>sequence</tt>, <tt>all</tt> or <tt>choice</tt>) and attribute
	 * group.
	 * 
	 * @param xsd
	 *            the schema to process
	 * @param URI
	 *            the URI string of the schema to process
	 * @throws XMLException
	 *             if a global declaration is neither handled nor ignorable
	 */
	private static void preProcessing(Document xsd, String URI,
			String schemaName, String xsdRootName) throws XMLException {
		// These fields are static, so each call rebuilds the maps and zeroes the counters.
		// complexTypesDepth is also reset here, so depth counts do not carry over from earlier
		// translations in the same JVM. Two translations running at once would overwrite each
		// other's maps.
		elemNum = 0;
		attNum = 0;
		complexTypesDepth = new HashMap();

		namedElements = new HashMap();
		namedAttributes = new HashMap();
		namedTypes = new HashMap();
		namedModelGroups = new HashMap();
		namedAttributeGroups = new HashMap();

		ignorableDeclarations = new HashSet();
		ignorableDeclarations.add("annotation");
		ignorableDeclarations.add("import");

		primitiveTypes = new ArrayList();
		primitiveTypes.add(prefix + "string");
		primitiveTypes.add(prefix + "boolean");
		primitiveTypes.add(prefix + "integer");

		NodeList rootChildren = xsd.getDocumentElement().getChildNodes();
		Node currentNode;
		String nodeName;
		for (int i = 0; i < rootChildren.getLength(); i++) {
			currentNode = rootChildren.item(i);
			/*
			 * What about the other types of node that can be immediate children
			 * of a schema declaration?
			 */
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				nodeName = currentNode.getNodeName();
				// The prefix is fixed to "xs:". A schema written with any other prefix matches
				// none of these branches and throws on its first declaration.
				if (nodeName.equals(prefix + "element")) {
					// Keys are the name attribute. A later global declaration with the same name
					// replaces the earlier one.
					namedElements.put(((Element) currentNode)
							.getAttribute("name"), currentNode);
				} else if (nodeName.equals(prefix + "attribute")) {
					namedAttributes.put(((Element) currentNode)
							.getAttribute("name"), currentNode);
				} else if (nodeName.equals(prefix + "simpleType")
						|| nodeName.equals(prefix + "complexType")) {
					// Simple and complex types share one map, so a simple type and a complex type
					// with the same name cannot both be kept.
					namedTypes.put(
							((Element) currentNode).getAttribute("name"),
							currentNode);
				} else if (nodeName.equals(prefix + "group")) {
					namedModelGroups.put(((Element) currentNode)
							.getAttribute("name"), currentNode);
				} else if (nodeName.equals(prefix + "attributeGroup")) {
					namedAttributeGroups.put(((Element) currentNode)
							.getAttribute("name"), currentNode);
				} else {
					// Only annotation and import are skipped. Any other global declaration not
					// handled above raises XMLException, for example include, redefine or
					// notation.
					if (!ignorableDeclarations.contains(nodeName))
						throw new XMLException(nodeName
								+ " declaration ignored");
				}// end if -- the declaration is from a set that we ignore
			}// end if -- the current node is an element node
		}// end for -- iterating through said root's children nodes

		showHashMap("Named elements", namedElements);
		showHashMap("Named attributes", namedAttributes);
		showHashMap("Named types", namedTypes);
		showHashMap("Named groups", namedModelGroups);
		showHashMap("Named attribute groups", namedAttributeGroups);
	}// end preProcessing()

	/**
	 * Creation of the tree-like XML DSS, utilising the data structures created
	 * in <tt>preProcessing()</tt>
	 * 
	 * @param xsd
	 *            the schema
	 * @return the tree-like XML DSS
	 * @throws XMLException
	 */
	private static Document translate(Document xsd, String xsdRootName)
			throws XMLException {
		/*
		 * We'll have to take different paths, depending on the number of XML
		 * Schema declared globally, and depending on whether a specific root
		 * has been specified for the XML DSS:
		 * 
		 * (numOfGlobalElems == 1) => xs.rootElement is the root of the XML DSS
		 * 
		 * (numOfGlobalElems > 1 AND specific root given) => specified element
		 * is the root of the XML DSS
		 * 
		 * (numOfGlobalElems > 1 AND no root specified)=> user chooses an
		 * element to be the root of the XML DSS
		 *  
		 */

		Document xmldss = new DocumentImpl();

		// XML Schema with a single global element
		if (namedElements.size() == 1) {
			// Get the single global element of the XML Schema
			Element xsdRoot = getChildElementByTagName(xsd.getDocumentElement(),
					prefix + "element");
			Element xmldssRoot = appendChildElement(xmldss, xmldss,
					xsdRoot.getAttribute("name"));
			processElementDeclaration(xmldss, xsdRoot, xmldssRoot);
			logger.fine("Elem num: " + elemNum + ", attNum: " + attNum);
			return xmldss;
		}
		// There are namedElements.size() of elements
		// If a root is given, then process it...
		else if (xsdRootName != null) {
			// The name must match a key in namedElements exactly, that is the name attribute as
			// written in the schema.
			Element xsdRoot = (Element) namedElements.get(xsdRootName);
			Element xmldssRoot = appendChildElement(xmldss, xmldss, xsdRoot
					.getAttribute("name"));
			processElementDeclaration(xmldss, xsdRoot, xmldssRoot);
			logger.fine("Elem num: " + elemNum + ", attNum: " + attNum);
			return xmldss;
		}// end else if -- root element is given in the properties for the
		// particular XML DSS
		/* otherwise:
		 * 1. Show a console message with the global elements
		 * 2. Ask the user to pick one
		 * 3. Generate the XML DSS
		 * 4. Continue working
		 * 
		 */
		else {
			boolean rootNotGiven = true;
			String input;
			Element xsdRoot;
			Element xmldssRoot;

			while (rootNotGiven) {
				// Multiple global elements..
				System.out.print("Multiple elements declared globally: ");
				// iterate through the hashMap
				Set s = namedElements.keySet();
				Iterator it = s.iterator();
				// The first name is printed without a separator and each later one after ", ",
				// giving "a, b, c". The order follows HashMap iteration and is not defined.
				System.out.print(((Element) namedElements.get(it.next()))
						.getAttribute("name"));
				while (it.hasNext()) {
					System.out.print(", ");
					System.out.print(((Element) namedElements
							.get(it.next())).getAttribute("name"));
				}
				System.out.println();
				// The reader wraps System.in, so this blocks until a line is typed.
				InputStreamReader isr = new InputStreamReader(System.in);
				BufferedReader stdin = new BufferedReader(isr);

				boolean correct;
				do {
					try {
						correct = true;
						System.out
								.print("Please specify the root element by typing its name and then pressing 'Enter': ");
						input = stdin.readLine();
						if (input == null)
							throw new XMLException("No root element given");
						// The input must match a global element name exactly, including case.
						// Anything else, or an IOException, shows the prompt again; end of input
						// throws XMLException.
						if (namedElements.containsKey(input)) {
							rootNotGiven = false;
							// Use the chosen element as the root
							// of the generated xml dss
							xsdRoot = (Element) namedElements.get(input);
							xmldssRoot = appendChildElement(xmldss, xmldss,
									xsdRoot.getAttribute("name"));
							processElementDeclaration(xmldss, xsdRoot,
									xmldssRoot);
							logger.fine("Elem num: " + elemNum + ", attNum: "
									+ attNum);
							return xmldss;
						}
					} catch (IOException e) {
						correct = false;
					}
				} while (!correct);
			}// end while -- the given root of the dss is not a valid element
		}// end else -- multiple elements declared globally
		// Java requires the method to end in a return or a throw. The loops above leave only
		// through return.
		throw new RuntimeException("Should not have reached this point.");
	}// end translate()

	/*
	 * A note about recursion: if an xml dss tree contains a path with multiple
	 * occurrences of an element declaration and its child, then because we are
	 * matching the element name from one to the child in the next, certain
	 * element paths will not appear in the xml dss generated. Eg if b is a
	 * child of a and a is a child of b, then only paths a, a/b, a/b/a, a/b/a/b
	 * and b, b/a, b/a/b, b/a/b/a(,..) will show up.
	 */
	/**
	 * Add the translated element declaration to the xml dss.
	 * <tt>xmldssElement</tt> is the element corresponding to the
	 * <tt>xsdElement</tt>.
	 * 
	 * @param xmldss
	 *            the dss to update
	 * @param xsdElement
	 *            the element declaration
	 * @param xmldssElement
	 *            the corresponding element in the dss
	 * @throws XMLException
	 */
	private static void processElementDeclaration(Document xmldss,
			Element xsdElement, Element xmldssElement) throws XMLException {
		logger.fine("[XMLDSSDOMFromXSD] "
				+ "Processing element declaration: " + xmldssElement.getNodeName());
		// elemNum counts calls, so an element reached through a ref is counted twice.
		++elemNum;
		if (xsdElement.hasAttribute("type")) {
			// It's of a type: named type (simple or complex) or built-in type
			// (simple)
			String typeName = xsdElement.getAttribute("type");
			processNamedType(xmldss, xmldssElement, typeName);
		} // end if -- element has a type attribute
		else if (xsdElement.hasAttribute("ref")) {
			/*
			 * The xmldssElement corresponds to a reference declaration, so we
			 * go back to the referenced element (in order to obtain the child
			 * declaration(s)) and "merge" this with the given element
			 */
			Element refElement = (Element) namedElements.get(xsdElement
					.getAttribute("ref"));
			if (refElement == null) {
				// If the ref is in another schema then we want to get this bit
				// after the : and try to find the ref again:
				String refName = xsdElement.getAttribute("ref");
				// indexOf returns -1 when there is no colon, so +1 gives 0 and the whole name is
				// kept. "tns:item" becomes "item". A name with a colon is looked up first as
				// written and only then without its prefix.
				refName = refName.substring(refName.indexOf(":") + 1);
				refElement = (Element) namedElements.get(refName);
			}// end if -- ref was not "local"
			logger.fine("[XMLDSSDOMFromXSD] "
					+ "\t\tReferenced element: "
					+ xsdElement.getAttribute("ref"));
			// The referenced declaration is processed against the same DSS element, so the element
			// keeps the name given at the point of reference. Each ref hop also increments elemNum
			// once more.
			processElementDeclaration(xmldss, refElement, xmldssElement);
		}// end else if -- element is a reference
		else
			processUnnamedType(xmldss, xsdElement, xmldssElement);
		logger.fine("[XMLDSSDOMFromXSD] "
				+ "     Finished processing element declaration: "
				+ xmldssElement.getNodeName());
	}// end processElementDeclaration()

	/**
	 * @param xmldss
	 * @param xmldssElement
	 * @param typeName
	 * @throws XMLException
	 */
	private static void processNamedType(Document xmldss, Element xmldssElement,
			String typeName) throws XMLException {
		logger.fine("[XMLDSSDOMFromXSD] \t\tGot type name: " + typeName);
		Element type;
		// Only xs:string, xs:boolean and xs:integer count as primitive. Any other built-in type,
		// such as xs:date, is looked up among the named types and ends in the "Element type
		// problem" exception.
		if (primitiveTypes.contains(typeName)) {
			// It's a primitive type
			logger.fine("[XMLDSSDOMFromXSD] "
					+ "Element '" + xmldssElement.getNodeName() + "' is of primitive type "
					+ typeName);
			// A primitive leaf is marked by this attribute plus a single "text" child node.
			setAttribute(xmldssElement, "AutoMedPrimitiveXSDType", typeName);
			appendChildText(xmldss, xmldssElement);
		} else if (namedTypes.containsKey(typeName)) {
			type = (Element) namedTypes.get(typeName);
			if (type.getNodeName().equals(prefix + "simpleType")) {
				processSimpleTypeDeclaration(xmldssElement, type);
			} else if (type.getNodeName().equals(prefix + "complexType")) {
				processComplexTypeDeclaration(xmldss, xmldssElement, type);
			}// end else if -- type is a complex type
			else
				throw new XMLException("Type for element "
						+ xmldssElement.getNodeName()
						+ " is neither simpleType nor complexType: " + typeName);
		}// end else if -- element is of a user-defined type
		else
			throw new XMLException(
					"Element type problem encountered for type " + typeName);
	}

	// Unnamed-type declaration processing
	/**
	 * @param xmldss
	 * @param xsdElement
	 * @param xmldssElement
	 * @throws XMLException
	 */
	private static void processUnnamedType(Document xmldss, Element xsdElement,
			Element xmldssElement) throws XMLException {
		Element type = getChildElementByTagName(xsdElement, prefix
				+ "complexType");
		if (type != null) {
			// The child declaration is of a type: complex
			processComplexTypeDeclaration(xmldss, xmldssElement, type);
		} else {			
			type = getChildElementByTagName(xsdElement,
					prefix + "simpleType");
			if (type == null)
				throw new XMLException("Element " + xmldssElement.getNodeName()
						+ " is of unnamed type, which is not simple nor"
						+ " complex: ");
			processSimpleTypeDeclaration(xmldssElement, type);
		}// end else -- the child declaration is of a simple type
	}

	// Simple-type declaration processing
	/**
	 * Add the translated simple type declaration <tt>simpleType</tt> to the
	 * element corresponding to the element declaration that nests the type.
	 * 
	 * @param xmldssElement
	 *            the corresponding element in the dss
	 * @param simpleType
	 *            the element of the type
	 */
	private static void processSimpleTypeDeclaration(Element xmldssElement,
			Element simpleType) {
		// The attribute records the declaration's own node name, "xs:simpleType", not its base
		// type. No text child is added here, unlike for primitive types.
		setAttribute(xmldssElement, "AutoMedPrimitiveXSDType", simpleType
				.getNodeName());

	}// end processSimpleTypeDeclaration()

	// Complex-type declaration
	/**
	 * Method responsible for processing a complex type declaration and
	 * determining the new element structure of the XML DSS.
	 * 
	 * @param xmldss
	 *            the dss to update
	 * @param complexType
	 *            the type declaration
	 * @param xmldssElement
	 *            the element in the dss that is of type
	 * @throws XMLException
	 */
	private static void processComplexTypeDeclaration(Document xmldss,
			Element xmldssElement, Element complexType) throws XMLException {
		List typeChildren = XMLUtilities.getElementChildren(complexType);
		Iterator typeChildrenIt = typeChildren.iterator();
		Element complexTypeChild;
		String complexTypeChildName;
		Object d;
		Integer di;

		logger.fine("[XMLDSSDOMFromXSD] "
						+ "Processing complex type declaration '"
						+ complexType.getAttribute("name") + "' for element "
						+ xmldssElement.getNodeName());

		// The parent is guaranteed to be a nonleaf element
		// so it will be added to the hashmap
		d = complexTypesDepth.get(xmldssElement.getNodeName());
		// The depth counter is keyed on the DSS element's name, not on the type or the path. The
		// first visit stores 0, each later visit adds 1, and a visit that finds MAX_DEPTH returns
		// before touching the children. With MAX_DEPTH 4, an element name has its complex type
		// expanded five times (stored 0,1,2,3,4), and the sixth visit is cut off. Siblings
		// elsewhere in the tree that share the name use up the same budget. This is what stops
		// recursive types from recursing forever.
		if (d == null) {
			complexTypesDepth.put(xmldssElement.getNodeName(), new Integer(0));
		} else {
			di = (Integer) d;
			if (di.intValue() == MAX_DEPTH) {
			    logger.fine("[XMLDSSDOMFromXSD] " + 
						"WARNING: MAX_DEPTH encountered (" + MAX_DEPTH + ")");
			    return;
			}
			else {
				di = new Integer(di.intValue() + 1);
				complexTypesDepth.put(xmldssElement.getNodeName(), di);
			}
		}// end else -- depth has been increased
		while (typeChildrenIt.hasNext()) {
			complexTypeChild = (Element) typeChildrenIt.next();
			complexTypeChildName = complexTypeChild.getNodeName();
			if (complexTypeChildName.equals(prefix + "attribute")) {
				if (complexTypeChild.hasAttribute("name")) {
					// Attribute values in the DSS are always the placeholder "text". Only the
					// attribute's name or ref is taken from the schema.
					setAttribute(xmldssElement, complexTypeChild.getAttributes()
							.getNamedItem("name").getNodeValue(), "text");
				} else if (complexTypeChild.hasAttribute("ref"))
					setAttribute(xmldssElement, complexTypeChild.getAttributes()
							.getNamedItem("ref").getNodeValue(), "text");
				else
					throw new XMLException(
							"Attribute declaration has neither a name nor a"
									+ " ref attribute!");
			} else if (complexTypeChildName.equals(prefix + "attributeGroup")) {
				// The ref is looked up as written first, then without its prefix. Only element
				// children of the group are read, each by its name attribute.
				Element attributeGroup = (Element) namedAttributeGroups
						.get(complexTypeChild.getAttribute("ref"));
				if (attributeGroup == null) {
					String tmp = complexTypeChild.getAttribute("ref");
					tmp = tmp.substring(tmp.indexOf(":") + 1);
					attributeGroup = (Element) namedAttributeGroups.get(tmp);
				}
				NodeList attributes = attributeGroup.getChildNodes(); 
				for (int i = 0; i < attributes.getLength(); i++) 
					// Currently directly to "xmldsselement" but conssider adding interm
					// level
					if (attributes.item(i).getNodeType() == Node.ELEMENT_NODE)
						setAttribute(xmldssElement, ((Element) attributes.item(i))
							.getAttribute("name"), "text");
			} else if (complexTypeChildName.equals(prefix + "group")
					|| complexTypeChildName.equals(prefix + "sequence")
					|| complexTypeChildName.equals(prefix + "choice")
					|| complexTypeChildName.equals(prefix + "all")) {
				/* ??? We need a "duplicate" mechanism that works recursively for
				 * children, their children, and so on ???
				 */
				processGroupContentDeclaration(xmldss, complexTypeChild,
						xmldssElement);
			} else if (complexTypeChildName.equals(prefix + "simpleContent")) {
				processSimpleContentDeclaration(xmldss, complexTypeChild,
						xmldssElement);
			} else if (complexTypeChildName.equals(prefix + "complexContent")) {
				processComplexContentDeclaration(xmldss,
						complexTypeChild, xmldssElement);
			} else if (complexTypeChildName.equals(prefix + "anyAttribute")) {
				setAttribute(xmldssElement, "anyAttribute", "text");
			}// end else if -- there is an anyAttribute on the element, possibly
			// derived from the type declaration
			else {
				// Any other child declaration, eg annotation, is ignored
				logger.fine("[XMLDSSDOMFromXSD] "
						+ "           Ignored declaration: "
						+ complexTypeChildName);
			}
			typeChildrenIt.remove();
		}// end while -- loop through the children of the complex type

		// After all child processing has been done, Perhaps the type of the
		// xmldss element.
		// is mixed, so we add an extra childtext node
		if (complexType.hasAttribute("mixed")
				&& complexType.getAttribute("mixed").equals("true"))
			addMixedContent(xmldss, xmldssElement);
		logger.fine("[XMLDSSDOMFromXSD] " + "     Finished processing"
						+ " complex type declaration '" +
						complexType.getAttribute("name") + "' for "
						+ xmldssElement.getNodeName());
	}// end processComplexTypeDeclaration()

	/**
	 * Convenience method for setting attribute values and keeping
	 * the attribute count up-to-date.
	 * @param xmldssElement the corresponding element in the dss
	 * @param attName the attribute name
	 * @param attValue the attribute value
	 */
	private static void setAttribute(Element xmldssElement, String attName,
			String attValue) {
		// attNum counts calls, not distinct attributes. Setting the same name twice, for example
		// from a base type and its extension, counts 2 while the element holds one attribute.
		++attNum;
		xmldssElement.setAttribute(attName, attValue);
	}// end setAttribute()
	
	/* TODO fix/check any's processing */
	/*
	 * A note about recursion: if an xml dss tree contains a path with multiple
	 * occurrences of an element declaration and its child, then because we are
	 * matching the element name from one to the child in the next, certain
	 * element paths will not appear in the xml dss generated. Eg if b is a
	 * child of a and a is a child of b, then only paths a, a/b, a/b/a, a/b/a/b
	 * and b, b/a, b/a/b, b/a/b/a(,..) will show up.
	 */
	/*
	 * We may add spcl code to deal with sequence|choice|all. But is this
	 * necessary at al?
	 */
	/**
	 * @param xmldss
	 * @param groupContentElement
	 * @param xmldssElement
	 * @throws XMLException
	 */
	private static void processGroupContentDeclaration(Document xmldss,
			Element groupContentElement, Element xmldssElement)
			throws XMLException {
		String groupElementName = groupContentElement.getNodeName();
		Element newXMLDSSElement;
		if (groupElementName.equals(prefix + "group")) {
			String groupName = groupContentElement.getAttribute("ref");
			Element namedModelGroup = (Element) namedModelGroups.get(groupName);
			if (namedModelGroup==null) {
				String tmp = groupContentElement.getAttribute("ref"); 
				tmp = tmp.substring(tmp.indexOf(":") + 1);
				namedModelGroup = (Element) namedModelGroups.get(tmp);
			}		
			logger.fine("[XMLDSSDOMFromXSD] "
							+ "\t\twanted: " +
							groupName);
			List children = XMLUtilities.getElementChildren
				(namedModelGroup);
			// Only the first element child of the named group is expanded, which is expected to be
			// its single compositor, for example xs:sequence.
			processGroupContentDeclaration(xmldss, (Element) children.get(0),
					xmldssElement);
		}// end if -- group of element declarations is a named modelGroup

		else if (groupElementName.equals(prefix + "all")) {
			List groupContentChildren = XMLUtilities.getElementChildren
				(groupContentElement);
			Node groupContentChild;
			String groupContentChildName;
			for (int i = 0; i < groupContentChildren.size(); ++i) {
				groupContentChild = (Node) groupContentChildren.get(i);
				if (groupContentChild.getNodeType() != Node.ELEMENT_NODE)
					continue;
				groupContentChildName = ((Element) groupContentChild)
						.getNodeName();
				// Inside xs:all only element declarations and annotations are accepted. A nested
				// group, sequence or choice raises XMLException.
				if (groupContentChildName.equals(prefix + "element")) {
					if (((Element) groupContentChild).hasAttribute("name")) {
						newXMLDSSElement = appendChildElement(xmldss,
								xmldssElement, ((Element) groupContentChild)
										.getAttribute("name"));
					} else if (((Element) groupContentChild)
							.hasAttribute("ref")) {
						// The ref is used verbatim as the DSS element name, so "tns:item" yields
						// an element named "tns:item". The declaration lookup in
						// processElementDeclaration strips the prefix only when the full name
						// fails.
						newXMLDSSElement = appendChildElement(xmldss,
								xmldssElement, ((Element) groupContentChild)
										.getAttribute("ref"));
						
					} else
						throw new XMLException(
								"Element declaration has neither"
										+ " a name nor a ref attribute!");
					processElementDeclaration(xmldss,
							(Element) groupContentChild, newXMLDSSElement);
				} else if (!groupContentChildName.equals(prefix + "annotation"))
					// Ignore annotation declarations; otherwise throw an
					// exception
					throw new XMLException("Unexpected declaration!");
			}// end for -- loop through each of the child declarations of the
			// group
		}
		// end if -- group of element declarations is triggered by an all child
		// element declaration

		else if (groupElementName.equals(prefix + "sequence")) {
			List groupContentChildren = XMLUtilities.getElementChildren
				(groupContentElement);
			Node groupContentChild;
			String groupContentChildName;
			for (int i = 0; i < groupContentChildren.size(); ++i) {
				groupContentChild = (Node) groupContentChildren.get(i);
				if (groupContentChild.getNodeType() != Node.ELEMENT_NODE)
					continue;
				groupContentChildName = ((Element) groupContentChild)
						.getNodeName();
				if (groupContentChildName.equals(prefix + "element")) {
					if (((Element) groupContentChild).hasAttribute("name")) {
						newXMLDSSElement = appendChildElement(xmldss,
								xmldssElement, ((Element) groupContentChild)
										.getAttribute("name"));
					} else if (((Element) groupContentChild)
							.hasAttribute("ref")) {
						newXMLDSSElement = appendChildElement(xmldss,
								xmldssElement, ((Element) groupContentChild)
										.getAttribute("ref"));
						
					} else
						throw new XMLException(
								"Element declaration has neither"
										+ " a name nor a ref attribute!");
					// Nested group, choice and sequence content is flattened onto the same parent,
					// so no intermediate DSS element marks the nested compositor.
					processElementDeclaration(xmldss,
							(Element) groupContentChild, newXMLDSSElement);
				} else if (groupContentChildName.equals(prefix + "group")
						|| groupContentChildName.equals(prefix + "choice")
						|| groupContentChildName.equals(prefix + "sequence"))
					// Else, if there is a group declaration, then "accumulate"
					// the elements it adds to the implicit sequence and merge
					// them
					// under the "group element"
					processGroupContentDeclaration(xmldss,
							(Element) groupContentChild, xmldssElement);
				else if (!(groupContentChildName.equals(prefix + "annotation") || groupContentChildName
						.equals(prefix + "any")))
					// Ignore annotation declarations; otherwise throw an
					// exception
					throw new XMLException("Unexpected declaration: "
							+ groupContentChildName);
			}// end for -- loop through each of the child declarations of the
			// group
		}// end else if -- group of element declarations is triggered by a
		// sequence child element declaration
		/*
		 * Things are a bit tricky with "all" because in order to generate
		 * instances of the corresponding DSS, the instance collector will have
		 * to keep track of a number of roles.
		 */
		else if (groupElementName.equals(prefix + "choice")) {
			List groupContentChildren = XMLUtilities.getElementChildren
				(groupContentElement);
			Node groupContentChild;
			String groupContentChildName;
			for (int i = 0; i < groupContentChildren.size(); ++i) {
				groupContentChild = (Node) groupContentChildren.get(i);
				if (groupContentChild.getNodeType() != Node.ELEMENT_NODE)
					continue;
				groupContentChildName = ((Element) groupContentChild)
						.getNodeName();
				if (groupContentChildName.equals(prefix + "element")) {
					if (((Element) groupContentChild).hasAttribute("name")) {
						newXMLDSSElement = appendChildElement(xmldss,
								xmldssElement, ((Element) groupContentChild)
										.getAttribute("name"));
					} else if (((Element) groupContentChild)
							.hasAttribute("ref")) {
						newXMLDSSElement = appendChildElement(xmldss,
								xmldssElement, ((Element) groupContentChild)
										.getAttribute("ref"));
						
					} else
						throw new XMLException(
								"Element declaration has neither "
										+ "a name nor a ref attribute!");
					// Every alternative of a choice becomes a child, so the DSS does not record
					// that only one may occur.
					processElementDeclaration(xmldss,
							(Element) groupContentChild, newXMLDSSElement);
				} else if (groupContentChildName.equals(prefix + "group")
						|| groupContentChildName.equals(prefix + "choice")
						|| groupContentChildName.equals(prefix + "sequence"))
					// Else, if there is a group declaration, then "accumulate"
					// the elements it adds to the implicit sequence and merge
					// them
					// under the "group element"
					processGroupContentDeclaration(xmldss,
							(Element) groupContentChild, xmldssElement);
				// If it's an any then put a any-child
				// Else if it's annotation, ignore; otherwise throw an exception
				else if (!groupContentChildName.equals(prefix + "annotation")) {
					if (groupContentChildName.equals(prefix + "any"))
						appendChildElement(xmldss, xmldssElement, "any");
					else
						throw new XMLException("Unexpected declaration: "
								+ groupContentElement.getNodeName() + " for "
								+ xmldssElement.getNodeName());
				}
			}// end for -- loop through each of the child declarations of the
			// group
		}// end else if -- group of element declarations is triggered by an
		// choice
		else if (!groupElementName.equals(prefix + "annotation"))
			throw new XMLException("Unexpected group content: "
					+ groupElementName);
	}// end processGroupContentDeclaration()

	// Simple-content-declaration processing
	/**
	 * 
	 * @param xmldss
	 * @param simpleContentElement
	 * @param xmldssElement
	 * @throws XMLException
	 */
	private static void processSimpleContentDeclaration(Document xmldss,
			Element simpleContentElement, Element xmldssElement)
			throws XMLException {
		Element derivationElement = getChildElementByTagName(
				simpleContentElement, prefix + "extension");
		List newAttributes;
		logger.fine("[XMLDSSDOMFromXSD] "
						+ "Processing simple content declaration for " +
						xmldssElement.getNodeName());
		if (derivationElement != null) {
			Element baseType = (Element) namedTypes.get
				(derivationElement.getAttribute("base"));
			if (baseType != null && baseType.getNodeName().equals
					(prefix + "complexType"))
				processComplexTypeDeclaration(xmldss, xmldssElement, baseType);
			newAttributes = XMLUtilities.getElementChildren(derivationElement);
			for (int i = 0; i < newAttributes.size(); ++i) {
				// Apart from xs:anyAttribute, any child of the extension without a name or ref,
				// such as an annotation, raises XMLException.
				if (((Element) newAttributes.get(i)).hasAttribute("name"))
					setAttribute(xmldssElement, ((Element) newAttributes.get(i))
							.getAttribute("name"), "text");
				else if (((Element) newAttributes.get(i)).hasAttribute(
						"ref"))
					setAttribute(xmldssElement, ((Element) newAttributes.get(i))
							.getAttribute("ref"), "text");
				else if (((Element) newAttributes.get(i))
						.getNodeName().equals(prefix + "anyAttribute"))
					setAttribute(xmldssElement, "anyAttribute", "text");
				else
					throw new XMLException("Attribute declaration has"
							+ " no name or ref attribute: "
							+ xmldssElement.getNodeName() + " in "
							+ newAttributes.get(i));
			}// end for -- loop through new attributes
		}// end if -- the derivation is by extension
		else {
			derivationElement = getChildElementByTagName
				(simpleContentElement, prefix + "restriction");
			if (derivationElement == null)
				throw new XMLException("Unexpected content: "
						+ simpleContentElement.getNodeName() + " for "
						+ xmldssElement.getNodeName());
			Element baseType = (Element) namedTypes.get
				(derivationElement.getAttribute("base"));
			if (baseType != null && baseType.getNodeName().equals(prefix + "complexType"))
				processComplexTypeDeclaration(xmldss, xmldssElement, baseType);
			newAttributes = XMLUtilities.getElementChildren(derivationElement);
			Element attributeDeclaration;
			for (int i = 0; i < newAttributes.size(); ++i) {
				attributeDeclaration = (Element) newAttributes.get(i);
				// Attributes marked use="prohibited" by the restriction are left off the DSS
				// element. All others are added with the placeholder value "text".
				if (!attributeDeclaration.hasAttribute("use")
						|| !attributeDeclaration.getAttribute("use").equals(
								"prohibited")) {
					if (attributeDeclaration.hasAttribute("name"))
						setAttribute(xmldssElement, attributeDeclaration
								.getAttribute("name"), "text");
					else if (attributeDeclaration.hasAttribute("ref"))
						setAttribute(xmldssElement, attributeDeclaration
								.getAttribute("ref"), "text");
					else
						throw new XMLException(
								"Element declaration has neither"
								+ " a name nor a ref attribute!");
				}
			}// end for -- loop through restriction attributes
			logger.fine("[XMLDSSDOMFromXSD] " + 
						"Finished processing simple content declaration for "
						+ xmldssElement.getNodeName());
		}// end else -- restriction of simple content
		// The text child is appended after the attributes for both extension and restriction,
		// marking the element as having character content.
		appendChildText(xmldss, xmldssElement);
	}// end processSimpleContentDeclaration()

	// Complex-content-deriving-declaration processing
	/**
	 * @param xmldss
	 * @param complexContentElement
	 * @param xmldssElement
	 * @throws XMLException
	 */
	private static void processComplexContentDeclaration(Document xmldss,
			Element complexContentElement, Element xmldssElement)
			throws XMLException {
		Element derivationElement = getChildElementByTagName
			(complexContentElement, prefix + "extension");
		logger.fine("[XMLDSSDOMFromXSD] "
				+ "Processing complex content declaration: "
				+ xmldssElement.getNodeName());
		if (derivationElement != null) {
			Element baseType = (Element) namedTypes
					.get(derivationElement.getAttribute("base"));
			String tmp = derivationElement.getAttribute("base");
			tmp = tmp.substring(tmp.indexOf(":") + 1);
			if (baseType==null)
				baseType = (Element)namedTypes.get(tmp);
			// The base must resolve to a global xs:complexType. Otherwise derivation by extension
			// is rejected.
			if (!baseType.getNodeName().equals(prefix + "complexType"))
				throw new XMLException("Unexpected base type!");
			logger.fine("[XMLDSSDOMFromXSD] "
							+ "\t\textending:" +
							baseType.getNodeName());
			// The base type is processed first, so inherited attributes and child elements are
			// added before the ones the extension adds. This call also counts against the element
			// name's depth budget.
			processComplexTypeDeclaration(xmldss, xmldssElement, baseType);
			List derivationChildren = XMLUtilities.getElementChildren
				(derivationElement);
			Element derivationContentChild;
			String derivationChildName;
			for (int i = 0; i < derivationChildren.size(); ++i) {
				derivationContentChild = (Element) derivationChildren.get
					(i);
				derivationChildName = derivationContentChild.getNodeName();

				if (derivationChildName.equals(prefix + "element")) {
					if (derivationContentChild.hasAttribute("name"))
						appendChildElement(xmldss, xmldssElement,
								derivationContentChild.getAttribute("name"));
					else if (derivationContentChild.hasAttribute("ref"))
						appendChildElement(xmldss, xmldssElement,
								derivationContentChild.getAttribute("ref"));
					else
						throw new XMLException(
								"Element declaration has neither a"
									+ " name nor a ref attribute!");
					processElementDeclaration(xmldss, complexContentElement,
							xmldssElement);
				} else if (derivationChildName.equals(prefix + "attribute")) {
					if (derivationContentChild.hasAttribute("name"))
						setAttribute(xmldssElement, derivationContentChild
								.getAttribute("name"), "text");
					else if (derivationContentChild.hasAttribute("ref"))
						setAttribute(xmldssElement, derivationContentChild
								.getAttribute("ref"), "text");
					else
						throw new XMLException("Element declaration has"
								+ " neither a name nor a ref attribute!");
				} else if (derivationChildName.equals(prefix + "attributeGroup")) {
					String name = derivationContentChild.getAttribute("ref");
					// Here the prefix is always stripped before lookup, whereas the attributeGroup
					// handling in processComplexTypeDeclaration tries the name as written first.
					name = name.substring(name.indexOf(":")+1);
					Element attGroup = (Element) namedAttributeGroups.get(name);
					List atts = XMLUtilities.getElementChildren(attGroup);
					for (int j = 0; j < atts.size(); ++j) {
							setAttribute(xmldssElement, 
									((Element)atts.get(j)).getAttribute("name"), "text");
					}
				} else if (derivationChildName.equals(prefix + "group")
						|| derivationChildName.equals(prefix + "sequence")
						|| derivationChildName.equals(prefix + "choice")
						|| derivationChildName.equals(prefix + "all"))
					processGroupContentDeclaration(xmldss,
							derivationContentChild, xmldssElement);
				else if (derivationChildName.equals(prefix + "anyAttribute"))
					setAttribute(xmldssElement, "anyAttribute", "text");
				else
					// Unexpected derivation content child:
					throw new XMLException("Unexpected declaration: "
							+ derivationChildName);
			}// end for -- loop through derivation children
		}// end if -- the derivation is by extension
		else {
			// The only other choice is restriction:
			derivationElement = getChildElementByTagName
				(complexContentElement, prefix + "restriction");
			// But, if it is not then throw an exception
			if (derivationElement == null)
				throw new XMLException("Unexpected content!");
			// The restriction element is treated as if it were the complex type. Only the
			// particles and attributes it lists reach the DSS, and nothing is pulled in from the
			// base type. This second call to processComplexTypeDeclaration also bumps the depth
			// counter for the same element name again.
			processComplexTypeDeclaration(xmldss, xmldssElement,
					derivationElement);
		}
		logger.fine("[XMLDSSDOMFromXSD] "
						+ "Finished processing complex content declaration: "
						+ xmldssElement.getNodeName());
	}// end processComplexContentDeclaration()

	// Given DSS element got a mixed attribute
	/**
	 * @param xmldss
	 * @param xmldssElement
	 */
	private static void addMixedContent(Document xmldss, Element xmldssElement) {
		// Get the element's child nodes and insert a text node before each one.
	    
		NodeList elementChildren = xmldssElement.getChildNodes();
		// The child list is copied first because the DOM NodeList is live. Inserting while
		// indexing it would shift positions and revisit nodes. Children [a, b] become text, a,
		// text, b, then the final appended text. Any existing text child also gets a text node
		// before it.
		LinkedList list = new LinkedList();
		int length = elementChildren.getLength();
		for (int i=0;i<length;++i)
			list.add(elementChildren.item(i));
		for (int i=0; i < length; ++i) 
			xmldssElement.insertBefore(xmldss.createTextNode("text"),
					(Node)list.get(i));		
		// Add one as final child...
		appendChildText(xmldss, xmldssElement);
	}// end addMixedContent()

	// Auxiliary methods:
	/**
	 * Convenience method; returns first child of <tt>parent</tt> with node
	 * name <tt>name</tt>
	 * 
	 * @param parent
	 *            the parent node to search
	 * @param name
	 *            the node name to search for
	 * @return the first child with node name <tt>name</tt>
	 */
	private static Element getChildElementByTagName(Node parent, String name) {
		NodeList kids = parent.getChildNodes();
		boolean found = false;
		Node n = null;
		// Only direct children are searched, and node names are compared in full, including the
		// prefix. item(length) returns null under DOM, and the null check skips it. The loop ends
		// through the return.
		for (int i = 0; found == false && i <= kids.getLength(); ++i) {
			n = kids.item(i);
			if (n != null) {
				if (n.getNodeName().equals(name))
					return (Element) n;
			}
		}
		return null;
	}// end getChildElementByTagName()

	/**
	 * @param xmldss
	 * @param parent
	 * @param name
	 * @return the appended element
	 */
	private static Element appendChildElement(Document xmldss, Node parent,
			String name) {
		// The parent may be the Document itself when the DSS root is created. A Document accepts
		// only one element child, so the root is appended once per new DSS.
		Element e = (Element) parent.appendChild(xmldss.createElement(name));
		logger.fine("[XMLDSSDOMFromXSD] "
				+ "           Created and appended element "
				+ e.getNodeName() + " under " + parent.getNodeName());
		return e;
	}// end appendChildElement()

	/**
	 * @param xmldss
	 * @param xmldssElement
	 */
	private static void appendChildText(Document xmldss, Node xmldssElement) {
		// The text content "text" is a placeholder marking where character data occurs.
		xmldssElement.appendChild(xmldss.createTextNode("text"));
		logger.fine("[XMLDSSDOMFromXSD] "
				+ "           Created and appended text node for "
				+ xmldssElement.getNodeName());
	}// end appendChildText()

	/**
	 * Convenience method to print out the contents of <tt>m</tt> keys.
	 * 
	 * @param s
	 *            the <tt>String</tt> to prepend
	 * @param m
	 *            the <tt>HashMap</tt> whose keys to list
	 */
	private static void showHashMap(String s, HashMap m) {
		String temp = "[XMLDSSDOMFromXSD] " + s + ": ";
		Iterator it = m.keySet().iterator();
		// Every key, including the last, is followed by ", ".
		while (it.hasNext())
			temp += it.next() + ", ";
		logger.fine(temp);
	}// end showHashMap()
}// end class XMLDSSFromXMLSchema
