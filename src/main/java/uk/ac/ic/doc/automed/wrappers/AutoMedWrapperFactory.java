package uk.ac.ic.doc.automed.wrappers;

import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.ModelDef;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Knows the model (ModelDef) of one kind of data source and builds the schema of a connected
 * wrapper: populateSchema adds the schema objects describing the source.
 */
public abstract class AutoMedWrapperFactory {

	/** Feature bit of an access method: the wrapper may keep instances. */
	public static final int FEATURE_USE_INSTANCES = 1;

	/** Feature bit of an access method: the wrapper may use temporary tables. */
	public static final int FEATURE_USE_TEMP_TABLES = 2;

	protected ModelDef modelDef;

	public ModelDef getModelDefinition() {
		return modelDef;
	}

	protected abstract AutoMedWrapper newAutoMedWrapper();

	public Model getModel() {
		return getAutoMedModel();
	}

	public Model getAutoMedModel() {
		// modelDef must be set by the subclass; if it is null, this throws NullPointerException.
		return modelDef.getAutoMedModel();
	}

	/**
	 * The schema of the wrapper, read from the source into a schema of that name if the
	 * wrapper has none yet.
	 */
	public Schema createAutoMedSchema(AutoMedWrapper wrapper, String schemaName)
			throws DataSourceException, IntegrityException, NotFoundException {
		// Reads the field itself, because getSchema() throws NotFoundException when there is no
		// schema yet.
		if (wrapper.s == null)
			return wrapper.getSchema(schemaName);
		return wrapper.getSchema();
	}

	/**
	 * Adds the objects describing the wrapper's source to wrapper.getSchema().
	 */
	protected abstract void populateSchema(AutoMedWrapper wrapper) throws DataSourceException;

	/**
	 * The name the source gives its schema (e.g. "public"); null when it has none.
	 */
	public String getDefaultSchemaName(AutoMedWrapper wrapper) {
		// Null means the source gives its schema no name.
		return null;
	}

	/**
	 * A source name fit for a scheme: characters that delimit schemes (comma, angle brackets,
	 * quotes, white space) become '_'. Null stays null.
	 */
	public String safeIQL(String name) {
		if (name == null)
			return null;
		// Each character is replaced on its own, and \s also covers tabs and newlines: "a, b"
		// becomes "a__b".
		return name.replaceAll("[,<>'\"\\s]", "_");
	}
}
