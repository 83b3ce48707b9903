/*
 * Wraps an OWL ontology file from the class path with OWLLiteWrapper and checks the schema objects
 * and extents it gives, using SQLWrapperTest.query to run IQL through the wrapper. The second test
 * evaluates one OWL DL model constraint on literal data. Both first retract any schema named
 * owltest left by an earlier run.
 */
package uk.ac.evmerel.dcs.automed.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.modelmanagement.OWLDLModelDef;
import uk.ac.evmerel.dcs.automed.qproc.evaluate.EvaluatorTest;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

/**
 * Wraps a small OWL ontology (two classes, a datatype and an object property, two individuals)
 * and queries the extents of its classes and properties.
 */
public class OWLLiteWrapperTest {

	/**
	 * The namespace every class, property and individual of the ontology is named in; scheme names
	 * are the full names with this prefix.
	 */
	static final String NS = "http://example.org/family#";

	@Test
	public void wrapsOntologyAndQueriesExtents() throws Exception {
		// The resource is turned into a file path, which works only while the resource sits on the
		// file system rather than inside a jar.
		String file = new File(getClass().getResource("/family.owl").toURI()).getPath();
		if (Schema.exists("owltest"))
			Schema.retract("owltest");
		AutoMedWrapper w = AutoMedWrapper.selectNewAutoMedWrapper(null, null, null, OWLLiteWrapper.driverString, file,
				"owltest", new OWLLiteWrapperFactory());
		Schema s = w.getSchema();
		assertTrue(s.contains("<<" + NS + "Parent>>"));
		// The object property hasChild is named together with its two classes, Parent and Person.
		String hasChild = "<<" + NS + "hasChild," + NS + "Parent," + NS + "Person>>";
		assertTrue(s.contains(hasChild));
		String persons = SQLWrapperTest.query(w, "<<" + NS + "Person>>");
		// Only that both individuals appear in the Person extent is checked, not their order.
		assertTrue(persons.indexOf("'" + NS + "ann'") > 0 && persons.indexOf("'" + NS + "bob'") > 0);
		// Only ann is a Parent.
		assertEquals("SCons '" + NS + "ann' <||>", SQLWrapperTest.query(w, "<<" + NS + "Parent>>"));
		assertEquals("[{'" + NS + "ann','" + NS + "bob'}]", SQLWrapperTest.query(w, hasChild));
		// The datatype property name pairs each individual with its literal; the expected text has
		// bob before ann.
		assertEquals("[{'" + NS + "bob','Bob'},{'" + NS + "ann','Ann'}]",
				SQLWrapperTest.query(w, "<<" + NS + "name," + NS + "Person,rdfs:Literal>>"));
	}

	@Test
	public void unambiguousPropertyGivesEachValueOneSubject() throws Exception {
		if (Schema.exists("owltest"))
			Schema.retract("owltest");
		new OWLDLModelDef().createModel();
		// The constraint text refers to its property as <<p>>, which the asserts below replace
		// with a literal list of pairs.
		String c = Model.getModel(OWLDLModelDef.OWL_MODEL_NAME).getConstruct(OWLDLModelDef.OWL_MODEL_UNAMBIGUOUS)
				.getConstraintDefinition("unambiguous_def_constA");
		// The values x and y each have one subject, giving True; x shared by a and b gives False.
		assertEquals("True", EvaluatorTest.eval(c.replace("<<p>>", "[{'a','x'},{'b','y'}]")));
		assertEquals("False", EvaluatorTest.eval(c.replace("<<p>>", "[{'a','x'},{'b','x'}]")));
	}
}
