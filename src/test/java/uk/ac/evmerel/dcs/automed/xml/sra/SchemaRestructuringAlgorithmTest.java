package uk.ac.evmerel.dcs.automed.xml.sra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.evmerel.dcs.automed.xml.wrappers.SAXWrapperFactory;
import uk.ac.evmerel.dcs.automed.xml.wrappers.XMLWrapper;
import uk.ac.evmerel.dcs.automed.xml.wrappers.XMLWrapperTest;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Restructures XMLDSS schemas of differently nested XML files into each other and queries each
 * schema over the other's data through the pathway.
 */
public class SchemaRestructuringAlgorithmTest {

	/**
	 * The nanoTime suffix keeps names unique per run. XMLWrapperTest.wrap also retracts any schema
	 * already stored under that name.
	 */
	private static XMLWrapper wrap(String xml, String name) throws Exception {
		return (XMLWrapper) XMLWrapperTest.wrap(xml, name + System.nanoTime(), new SAXWrapperFactory());
	}

	/**
	 * Restructures s towards t. The cards document has empty source and target elements.
	 */
	private static void restructure(XMLWrapper s, XMLWrapper t) throws Exception {
		new SchemaRestructuringAlgorithm().restructure(true, s.getSchema(), s.getSchemaUIDDoc(), t.getSchema(),
				t.getSchemaUIDDoc(), XMLUtilities.parseString("<cards><source/><target/></cards>", false), null);
	}

	/**
	 * Poses iql on the schema "on" and evaluates it over the data of "over". Returns the result as
	 * text.
	 */
	private static String query(String iql, Schema on, Schema over) throws Exception {
		ASG q = new ASG(iql);
		new QueryProcessor().process(q, on, new Schema[] { over }, "++", new QueryProcessorConfiguration());
		return q.toString();
	}

	/**
	 * Books on shelves against books in the library: the library's books are the books of its
	 * shelves, and Phase 1 gives the flat schema one synthetic shelf per book.
	 */
	@Test
	public void shelvedBooksRestructuredIntoLibraryBooks() throws Exception {
		XMLWrapper s = wrap("<library><shelf><book><title>Emma</title></book><book><title>Ulysses</title></book>"
				+ "</shelf></library>", "sra_shelved");
		XMLWrapper t = wrap("<library><book><title>Dune</title></book></library>", "sra_flat");
		restructure(s, t);
		Schema shelved = s.getSchema(), flat = t.getSchema();
		String sid = String.valueOf(shelved.getSID());
		// Instance ids take the form sid&element&n. Both shelved books report library 1 of the
		// shelved file as their parent.
		assertEquals("[{'" + sid + "&library$1&1','" + sid + "&book$1&1'},{'" + sid + "&library$1&1','" + sid
				+ "&book$1&2'}]", query("<<1,library$1,book$1>>", flat, shelved));
		assertEquals("['Emma','Ulysses']", query("[t|{l,b}<-<<1,library$1,book$1>>;{b2,x}<-<<1,book$1,title$1>>;b=b2;"
				+ "{x2,t}<-<<1,title$1,text>>;x=x2]", flat, shelved));
		String fid = String.valueOf(flat.getSID());
		// Each synthetic shelf gets an id built from its library's id plus "/book$1&1". The result
		// is one shelf per book of the flat file.
		assertEquals("[{'" + fid + "&shelf$1&library$1&1/book$1&1','" + fid + "&book$1&1'}]",
				query("<<1,shelf$1,book$1>>", shelved, flat));
	}

	/**
	 * Authors holding books against books holding authors: the inverted edge pairs each book
	 * with its author, and an author without books with a generated book.
	 */
	@Test
	public void invertedEdgeGeneratesParentsForChildlessInstances() throws Exception {
		XMLWrapper s = wrap("<library><author><name>Austen</name><book><title>Emma</title></book></author>"
				+ "<author><name>Nobody</name></author></library>", "sra_authors");
		XMLWrapper t = wrap("<library><book><title>Dune</title><author><name>Herbert</name></author></book>"
				+ "</library>", "sra_books");
		restructure(s, t);
		String sid = String.valueOf(s.getSchema().getSID());
		// Author 2 (Nobody) has no book. The book generated for it takes its id from the author:
		// book$1&author$1&2.
		assertEquals("[{'" + sid + "&book$1&1','" + sid + "&author$1&1'},{'" + sid + "&book$1&author$1&2','" + sid
				+ "&author$1&2'}]", query("<<2,book$1,author$1>>", t.getSchema(), s.getSchema()));
	}
}
