package uk.ac.evmerel.dcs.automed.xml.sra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.evmerel.dcs.automed.xml.wrappers.SAXWrapperFactory;
import uk.ac.evmerel.dcs.automed.xml.wrappers.XMLWrapper;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

/**
 * Restructures an XMLDSS schema whose books sit on shelves into one whose books hang from the
 * library, and queries each schema over the other's data through the pathway.
 */
public class SchemaRestructuringAlgorithmTest {

	private static Schema shelved, flat;

	private static XMLWrapper wrap(String xml, String name) throws Exception {
		File f = File.createTempFile(name, ".xml");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(xml);
		w.close();
		return (XMLWrapper) AutoMedWrapper.selectNewAutoMedWrapper(null, null, null, "org.saxproject.driver",
				f.toURI().toString(), name + System.nanoTime(), new SAXWrapperFactory());
	}

	@BeforeClass
	public static void restructure() throws Exception {
		XMLWrapper s = wrap("<library><shelf><book><title>Emma</title></book><book><title>Ulysses</title></book>"
				+ "</shelf></library>", "sra_shelved");
		XMLWrapper t = wrap("<library><book><title>Dune</title></book></library>", "sra_flat");
		shelved = s.getSchema();
		flat = t.getSchema();
		new SchemaRestructuringAlgorithm().restructure(true, shelved, s.getSchemaUIDDoc(), flat, t.getSchemaUIDDoc(),
				XMLUtilities.parseString("<cards><source/><target/></cards>", false), null);
	}

	private static String query(String iql, Schema on, Schema over) throws Exception {
		ASG q = new ASG(iql);
		new QueryProcessor().process(q, on, new Schema[] { over }, "++", new QueryProcessorConfiguration());
		return q.toString();
	}

	@Test
	public void targetEdgeReturnsTheSourcePathOverShelves() throws Exception {
		String sid = String.valueOf(shelved.getSID());
		assertEquals("[{'" + sid + "&library$1&1','" + sid + "&book$1&1'},{'" + sid + "&library$1&1','" + sid
				+ "&book$1&2'}]", query("<<1,library$1,book$1>>", flat, shelved));
		assertEquals("['Emma','Ulysses']", query("[t|{l,b}<-<<1,library$1,book$1>>;{b2,x}<-<<1,book$1,title$1>>;b=b2;"
				+ "{x2,t}<-<<1,title$1,text>>;x=x2]", flat, shelved));
	}

	/** Phase 1 gave the flat schema synthetic shelves, one per book of the library. */
	@Test
	public void syntheticShelvesHoldTheTargetBooks() throws Exception {
		String r = query("<<1,shelf$1,book$1>>", shelved, flat);
		assertTrue(r, r.matches("\\[\\{'[^']+','" + flat.getSID() + "&book\\$1&1'\\}\\]"));
		assertEquals("1", query("count <<shelf$1>>", shelved, flat));
	}
}
