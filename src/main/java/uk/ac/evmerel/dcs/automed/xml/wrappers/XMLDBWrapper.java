package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XQueryService;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.wrappers.TranslationException;
import uk.ac.evmerel.dcs.automed.xml.XMLException;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * The NXDB wrapper over a database with an XML:DB API driver: the driver is the class of the
 * database's org.xmldb.api.base.Database, the url the XML:DB URI of the collection. The XQuery
 * IQL2XQuery makes runs through the collection's XQueryService; each resource of its result is a
 * &lt;t&gt; tuple or a &lt;v&gt; value (see IQL2XQuery).
 */
public class XMLDBWrapper extends NXDBWrapper {

	static {
		// The eXist-db database embedded in this JVM; another database's driver class is
		// registered the same way.
		AutoMedWrapper.registerWrapper(XMLDBWrapper.class, Protocol.assertProtocol("xmldb"), "org.exist.xmldb.DatabaseImpl", "xmldb:");
	}

	XMLDBWrapper() {
	}

	XMLDBWrapper(AccessMethod am, String password) throws DataSourceException {
		initialiseWrapper(am, password);
	}

	/** Registers the driver's database (once; create-database starts an embedded eXist) and opens the collection. */
	protected void connect() throws DataSourceException {
		try {
			// The driver's database is registered only if none of that class is registered yet, so
			// connecting again does not register it twice.
			Database[] dbs = DatabaseManager.getDatabases();
			boolean known = false;
			for (int i = 0; i < dbs.length; i++)
				known |= dbs[i].getClass().getName().equals(driver);
			if (!known) {
				// driver must name a Database class with a no-argument constructor. Any failure
				// here is reported as DataSourceException.
				Database db = (Database) Class.forName(driver).getDeclaredConstructor().newInstance();
				db.setProperty("create-database", "true");
				DatabaseManager.registerDatabase(db);
			}
			// A missing collection gives null rather than an exception, hence the check below.
			col = DatabaseManager.getCollection(url, username, password);
		} catch (Exception e) {
			throw new DataSourceException("Cannot open collection " + url, e);
		}
		if (col == null)
			throw new DataSourceException("No collection " + url);
	}

	public String getProtocolName() {
		return "xmldb";
	}

	protected AutoMedWrapperFactory getDefaultWrapperFactory() {
		if (awf == null)
			awf = new NXDBWrapperFactory() {};
		return awf;
	}

	/**
	 * Every result item carries its own shape (<t> or <v>), so the kind of query and attEdge do
	 * not change how the results are read.
	 */
	ASG executeElementQuery(String query) throws TranslationException {
		return execute(query);
	}

	ASG executeTextQuery(String query) throws TranslationException {
		return execute(query);
	}

	ASG executeEdgeQuery(String query, boolean attEdge) throws TranslationException {
		return execute(query);
	}

	ASG executeCollectionQuery(String query) throws TranslationException {
		return execute(query);
	}

	private ASG execute(String query) throws TranslationException {
		try {
			// The service is looked up on each query.
			XQueryService qs = (XQueryService) col.getService(XQueryService.SERVICE_NAME, "1.0");
			List items = new ArrayList();
			for (ResourceIterator i = qs.query(query).getIterator(); i.hasMoreResources();) {
				// The top-level query returns only elements, values being wrapped in <v>, so each
				// resource is an element or a document holding one.
				Node n = ((XMLResource) i.nextResource()).getContentAsDOM();
				items.add(cell(n instanceof Document ? ((Document) n).getDocumentElement() : (Element) n));
			}
			return ASG.toASGList(items);
		} catch (XMLDBException e) {
			throw new TranslationException("Cannot run XQuery " + query, e);
		}
	}

	/** The IQL value of a result element: a tuple of its items, or a string. */
	private static Cell cell(Element e) {
		// <t> becomes a tuple of its items. An <i> or <v> holding an element takes that element's
		// value. Otherwise the text becomes a string:
		// <t><i>a</i><i><t><i>b</i><i>c</i></t></i></t> is {'a', {'b', 'c'}}.
		List children = XMLUtilities.getElementChildren(e);
		if (e.getTagName().equals("t")) {
			List items = new ArrayList();
			for (int i = 0; i < children.size(); i++)
				items.add(cell((Element) children.get(i)));
			return ASG.toASGTuple(items).root();
		}
		if (!children.isEmpty())
			return cell((Element) children.get(0));
		// The text is put in single quotes, so an empty element gives ''.
		return new Cell(13, "'" + e.getTextContent() + "'");
	}

	void insertDocument(Collection collection, Document aDoc, String docName) throws XMLException {
		try {
			XMLResource r = (XMLResource) collection.createResource(docName, XMLResource.RESOURCE_TYPE);
			r.setContentAsDOM(aDoc);
			collection.storeResource(r);
		} catch (XMLDBException e) {
			throw new XMLException("Cannot store " + docName, e);
		}
	}

	void removeDocument(Collection collection, Document aDoc, String docName) throws XMLException {
		try {
			Resource r = collection.getResource(docName);
			// Removing a document that is not there is no error.
			if (r != null)
				collection.removeResource(r);
		} catch (XMLDBException e) {
			throw new XMLException("Cannot remove " + docName, e);
		}
	}
}
