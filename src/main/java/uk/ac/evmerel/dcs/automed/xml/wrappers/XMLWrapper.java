package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.evmerel.dcs.automed.wrappers.TranslationException;
import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * Wrapper of an XML data source described by an XMLDSS schema. A query on one scheme of the
 * XMLDSS model is answered by the primitive for its shape: <code>&lt;&lt;text&gt;&gt;</code>
 * the text nodes, <code>&lt;&lt;e&gt;&gt;</code> the instances of element e,
 * <code>&lt;&lt;e,a&gt;&gt;</code> the attribute a of e, <code>&lt;&lt;n,p,c&gt;&gt;</code>
 * the child elements c (or the text, for c = text) of p; any other query goes to
 * compositeQuery.
 */
public abstract class XMLWrapper extends AutoMedWrapper {

	protected static Logger logger = QProcLogger.getLogger();

	/** The id of the wrapped source (the SID of its schema) in instance identifiers. */
	protected String sid;

	/** The XMLDSS of the source, each element carrying its AutoMedID. */
	protected Document schemaUIDDoc;

	/** The items of the result of the query being answered. */
	protected ArrayList resultList;

	/**
	 * Besides the access method's settings, the XMLDSS is rebuilt from the wrapped schema.
	 */
	protected void initialiseWrapper(AccessMethod am, String password) throws DataSourceException {
		// sid and the XMLDSS come from the schema s, which the super call sets, so they must
		// follow it.
		super.initialiseWrapper(am, password);
		try {
			sid = String.valueOf(s.getSID());
			schemaUIDDoc = XMLDSSFromAMSchema.getXMLDSSFromAMSchema(s);
		} catch (NotFoundException e) {
			throw new DataSourceException("No XMLDSS for schema " + s.getName(), e);
		}
	}

	/**
	 * Checks that the document at the url can be read.
	 */
	protected void connect() throws DataSourceException {
		try {
			// The document is only opened and closed here and read again for each query. url must
			// be a URL (file: for a local file), or this fails with DataSourceException.
			InputStream in = new URL(url).openStream();
			in.close();
		} catch (Exception e) {
			throw new DataSourceException("Cannot read XML source " + url, e);
		}
	}

	public Document getSchemaUIDDoc() {
		return schemaUIDDoc;
	}

	public void setSchemaUIDDoc(Document schemaUIDDoc) {
		this.schemaUIDDoc = schemaUIDDoc;
	}

	public String getURI() {
		return url;
	}

	/**
	 * The path of element names from the root to the element of the XMLDSS with that SLI, as
	 * the SAX handlers build it (e.g. /library/book); null if there is none.
	 */
	protected String xpathForElementQuery(Document xmldss, String sli) {
		Node e = UIDUtility.getElementSLIByUID(xmldss, sli);
		if (e == null)
			return null;
		String path = "";
		// The climb prepends names until it reaches the Document node, so the root comes first:
		// book under library gives /library/book.
		for (; e != null && e.getNodeType() == Node.ELEMENT_NODE; e = e.getParentNode())
			path = "/" + e.getNodeName() + path;
		return path;
	}

	protected ASG executeIQL(ASG q) throws DataSourceException, NotFoundException {
		try {
			if (!q.root().isScheme())
				return compositeQuery(q);
			String[] items = ((SchemeInfo) q.root().data()).getSchemeItems();
			// One item is either the text scheme or an element.
			if (items.length == 1)
				return items[0].equals("text") ? textQuery() : elementQuery(items[0]);
			if (items.length == 2)
				return elementAttributeQuery(items[0], items[1]);
			// Three items are <<n,p,c>>. n is not passed on, and the order given is -1.
			if (items.length == 3) {
				if (items[2].equals("text"))
					return elementPCDataQuery(items[1], -1);
				return elementElementQuery(items[1], items[2], -1);
			}
			// Schemes of more than three items go to compositeQuery too.
			return compositeQuery(q);
		} catch (TranslationException e) {
			throw new DataSourceException("Cannot answer " + q + " from " + url, e);
		}
	}

	protected abstract ASG textQuery() throws TranslationException;

	protected abstract ASG elementQuery(String elemSLI) throws TranslationException;

	protected abstract ASG elementAttributeQuery(String elemSLI, String attribute) throws TranslationException;

	protected abstract ASG elementElementQuery(String parentSLI, String childSLI, int order)
			throws TranslationException;

	protected abstract ASG elementPCDataQuery(String elemSLI, int order) throws TranslationException;

	protected abstract ASG compositeQuery(ASG query) throws TranslationException;
}
