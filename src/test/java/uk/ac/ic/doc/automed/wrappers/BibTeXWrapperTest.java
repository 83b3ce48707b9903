/*
 * Writes BIB to a temporary .bib file through XMLSchemaWrapperTest.wrapText, builds the schema and
 * reads extents with IQL. Each entry type becomes a schema object and each field becomes a
 * <<type,field>> object; the @comment entry adds nothing.
 */
package uk.ac.ic.doc.automed.wrappers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Wraps a small BibTeX file as P2PWorkflowBibTex does and queries it.
 */
public class BibTeXWrapperTest {

	/**
	 * The entries mix brace and quote delimiters, a nested brace, a bare number and a quoted value
	 * holding a comma; lee05 has no author but is still an article.
	 */
	static final String BIB = "@comment{two entries}\n"
			+ "@article{smith01, author = {J. Smith}, title = {Data {Integration}}, year = 2001}\n"
			+ "@book{jones99,\n  author = \"A. Jones\",\n  title = \"Schemas, and more\",\n  year = {1999}\n}\n"
			+ "@article{lee05, title = {Peers}, year = 2005}\n";

	@Test
	public void wrapsBibTeXFile() throws Exception {
		AutoMedWrapper wrapper = XMLSchemaWrapperTest.wrapText(BIB, ".bib", "uk.ac.ic.doc.automed.wrappers.BibTeXWrapper",
				"bibtest", new BibTeXWrapperFactory());
		Schema s = wrapper.newAutoMedSchema("bibtest");
		assertEquals("[<<article>>, <<article,author>>, <<article,title>>, <<article,year>>, <<book>>, "
				+ "<<book,author>>, <<book,title>>, <<book,year>>]", Arrays.asList(s.getSchemaObjects()).toString());
		QueryProcessorConfiguration qpc = new QueryProcessorConfiguration();
		// An entity extent lists keys in file order, and a field extent pairs each key with its
		// value with delimiters removed, as in {'smith01','2001'}.
		assertEquals("['smith01','lee05']", wrapper.executeSourceIQL(new ASG("<<article>>"), qpc, 0).toString());
		assertEquals("[{'smith01','2001'},{'lee05','2005'}]",
				wrapper.executeSourceIQL(new ASG("<<article,year>>"), qpc, 0).toString());
		assertEquals("[{'jones99','Schemas, and more'}]",
				wrapper.executeSourceIQL(new ASG("<<book,title>>"), qpc, 0).toString());
	}
}
