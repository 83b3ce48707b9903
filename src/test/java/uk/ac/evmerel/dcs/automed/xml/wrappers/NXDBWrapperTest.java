/*
 * Registers an embedded eXist XML:DB database, creates a collection nxdbtest in it holding two
 * one-book library documents, and wraps that collection with an AutoMedWrapper built from an
 * NXDBWrapperFactory. The test checks the wrapped schema against the XMLDSS list that
 * XMLWrapperTest expects from one file holding both books. It then queries the isbn attribute
 * extent straight through the wrapper, and runs an IQL comprehension through the QueryProcessor
 * against the wrapped schema.
 */
package uk.ac.evmerel.dcs.automed.xml.wrappers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.exist.xmldb.DatabaseImpl;
import org.junit.Test;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.modules.CollectionManagementService;
import org.xmldb.api.modules.XMLResource;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

/**
 * Stores two XML documents in a collection of the embedded eXist database, wraps the collection
 * into an XMLDSS schema and queries it.
 */
public class NXDBWrapperTest {

	@Test
	public void wrapsACollectionAndQueriesIt() throws Exception {
		Database db = new DatabaseImpl();
		// Lets the embedded instance create its database; registering it makes the xmldb:exist
		// URIs below resolve to this instance.
		db.setProperty("create-database", "true");
		DatabaseManager.registerDatabase(db);
		Collection root = DatabaseManager.getCollection("xmldb:exist:///db", "admin", "");
		Collection col = ((CollectionManagementService) root.getService("CollectionManagementService", "1.0")).createCollection("nxdbtest");
		String[] docs = { "<library><book isbn='1'><title>Emma</title></book></library>",
				"<library><book isbn='2'><title>Ulysses</title><year>1922</year></book></library>" };
		for (int i = 0; i < docs.length; i++) {
			// Resource names come from the loop index: 'a' + 0 gives a.xml and 'a' + 1 gives
			// b.xml.
			XMLResource r = (XMLResource) col.createResource((char) ('a' + i) + ".xml", XMLResource.RESOURCE_TYPE);
			r.setContent(docs[i]);
			col.storeResource(r);
		}
		// Removes a schema of the same name so the wrapper below can create nxdbtest again.
		if (Schema.exists("nxdbtest"))
			Schema.retract("nxdbtest");
		AutoMedWrapper w = AutoMedWrapper.selectNewAutoMedWrapper(null, null, null, "org.exist.xmldb.DatabaseImpl",
				"xmldb:exist:///db/nxdbtest", "nxdbtest", new NXDBWrapperFactory() {});
		Schema s = w.getSchema();
		assertEquals(XMLWrapperTest.XMLDSS, Arrays.asList(s.getSchemaObjects()).toString());
		String sid = String.valueOf(s.getSID());
		// Each key is the schema id, the element name and the book's ordinal across the whole
		// collection, so the books of the two separate documents get 1 and 2.
		assertEquals("[{'" + sid + "&book$1&1','1'},{'" + sid + "&book$1&2','2'}]",
				w.executeSourceIQL(new ASG("<<book$1,isbn>>"), new QueryProcessorConfiguration(), 0).toString());
		// Joins the isbn, book-title edge and title text extents on their shared variables; the
		// filter i > 1 leaves only the second book.
		ASG q = new ASG("[{i,t} | {b,i} <- <<book$1,isbn>>; {b,x} <- <<1,book$1,title$1>>; {x,t} <- <<1,title$1,text>>; i > 1]");
		// process leaves its result in q itself, which is why the assertion below reads q.
		new QueryProcessor().process(q, s, new Schema[] { s }, "++", new QueryProcessorConfiguration());
		assertEquals("[{'2','Ulysses'}]", q.toString());
	}
}
