package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.ac.evmerel.dcs.automed.modelmanagement.XMLDSSModelDef;
import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * Factory of XML wrappers: derives the XMLDSS of the source (method 1 from its DOM, 2 by SAX,
 * 3 from the DTD its document type declaration names),
 * gives its elements their SLIs and stores it as a schema of the xmldss model: an xmlElement per
 * element (and one named text for the text nodes), an xmlAttribute per attribute and an
 * xmlElementRel per parent-child link, numbered by the child's position.
 */
public abstract class XMLWrapperFactory extends AutoMedWrapperFactory {

	/** How the XMLDSS is derived: 1 from the DOM of the document, 2 by SAX, 3 from its DTD. */
	protected int xmldssExtractionMethod = 1;

	/**
	 * getModel sets these. insertXMLDSS calls it first, so they are set before insertElement uses
	 * them.
	 */
	private Construct element, attribute, elementRel;

	public XMLWrapperFactory() {
		modelDef = new XMLDSSModelDef();
	}

	protected AutoMedWrapper newAutoMedWrapper() {
		return new SAXWrapper();
	}

	public Model getModel() {
		Model m = getAutoMedModel();
		try {
			element = m.getConstruct("xmlElement");
			attribute = m.getConstruct("xmlAttribute");
			elementRel = m.getConstruct("xmlElementRel");
		} catch (Exception e) {
			throw new InconsistentException("Constructs missing from the xmldss model", e);
		}
		return m;
	}

	protected void populateSchema(AutoMedWrapper wrapper) throws DataSourceException {
		XMLWrapper xw = (XMLWrapper) wrapper;
		Document xmldss;
		try {
			// Any value other than 2 or 3 means method 1.
			if (xmldssExtractionMethod == 2)
				xmldss = XMLDSSSAX.getXMLDSSSAX(xw.getURI(), this, false);
			else if (xmldssExtractionMethod == 3) {
				// The DTD's system id is resolved against the document's URI, so a relative DTD
				// name works. The document's URI must be absolute. A document without a DOCTYPE
				// ends in the DataSourceException below.
				DocumentType dt = XMLUtilities.parseFile(xw.getURI(), false).getDoctype();
				xmldss = XMLDSSFromDTD.getXMLDSSDoc(new URL(new URL(xw.getURI()), dt.getSystemId()).toString(),
						dt.getName());
			} else
				xmldss = XMLDSSDOM.getXMLDSSDOM(xw.getURI(), this, false);
		} catch (Exception e) {
			throw new DataSourceException("Cannot derive the XMLDSS of " + xw.getURI(), e);
		}
		// SLIs are given before the XMLDSS is set on the wrapper and stored, so both see the same
		// identifiers.
		UIDUtility.assignSLIs(xmldss);
		xw.setSchemaUIDDoc(xmldss);
		insertXMLDSS(xw);
	}

	/**
	 * Stores the wrapper's XMLDSS in its schema.
	 */
	public void insertXMLDSS(XMLWrapper xw) throws DataSourceException {
		getModel();
		try {
			Schema s = xw.getSchema();
			// sid is taken from the schema the XMLDSS is stored in.
			xw.sid = String.valueOf(s.getSID());
			insertElement(s, xw.getSchemaUIDDoc().getDocumentElement());
		} catch (DataSourceException e) {
			// A DataSourceException passes through unwrapped. Any other failure is wrapped below.
			throw e;
		} catch (Exception e) {
			throw new DataSourceException("Cannot store the XMLDSS of " + xw.getURI(), e);
		}
	}

	private SchemaObject insertElement(Schema s, Element e) throws Exception {
		SchemaObject so = s.createSchemaObject(element, new Object[] { UIDUtility.getAutoMedID(e) });
		NamedNodeMap atts = e.getAttributes();
		for (int i = 0; i < atts.getLength(); i++) {
			String name = atts.item(i).getNodeName();
			// The identifier attribute added by UIDUtility is not an attribute of the source, so
			// it gets no xmlAttribute.
			if (!name.equals(UIDUtility.ID_ATTRIBUTE))
				s.createSchemaObject(attribute, new Object[] { "_", so, name, "_" });
		}
		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node c = children.item(i);
			SchemaObject child;
			// Text and CDATA children all link to one shared text object. Comments and processing
			// instructions get no link.
			if (c.getNodeType() == Node.ELEMENT_NODE)
				child = insertElement(s, (Element) c);
			else if (XMLUtilities.isPCDataNode(c) || XMLUtilities.isCDataNode(c))
				child = textObject(s);
			else
				continue;
			// The number is the child's position among all siblings, skipped ones included: in
			// <a><!--c--><b/></a>, b is linked as 2.
			s.createSchemaObject(elementRel,
					new Object[] { String.valueOf(XMLUtilities.getNodeOrder(c)), so, child, "_" });
		}
		return so;
	}

	/** The xmlElement standing for text, made on first use. */
	private SchemaObject textObject(Schema s) throws Exception {
		String text = "<<" + XMLDSSModelDef.XMLDSS_TEXT + ">>";
		// The text object is looked up by its scheme, so each schema has only one.
		if (s.contains(text))
			return s.getSchemaObject(text);
		return s.createSchemaObject(element, new Object[] { XMLDSSModelDef.XMLDSS_TEXT });
	}
}
