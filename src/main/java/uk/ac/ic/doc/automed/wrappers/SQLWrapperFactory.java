package uk.ac.ic.doc.automed.wrappers;

import uk.ac.evmerel.dcs.automed.wrappers.BBKSQLWrapperFactory;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.SQLModelDef;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;

/**
 * Factory for relational sources described in the sql model (SQLModelDef, one model
 * "sql_&lt;features&gt;" per feature set): tables, columns, primary and foreign keys read from
 * the JDBC metadata as BBKSQLWrapperFactory does.
 */
public abstract class SQLWrapperFactory extends BBKSQLWrapperFactory {

	/** The table, column and (with feature PRIMARY_KEY) primary_key constructs of the model. */
	protected Construct table, column, primary_key;

	public SQLWrapperFactory() {
		modelDef = new SQLModelDef();
	}

	public Model getModel() {
		// The constructs are looked up again on every call, so the fields always match the model
		// just returned.
		Model m = super.getModel();
		try {
			table = m.getConstruct(SQLModelDef.AUTOMED_SQL_MODEL_TABLE);
			column = m.getConstruct(SQLModelDef.AUTOMED_SQL_MODEL_COLUMN);
			// Null unless the PRIMARY_KEY feature is in use, so callers must check before using
			// it.
			primary_key = modelDef.isFeatureInUse(SQLModelDef.PRIMARY_KEY)
					? m.getConstruct(SQLModelDef.AUTOMED_SQL_MODEL_PRIMARY_KEY) : null;
		} catch (Exception e) {
			// Thrown unchecked, since getModel declares no exceptions.
			throw new uk.ac.ic.doc.automed.InconsistentException("Constructs missing from " + m, e);
		}
		return m;
	}
}
