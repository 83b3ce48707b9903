/*
 * Wraps the family.owl test resource with ICOWLDLWrapper and reads class and property extents by
 * asking the wrapper to evaluate a single scheme cell. The schema name carries the process id, so
 * separate runs do not share a schema, and the schema is retracted in finally so a failed
 * assertion does not leave it stored.
 */
package uk.ac.ic.doc.automed.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.reps.Schema;

/** An OWL-DL ontology wrapped with its individuals, and the extents of its classes and properties. */
public class ICOWLDLWrapperTest {
	static final String NS = "http://example.org/family#";

	private static String extent(AutoMedWrapper w, String scheme) throws Exception {
		// A query made of one SCHEME cell asks the wrapper for the extent of that scheme.
		ASG q = new ASG(new Cell(Cell.SCHEME, new SchemeInfo(scheme)));
		return w.executeSourceIQL(q, new QueryProcessorConfiguration(), 0).toString();
	}

	@Test
	public void wrapsOntologyWithItsIndividuals() throws Exception {
		String file = new File(getClass().getResource("/family.owl").toURI()).getPath();
		String name = "owldltest_" + ProcessHandle.current().pid();
		ICOWLDLWrapperFactory f = new ICOWLDLWrapperFactory();
		f.getModelDefinition().setFeatures(2 | 4 | 8); // literals, datatypes, individuals
		AutoMedWrapper w = AutoMedWrapper.selectNewAutoMedWrapper(null, null, null, ICOWLDLWrapper.class.getName(),
				file, name, f);
		Schema s = w.getSchema();
		try {
			assertTrue(s.containsSchemaObject("<<hasChild,Parent,Person>>"));
			assertEquals("['" + NS + "ann']", extent(w, "<<Parent>>"));
			// A datatype property extent pairs an individual's IRI with its literal value.
			assertEquals("[{'" + NS + "ann','Ann'},{'" + NS + "bob','Bob'}]", extent(w, "<<name,Person,xsd:string>>"));
			assertEquals("[{'" + NS + "ann','" + NS + "bob'}]", extent(w, "<<hasChild,Parent,Person>>"));
		} finally {
			Schema.retract(name);
		}
	}
}
