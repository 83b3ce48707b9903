/*
 * Tests the schema conformance algorithm. The first test wraps an XML file with the SAX wrapper,
 * writes a rules file that names the wrapped schema and an ontology, runs applySCA, and queries
 * the conformed schema over the wrapped one through QueryProcessor. The second builds an
 * add-then-delete pathway between two class schemas and checks that reformulateCorrespondences
 * rewrites a rule's path from one to the other. file writes its text to a temporary file that is
 * deleted when the JVM exits.
 */
package uk.ac.evmerel.dcs.automed.xml.sca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.w3c.dom.Document;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.evmerel.dcs.automed.xml.wrappers.SAXWrapperFactory;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

/**
 * Conforms the XMLDSS schema of a wrapped XML file to an ontology with a rules file: an attribute
 * rule, then an element rule; the conformed schema is queried through the pathway.
 */
public class SchemaConformanceAlgorithmTest {

	static File file(String name, String text) throws Exception {
		File f = File.createTempFile("sca", name);
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void rulesConformTheXMLSchemaToTheOntology() throws Exception {
		// The timestamp makes the schema name unique per run; the same name goes to the wrapper
		// and to the rules file's schema attribute, which ties the two together.
		String name = "scatest" + System.nanoTime();
		File xml = file(".xml", "<library><book isbn='1'><title>Emma</title></book>"
				+ "<book isbn='2'><title>Ulysses</title></book></library>");
		AutoMedWrapper w = AutoMedWrapper.selectNewAutoMedWrapper(null, null, null, "org.saxproject.driver",
				xml.toURI().toString(), name, new SAXWrapperFactory());
		// Each rule escapes its scheme in the construct attribute and puts the extent query and
		// the ontology path in CDATA, because they contain << and brackets.
		File rules = file(".xml", "<conformance schema='" + name + "' ontology='books'>"
				+ "<group><rule construct='&lt;&lt;book$1,isbn&gt;&gt;'><extent><![CDATA[<<book$1,isbn>>]]></extent>"
				+ "<path><![CDATA[[{b,i}|{b,i}<-<<isbn,Book,Literal>>]]]></path></rule></group>"
				+ "<group><rule construct='&lt;&lt;book$1&gt;&gt;'><extent><![CDATA[<<book$1>>]]></extent>"
				+ "<path><![CDATA[[b|b<-<<Book>>]]]></path></rule></group></conformance>");

		Schema c = SchemaConformanceAlgorithm.applySCA(rules.getPath());

		// The conformed schema is named after the source and the ontology, gains ontology-based
		// constructs and no longer holds <<book$1>>.
		assertEquals(name + "_conformedto_books", c.getName());
		assertTrue(c.contains("<<1,library$1,Book>>"));
		assertFalse(c.contains("<<book$1>>"));
		// The query joins the title edges with the isbn construct on b = b2 and is answered from
		// the wrapped XML, so each title comes paired with its book's isbn in document order.
		ASG q = new ASG("[{t,i}|{b,x}<-<<1,Book,title$1>>;{x,t}<-<<1,title$1,text>>;{b2,i}<-<<Book,.isbn>>;b=b2]");
		new QueryProcessor().process(q, c, new Schema[] { w.getSchema() }, "++", new QueryProcessorConfiguration());
		assertEquals("[{'Emma','1'},{'Ulysses','2'}]", q.toString());
	}

	/** The rules' paths over one ontology are rewritten, through its pathway, over another. */
	@Test
	public void correspondencesAreReformulatedOntoTheTargetOntology() throws Exception {
		String n = "scaref" + System.nanoTime();
		Construct cls = Model.createModel(n).createConstruct("class", 1, true);
		cls.addNodeNameScheme();
		Schema target = Schema.createSchema(n + "_o2");
		target.createSchemaObject(cls, new Object[] { "Publication" });
		// Book is added as a copy of Publication and Publication is then deleted, so source holds
		// only Book and its pathway leads back to target.
		Schema s = target.applyAddTransformation(cls, new Object[] { "Book" }, "[p|p<-<<Publication>>]", null);
		Schema source = s.applyDeleteTransformation(s.getSchemaObject("<<Publication>>"), null, null);
		Document d = XMLUtilities.parseString("<correspondences targetOntology='" + source.getName() + "'><rules>"
				+ "<rule construct='&lt;&lt;book$1&gt;&gt;'><extent><![CDATA[<<book$1>>]]></extent>"
				+ "<path><![CDATA[[b|b<-<<Book>>]]]></path></rule></rules></correspondences>", false);

		// The result retargets the document to target's name and rewrites the path so that it
		// generates from <<Publication>> in place of <<Book>>.
		Document r = SchemaConformanceAlgorithm.reformulateCorrespondences(d, source, target);

		assertEquals(target.getName(), r.getDocumentElement().getAttribute("targetOntology"));
		String path = r.getElementsByTagName("path").item(0).getTextContent();
		// The path's text content ends with a CDATA close marker, so the rewritten path is stored
		// as text that still includes its CDATA wrapper.
		assertTrue(path, path.endsWith("<- <<Publication>>]]]>"));
	}
}
