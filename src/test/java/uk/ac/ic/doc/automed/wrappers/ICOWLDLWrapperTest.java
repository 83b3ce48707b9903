package uk.ac.ic.doc.automed.wrappers;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Wraps a small OWL-DL ontology with its individuals into a schema of the OWL-DL model.
 */
public class ICOWLDLWrapperTest {

	@Test
	public void wrapsOntologyWithIndividuals() throws Exception {
		String url = getClass().getResource("/family.owl").toString();
		if (Schema.exists("owldltest"))
			Schema.retract("owldltest");
		ICOWLDLWrapperFactory f = new ICOWLDLWrapperFactory();
		f.getModelDefinition().setFeatures(8);
		AutoMedWrapper w = AutoMedWrapper.selectNewAutoMedWrapper(null, null, null, ICOWLDLWrapper.class.getName(), url,
				"owldltest", f);
		String objects = Arrays.asList(w.newAutoMedSchema("owldltest").getSchemaObjects()).toString();
		assertTrue(objects.indexOf("<<\u2286,Parent,Person>>") > 0);
		assertTrue(objects.indexOf("<<\u2208,http://example.org/family#ann,Parent>>") > 0);
		assertTrue(objects.indexOf("<<hasChild,Parent,Person>>") > 0);
	}
}
