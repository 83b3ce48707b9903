package uk.ac.evmerel.dcs.automed.pathgen;

import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Reads a PathGenML document whose root names the schema to start from and the name to give the
 * result. Each child element of the root is applied in document order as one transformation.
 */
public class PathwayGenerator {

	protected Schema s;
	private DocumentBuilder builder;
	protected Document xmlFile;
	protected Logger logger;
	
	protected static final String TRANSFORMATION_BAV 		= "bav";
	/**
	 * Match transformations are child elements named "item", the tag that addMatchItem writes.
	 */
	protected static final String TRANSFORMATION_MATCH 		= "item";
	protected static final String TRANSFORMATION_CLEANSING 	= "cleansing";
	
	protected PathwayGeneratorBAV ptBAV;
	protected PathwayGeneratorMatch ptMatch;
	protected PathwayGeneratorCleansing ptCleansing;

	

	public PathwayGenerator() {
		try {
			DocumentBuilderFactory factory;
			factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in the parsed documents
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			DefaultHandler handler = new DefaultHandler();
			// A bare DefaultHandler ignores warnings and recoverable errors and rethrows only
			// fatal errors, so only malformed XML stops parse().
			builder.setErrorHandler(handler);

			logger = QProcLogger.getLogger();
			
			ptBAV = new PathwayGeneratorBAV();
			ptMatch = new PathwayGeneratorMatch();
			ptCleansing = new PathwayGeneratorCleansing();
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	public void listPathway() {
		return;
	}

	/**
	 * Any failure (a missing schema, an unsupported transformation, a malformed document) is
	 * thrown to the caller.
	 */
	public Schema perform(String url) throws Exception {

		// parse the XML file
		xmlFile = builder.parse(url);

		// The root attribute schemaName picks the existing schema that the transformations
		// start from.
		s = Schema.getSchema(xmlFile.getDocumentElement().getAttribute("schemaName"));
		logger.finest("Will operate on schema: " + s.getName());
		s = processTransformations(s, true);
		// The rename to conformedSchemaName runs only after every transformation has
		// succeeded, so it applies to the final schema.
		s.setName(xmlFile.getDocumentElement().getAttribute("conformedSchemaName"));
		return s;
	}
	
	/**
	 * Same steps as perform(String), on an already parsed document, throwing its failures the
	 * same way.
	 */
	public Schema perform(Document d) throws Exception {
		xmlFile = d;

		s = Schema.getSchema(xmlFile.getDocumentElement().getAttribute("schemaName"));
		logger.finest("Will operate on schema: " + s.getName());
		s = processTransformations(s, true);
		s.setName(xmlFile.getDocumentElement().getAttribute("conformedSchemaName"));
		return s;
	}


	/**
	 * The parameter s shadows the field. Each transformation receives the schema returned by the
	 * previous one, and the field is updated only by the caller.
	 */
	private Schema processTransformations(Schema s, boolean justChecking) throws Exception {

		Element root = xmlFile.getDocumentElement();
		List transformations = XMLUtilities.getElementChildren(root);
		for(int i = 0; i < transformations.size(); i++){
			// Every child is cast to Element, so the list must hold only elements.
			Node transformation = (Element)transformations.get(i);
			s = applyTransformation(s, (Element)transformation, justChecking);
		}
		return s;
	}

	/**
	 * Dispatches on the element's tag name. Any other tag throws, and perform passes the
	 * exception on.
	 */
	protected Schema applyTransformation(Schema s, Element transformation, boolean justChecking) throws Exception {
		String type = transformation.getNodeName();
		if (type.equals(TRANSFORMATION_BAV))
			return ptBAV.applyTransformation(s, transformation, justChecking);
		else if (type.equals(TRANSFORMATION_MATCH))
			return ptMatch.applyTransformation(s, transformation, justChecking);
		else if (type.equals(TRANSFORMATION_CLEANSING))
			return ptCleansing.applyTransformation(s, transformation, justChecking);
		else throw new Exception("Unsupported transformation type: " + type);
	}


	/**
	 * The names are pasted into the markup as given, so they must not contain a double quote, '<'
	 * or '&'.
	 */
	public static Document createMatchesDoc(String schemaName,
			String conformedSchemaName) {

		String docString = 
			"<PathGenML version=\"1.0\" " + "schemaName=\"" + schemaName + "\" "
			+ "conformedSchemaName=\"" + conformedSchemaName + "\">" 
			+ "</PathGenML>";
		return XMLUtilities.parseString(docString, false);
	}

	/**
	 * Appends one item element under the root of d and returns d itself. Queries pair with
	 * constructs by index, so each query list needs at least as many entries as its construct
	 * list. Sources are written before targets.
	 */
	public static Document addMatchItem(Document d, String model, List sourceConstructs, List sourceQueries, List targetConstructs, List targetQueries) {
		
		Element itemElement = d.createElement("item");
		itemElement.setAttribute("model", model);
		// add source constructs
		for (int i=0; i<sourceConstructs.size(); i++) {
			itemElement.appendChild(createConstructElement(d, "sourceConstruct", sourceConstructs.get(i).toString(), sourceQueries.get(i).toString()));
		}
		// add target constructs
		for (int i=0; i<targetConstructs.size(); i++) {
			itemElement.appendChild(createConstructElement(d, "targetConstruct", targetConstructs.get(i).toString(), targetQueries.get(i).toString()));
		}
		d.getDocumentElement().appendChild(itemElement);

		return d;
	}

	/**
	 * Create an XML element with values for its name and query sub-element 
	 * @param d				the Document where this element will be added
	 * @param constructString   the type of element to be created, i.e. sourceConstruct/targeConstruct
	 * @param constructName	    the text for the name attribute of the constructString element 
	 * @param query             the text for the query sub-element of the constructString element
	 * @return				    the new XML element
	 */
	private static Element createConstructElement(Document d, String constructString, String constructName, String query) {
		// The query goes into a CDATA section, so its text is stored as is without escaping.
		Element queryElement;
 		queryElement = d.createElement("query");
 		queryElement.appendChild(d.createCDATASection(query));
		Element constructElement = d.createElement(constructString);
		constructElement.setAttribute("name", constructName);
		constructElement.appendChild(queryElement);
		return constructElement;
	}


}
