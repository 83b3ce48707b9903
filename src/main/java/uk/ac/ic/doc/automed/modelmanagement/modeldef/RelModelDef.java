/*
 * Defines the relational modelling language. createModel first retracts any existing model with
 * the same name, then builds tables, columns, primary keys and foreign keys, and each later
 * construct references the earlier ones. createAutoMedModel simply calls createModel. Any failure
 * is rethrown as an InconsistentException with the original exception attached.
 */
package uk.ac.ic.doc.automed.modelmanagement.modeldef;

import java.awt.Color;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

public class RelModelDef extends ModelDef {

	public static final String REL_MODEL_NAME = "rel";
	public static final String REL_MODEL_TABLE = "table";
	public static final String REL_MODEL_COLUMN = "field";
	public static final String REL_MODEL_PRIMARY_KEY = "primary_key";
	public static final String REL_MODEL_FOREIGN_KEY = "foreign_key";

	/**
	 * Read each time createModel runs, so a value assigned here affects only models created
	 * afterwards; the alpha of 0.5 makes it half transparent.
	 */
	public static Color source_background_colour = new Color(0.4f, 0.4f, 0.8f, 0.5f);

	public RelModelDef() {
		setModelBaseName(REL_MODEL_NAME);
	}

	public String[] getFeatureNames() {
		return empty;
	}

	/**
	 * Has no throws clause even though it throws InconsistentException, so that exception type
	 * must be unchecked.
	 */
	public final void createModel() {
		if (AutoMedWrapper.atDebugLevel(3))
			System.out.println("Creating Model=" + modelName);
		Construct table, column, foreign_key, primary_key;
		try {
			// The old model is retracted before createModel, so the new definition does not meet
			// an existing model of the same name.
			if (Model.exists(modelName)) {
				System.out.println("Removed old " + modelName + " modelling language");
				Model.getModel(modelName).retract();
			}

			Model rel = Model.createModel(modelName);
			rel.setBackgroundColor(source_background_colour);
			// Model Includes constructs...
			table = rel.createConstruct(REL_MODEL_TABLE, 1, true);
			table.addNodeNameScheme();

			column = rel.createConstruct(REL_MODEL_COLUMN, 2, true);
			column.addReferenceScheme(table);
			column.addNodeNameScheme();
			column.addConstraintScheme(false);
			column.setConstraintDefinition("notnull", "U,0;M,0;M,1");
			column.setConstraintDefinition("null", "U,0;M,1");

			primary_key = rel.createConstruct(REL_MODEL_PRIMARY_KEY, 4, true);
			primary_key.addLabelScheme(1, 1, true);
			primary_key.addReferenceScheme(table, 1, 1, true);
			// This column reference differs from foreign_key's in its last flag, false here and
			// true there.
			primary_key.addReferenceScheme(column, 1, 1, false);
			primary_key.setConstraintDefinition("primary_key", "U,0;M,0;M,1;R,0");

			foreign_key = rel.createConstruct(REL_MODEL_FOREIGN_KEY, 4, true);
			foreign_key.addLabelScheme(1, 1, true);
			foreign_key.addReferenceScheme(table, 1, 1, true);
			foreign_key.addReferenceScheme(column, 1, 1, true);
			// The second table and column pair follows the first, so the reference order is table,
			// column, table, column.
			foreign_key.addReferenceScheme(table, 1, 1, true);
			foreign_key.addReferenceScheme(column, 1, 1, true);
			foreign_key.setConstraintDefinition("foreign_key", "I,1,3");
		} catch (Exception e) {
			throw new InconsistentException("Failed to create the rel model", e);
		}
	}

	public void createAutoMedModel() throws InconsistentException {
		createModel();
	}

}
