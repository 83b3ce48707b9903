package uk.ac.ic.doc.automed.reasoner;

import static org.junit.Assert.assertEquals;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.evmerel.dcs.automed.xml.utilities.PrintUtility;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Renders a small HDM schema (three nodes, an edge, an inclusion and an exclusion constraint)
 * as DIG tells.
 */
public class HDMDIGRendererTest {

	@Test
	public void rendersHDMSchemaAsDIG() throws Exception {
		if (Schema.exists("digtest"))
			Schema.retract("digtest");
		Model hdm = Model.getModel("hdm");
		Construct node = hdm.getConstruct("node"), edge = hdm.getConstruct("edge");
		Construct constraint = hdm.getConstruct("constraint");
		Schema s = Schema.createSchema("digtest");
		SchemaObject person = s.createSchemaObject(node, new Object[] { "person" });
		SchemaObject student = s.createSchemaObject(node, new Object[] { "student" });
		SchemaObject course = s.createSchemaObject(node, new Object[] { "course" });
		s.createSchemaObject(edge, new Object[] { "_", student, course });
		s.createSchemaObject(constraint, new Object[] { "I", student, person });
		s.createSchemaObject(constraint, new Object[] { "E", person, course });
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element tells = doc.createElement("tells");
		doc.appendChild(tells);
		new HDMDIGRenderer().render(s, doc, tells);
		String dig = PrintUtility.documentToString(doc).replaceAll("\\s+", "");
		assertEquals("<tells><defconceptname=\"person\"/>"
				+ "<disjoint><catomname=\"person\"/><catomname=\"course\"/></disjoint><defconceptname=\"student\"/>"
				+ "<impliesc><catomname=\"student\"/><catomname=\"person\"/></impliesc><defconceptname=\"course\"/>"
				+ "<defattributename=\"student_course\"/></tells>", dig.substring(dig.indexOf("<tells>")));
	}
}
