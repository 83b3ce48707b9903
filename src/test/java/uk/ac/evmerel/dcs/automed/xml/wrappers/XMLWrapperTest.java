/*
 * Writes an XML document and a matching DTD into a fresh temporary directory, wraps the document's
 * file URL with a given XMLWrapperFactory, and checks the resulting XMLDSS schema and its extents.
 * The SAX, DOM and DTD variants all go through wrap, which first retracts any schema already
 * holding the requested name. BOOKS and XMLDSS are also used by NXDBWrapperTest, which expects the
 * same schema objects from a database collection.
 */
package uk.ac.evmerel.dcs.automed.xml.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Element;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

/**
 * Wraps a small XML document into an XMLDSS schema (by DOM, by SAX, from its DTD) and queries it.
 */
public class XMLWrapperTest {

	/**
	 * The first book has only a title and the second a title and a year, so year becomes an
	 * optional child in the schema.
	 */
	static final String BOOKS = "<library><book isbn='1'><title>Emma</title></book>"
			+ "<book isbn='2'><title>Ulysses</title><year>1922</year></book></library>";

	/**
	 * Element names carry a $1 suffix and each edge starts with the child's position under its
	 * parent; for example year, the second child of book, is <<2,book$1,year$1>>.
	 */
	static final String XMLDSS = "[<<library$1>>, <<book$1>>, <<book$1,isbn>>, <<title$1>>, <<text>>, "
			+ "<<1,title$1,text>>, <<1,book$1,title$1>>, <<year$1>>, <<1,year$1,text>>, <<2,book$1,year$1>>, "
			+ "<<1,library$1,book$1>>]";

	/**
	 * Writes text to dir/name and marks the file for deletion at JVM exit; closing the writer
	 * flushes the content before the wrapper reads it.
	 */
	static File file(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	public static AutoMedWrapper wrap(String xml, String name, XMLWrapperFactory f) throws Exception {
		// createTempFile reserves a unique name; deleting that file and making a directory under
		// the same name gives each call a directory of its own.
		File dir = File.createTempFile("xmlwrap", "");
		dir.delete();
		dir.mkdir();
		dir.deleteOnExit();
		// library.dtd sits beside books.xml, so a DOCTYPE with SYSTEM 'library.dtd' resolves
		// relative to the document's URL.
		file(dir, "library.dtd", "<!ELEMENT library (book*)><!ELEMENT book (title, year?)>"
				+ "<!ATTLIST book isbn CDATA #REQUIRED><!ELEMENT title (#PCDATA)><!ELEMENT year (#PCDATA)>");
		// The wrapper is given the file's URI string, not a file system path.
		String url = file(dir, "books.xml", xml).toURI().toString();
		if (Schema.exists(name))
			Schema.retract(name);
		return AutoMedWrapper.selectNewAutoMedWrapper(null, null, null, "org.saxproject.driver", url, name, f);
	}

	@Test
	public void wrapsXMLBySAXAndQueriesIt() throws Exception {
		AutoMedWrapper w = wrap(BOOKS, "xmltest_sax", new SAXWrapperFactory());
		assertEquals(XMLDSS, Arrays.asList(w.getSchema().getSchemaObjects()).toString());
		QueryProcessorConfiguration qpc = new QueryProcessorConfiguration();
		String sid = String.valueOf(w.getSchema().getSID());
		assertEquals("[{'" + sid + "&book$1&1','1'},{'" + sid + "&book$1&2','2'}]",
				w.executeSourceIQL(new ASG("<<book$1,isbn>>"), qpc, 0).toString());
		assertEquals("[{'" + sid + "&title$1&1','Emma'},{'" + sid + "&title$1&2','Ulysses'}]",
				w.executeSourceIQL(new ASG("<<1,title$1,text>>"), qpc, 0).toString());
	}

	@Test
	public void textInSeveralSAXChunksKeepsTheUIDOfItsElement() throws Exception {
		// The &amp; entity splits the first title's text into separate pieces under SAX; the title
		// ordinals must still be 1 and 2 with no third, so the pieces must not count as further
		// titles.
		AutoMedWrapper w = wrap(BOOKS.replace("Emma", "Emma &amp; Co"), "xmltest_chunks", new SAXWrapperFactory());
		String sid = String.valueOf(w.getSchema().getSID());
		String titles = w.executeSourceIQL(new ASG("<<1,title$1,text>>"), new QueryProcessorConfiguration(), 0).toString();
		assertTrue(titles, titles.contains("{'" + sid + "&title$1&2','Ulysses'}"));
		assertFalse(titles, titles.contains("&title$1&3"));
	}

	@Test
	public void wrapsXMLByDOM() throws Exception {
		// An anonymous subclass that overrides nothing, so XMLWrapperFactory's defaults decide how
		// the schema is extracted.
		AutoMedWrapper w = wrap(BOOKS, "xmltest_dom", new XMLWrapperFactory() {});
		assertEquals(XMLDSS, Arrays.asList(w.getSchema().getSchemaObjects()).toString());
	}

	@Test
	public void wrapsXMLFromItsDTD() throws Exception {
		XMLWrapperFactory f = new XMLWrapperFactory() {};
		// Extraction method 3 is set before wrapping, and the document gets a DOCTYPE naming the
		// library.dtd that wrap writes beside it.
		f.xmldssExtractionMethod = 3;
		AutoMedWrapper w = wrap("<!DOCTYPE library SYSTEM 'library.dtd'>" + BOOKS, "xmltest_dtd", f);
		// Reads the schema back as a DOM document; book must be the first child of the library
		// root element.
		Element book = (Element) XMLDSSFromAMSchema.getXMLDSSFromAMSchema(w.getSchema()).getDocumentElement()
				.getFirstChild();
		assertEquals("book", book.getNodeName());
		assertTrue(book.hasAttribute("isbn"));
	}
}
