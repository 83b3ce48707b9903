/*
 * Checks that an SQL model definition can be created in the repository and read back with its
 * table and foreign key constructs. It also checks that a second createModel on the same base name
 * is refused, and that getAutoMedModel gives a model named after its chosen features.
 */
package uk.ac.ic.doc.automed.modelmanagement.modeldef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.editor.drawables.DrawAMRDBForeignKeyArc;
import uk.ac.ic.doc.automed.editor.drawables.DrawRDBForeignKeyArc;
import uk.ac.ic.doc.automed.editor.drawables.DrawRDBTableVertex;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;

/**
 * The SQL model definitions stored in the MDR of the repository database.
 */
public class SQLModelDefTest {

	@Test
	public void createModelDefinesTheSourceModelInMDR() throws Exception {
		SQLModelDef d = new SQLModelDef();
		// System.nanoTime makes the base name new on each run, so the first createModel cannot
		// meet a model left by an earlier run.
		d.setModelBaseName("sqltest" + System.nanoTime());
		d.setFeatures(SQLModelDef.FOREIGN_KEY);
		d.createModel();
		// Reloads the model list before the new model is looked up by name.
		Model.reloadModels();
		Model m = Model.getModel(d.getModelName());
		assertEquals(DrawRDBTableVertex.class.getName(), m.getConstruct(SQLModelDef.SQL_MODEL_TABLE).getVertexDrawable());
		Construct fk = m.getConstruct(SQLModelDef.SQL_MODEL_FOREIGN_KEY);
		assertEquals(DrawRDBForeignKeyArc.class.getName(), fk.getArcDrawable());
		assertEquals(5, fk.getScheme().length);
		try {
			// Only FOREIGN_KEY was set, so looking up the primary key construct must throw.
			m.getConstruct(SQLModelDef.SQL_MODEL_PRIMARY_KEY);
			fail("no primary key without the feature");
		} catch (Exception e) {
		}
		try {
			// The same base name and features again: the model that now exists makes this call
			// fail.
			d.createModel();
			fail();
		} catch (InconsistentException e) {
			assertEquals("Failed to create the sql model", e.getMessage());
		}
	}

	@Test
	public void automedModelIsNamedByItsFeatures() throws Exception {
		SQLModelDef d = new SQLModelDef();
		String base = "sqlam" + System.nanoTime();
		d.setModelBaseName(base);
		d.setFeatures(SQLModelDef.PRIMARY_KEY | SQLModelDef.FOREIGN_KEY);
		Model m = d.getAutoMedModel();
		// The feature set picks the name suffix; with PRIMARY_KEY and FOREIGN_KEY set it is "_6".
		assertEquals(base + "_6", m.getName());
		assertEquals(DrawAMRDBForeignKeyArc.class.getName(), m.getConstruct(SQLModelDef.AUTOMED_SQL_MODEL_FOREIGN_KEY).getArcDrawable());
		assertEquals(2, d.getColumnDetailsSchemeLength());
		assertNull(m.getConstruct(SQLModelDef.AUTOMED_SQL_MODEL_TABLE).getVertexDrawable());
	}
}
