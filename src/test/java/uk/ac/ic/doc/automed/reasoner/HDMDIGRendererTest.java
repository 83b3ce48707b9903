/*
 * Builds an HDM schema named digtest with person, student and course nodes, an edge from each of
 * student and person to course, an inclusion of student in person and an exclusion of person and
 * course. It then renders the schema into an empty tells element of a new DOM document. The
 * expected text fixes an order: each node's concept definition comes first, followed by the
 * constraints that name that node first, and the roles named after the two edges' end nodes come
 * last.
 */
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
 * Renders a small HDM schema (three nodes, two edges to one node, an inclusion and an exclusion
 * constraint) as DIG tells.
 */
public class HDMDIGRendererTest {

	@Test
	public void rendersHDMSchemaAsDIG() throws Exception {
		// Retracting a schema left by an earlier run frees the name for createSchema.
		if (Schema.exists("digtest"))
			Schema.retract("digtest");
		Model hdm = Model.getModel("hdm");
		Construct node = hdm.getConstruct("node"), edge = hdm.getConstruct("edge");
		Construct constraint = hdm.getConstruct("constraint");
		Schema s = Schema.createSchema("digtest");
		SchemaObject person = s.createSchemaObject(node, new Object[] { "person" });
		SchemaObject student = s.createSchemaObject(node, new Object[] { "student" });
		SchemaObject course = s.createSchemaObject(node, new Object[] { "course" });
		// the edges and constraints come by transformations: the nodes were made in s, and their
		// dependents are those of the schema rendered
		s = s.applyExtendTransformation(edge, new Object[] { "_", student, course }, null, null);
		s = s.applyExtendTransformation(edge, new Object[] { "_", person, course }, null, null);
		s = s.applyExtendTransformation(constraint, new Object[] { "I", student, person }, null, null);
		s = s.applyExtendTransformation(constraint, new Object[] { "E", person, course }, null, null);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element tells = doc.createElement("tells");
		doc.appendChild(tells);
		new HDMDIGRenderer().render(s, doc, tells);
		// Removing all whitespace also joins element names to their attributes, which is why the
		// expected text reads defconceptname. Cutting at the tells element drops anything printed
		// before it.
		String dig = PrintUtility.documentToString(doc).replaceAll("\\s+", "");
		assertEquals("<tells><defconceptname=\"person\"/>"
				+ "<disjoint><catomname=\"person\"/><catomname=\"course\"/></disjoint><defconceptname=\"student\"/>"
				+ "<impliesc><catomname=\"student\"/><catomname=\"person\"/></impliesc><defconceptname=\"course\"/>"
				+ "<defrolename=\"student_course\"/><defrolename=\"person_course\"/></tells>", dig.substring(dig.indexOf("<tells>")));
	}
}
