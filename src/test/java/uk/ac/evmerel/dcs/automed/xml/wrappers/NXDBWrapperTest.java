package uk.ac.evmerel.dcs.automed.xml.wrappers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

/**
 * Wraps a collection of two XML documents in a native XML database (the directory database of
 * stubs/xmldbdir) into an XMLDSS schema and queries it.
 */
public class NXDBWrapperTest {

	@Test
	public void wrapsACollectionAndQueriesIt() throws Exception {
		File dir = File.createTempFile("nxdb", "");
		dir.delete();
		dir.mkdir();
		dir.deleteOnExit();
		XMLWrapperTest.file(dir, "a.xml", "<library>\n  <book isbn='1'><title>Emma</title></book>\n</library>");
		XMLWrapperTest.file(dir, "b.xml", "<library>\n  <book isbn='2'><title>Ulysses</title><year>1922</year></book>\n</library>");
		if (Schema.exists("nxdbtest"))
			Schema.retract("nxdbtest");
		AutoMedWrapper w = AutoMedWrapper.selectNewAutoMedWrapper(null, null, null, "xmldbdir.DirDatabase",
				"xmldb:dir://" + dir.getAbsolutePath(), "nxdbtest", new NXDBWrapperFactory() {});
		Schema s = w.getSchema();
		assertEquals(XMLWrapperTest.XMLDSS, Arrays.asList(s.getSchemaObjects()).toString());
		String sid = String.valueOf(s.getSID());
		assertEquals("[{'" + sid + "&book$1&1','1'},{'" + sid + "&book$1&2','2'}]",
				w.executeSourceIQL(new ASG("<<book$1,isbn>>"), new QueryProcessorConfiguration(), 0).toString());
		ASG q = new ASG("[{i,t} | {b,i} <- <<book$1,isbn>>; {b,x} <- <<1,book$1,title$1>>; {x,t} <- <<1,title$1,text>>; i > 1]");
		new QueryProcessor().process(q, s, new Schema[] { s }, "++", new QueryProcessorConfiguration());
		assertEquals("[{'2','Ulysses'}]", q.toString());
	}
}
