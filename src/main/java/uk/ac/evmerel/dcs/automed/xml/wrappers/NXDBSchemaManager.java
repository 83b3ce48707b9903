package uk.ac.evmerel.dcs.automed.xml.wrappers;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

import uk.ac.evmerel.dcs.automed.xml.XMLException;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;

/**
 * The XMLDSS of a collection of a native XML database, reached through the XML:DB API (its
 * database must be registered with the DatabaseManager).
 */
public class NXDBSchemaManager {

	private NXDBSchemaManager() {
		// Do not construct
	}

	/**
	 * The XMLDSS of the documents of the collection at the uri: the documents, which must share
	 * their root element, are joined under one root and their structure summarised as XMLDSSDOM
	 * does for one document.
	 */
	public static Document getXMLDSS(String uri) throws XMLException {
		try {
			// A missing collection comes back as null, not as an exception.
			Collection col = DatabaseManager.getCollection(uri);
			if (col == null)
				throw new XMLException("No collection " + uri);
			Document all = null;
			String[] names = col.listResources();
			for (int i = 0; i < names.length; i++) {
				Resource r = col.getResource(names[i]);
				// Resources that are not XML, such as binary ones, are skipped.
				if (!(r instanceof XMLResource))
					continue;
				Node n = ((XMLResource) r).getContentAsDOM();
				// The content may be the document itself or a node in one, so its owner document
				// is used.
				Document doc = n instanceof Document ? (Document) n : n.getOwnerDocument();
				if (all == null) {
					// The first document is copied, so the merge never alters the DOM the resource
					// returned.
					all = XMLUtilities.duplicateDOM(doc);
					continue;
				}
				Element root = all.getDocumentElement();
				Element other = doc.getDocumentElement();
				if (!root.getTagName().equals(other.getTagName()))
					throw new XMLException("Document " + names[i] + " of " + uri + " has root " + other.getTagName()
							+ ", the others " + root.getTagName());
				// A later document's root attributes replace those of the same name on the merged
				// root. Its children follow the earlier ones in listing order.
				NamedNodeMap atts = other.getAttributes();
				for (int j = 0; j < atts.getLength(); j++)
					root.setAttributeNode((Attr) all.importNode(atts.item(j), false));
				for (Node c = other.getFirstChild(); c != null; c = c.getNextSibling())
					root.appendChild(all.importNode(c, true));
			}
			if (all == null)
				throw new XMLException("Collection " + uri + " has no XML document");
			return XMLDSSDOM.extractXMLDSSDOM(new NXDBWrapperFactory() {}, all);
		} catch (XMLDBException e) {
			throw new XMLException("Cannot read collection " + uri, e);
		}
	}
}
