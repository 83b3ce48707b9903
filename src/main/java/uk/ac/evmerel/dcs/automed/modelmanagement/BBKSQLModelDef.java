package uk.ac.evmerel.dcs.automed.modelmanagement;

import java.awt.Color;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.ModelDef;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

/**
 * This class represents a model definition for a basic SQL Relational model
*/
public class BBKSQLModelDef extends ModelDef
{
	Color automed_constraint_colour=new Color(0.4f,0.4f,0.4f,1.0f);
	
	/**
	 * If set Table name prefix used in list of tables
	 */
	public final static boolean justTableName = true;
	
	/**
	 * Colour of database sources DATABASE (100,100,200)
	 */
	public static Color source_background_colour=new Color(0.4f,0.4f,0.8f,0.5f); //blue-grey

	/**
	 * Name of the root type.
	 */
	public final static String ROOT_TYPE_NAME = "anyRelType";

	/**
	 * The AutoMed model
	 */
	protected Model automed=null;
	
	/**
	 * The core AutoMed constructs to design columns, primary_keys, foreign_keys, not_null,
	 * and tables are kept here to avoid excessive iteration during model building.
	 */
	Construct automed_column,automed_table,automed_primary_key,automed_foreign_key,automed_index;
	Construct automed_notnull_constraint;
	
	/**
	 * The AutoMed construct used to represent tables
	 */
	public final static String AUTOMED_SQL_MODEL_TABLE = "table";
	/**
	 * The AutoMed construct used to represent columns
	 */
	public final static String AUTOMED_SQL_MODEL_COLUMN = "column";
	
	/**
	 * The AutoMed construct used to represent nulls
	 */
	public final static String AUTOMED_SQL_MODEL_NOTNULL_CONSTRAINT = "notnull";
		
	/**
	 * The AutoMed construct used to represent primary_keys
	 */
	public final static String AUTOMED_SQL_MODEL_PRIMARY_KEY = "primary_key";
	/**
	 * The AutoMed construct used to represent foreign_keys
	 */
	public final static String AUTOMED_SQL_MODEL_FOREIGN_KEY = "foreign_key";	 
	/**
	 * The AutoMed construct used to represent indexes
	 */
	public final static String AUTOMED_SQL_MODEL_INDEX = "index";	 
	
	/**
	 * The colour of data sources in q/wblock
	 */
	public static Color automed_background_colour = new Color(0.6f,0.6f,1f,0.5f); //blue-grey

	/**
	 * Default for no features; setFeatures recomputes it from the chosen flags.
	 */
	private int columnSchemeLength = 2;
	/**
	 * Length of node tableSchemeLength, derived from features required
	 */
	protected int tableSchemeLength = 1;

	/**
	 * If set, schema has some column to index correspondences that define an 
	 * index on the underlying data.
	 */
	public  static final int INDEX = 1;
	
	/**
	 * If set, schema has some column to key correspondences that define a primary
	 * key on the underlying data.
	*/
	public  static final int PRIMARY_KEY = 2;
	/**
	 * If set, some key to key correspondences define a foreign key on the 
	 * underlying data.
	 */
	public  static final int FOREIGN_KEY = 4;
	/**
	 * If set some column to value correspondences define not-null constraints on
	 * the underlying data.
	 */
	public  static final int NULL_CONSTRAINT = 8;
	/**
	 * If set, some column to string correspondences define the column's type.
	 */
	public  static final int DATA_TYPE = 16;
	/**
	 * If set, some column<->string correspondences define the width of any variable
	 * length colums
	 */
	public  static final int DATA_SIZE = 32;
	/**
	 * If set, the column ordering is stored on the id edge. Otherwise, the column order is 
	 * not represented in the underlying data.
	 */
	public  static final int COLUMN_POSITION = 64;
	/**
	 * If set the schema component of nodes is set to the source name
	 */
	public  static final int SCHEMA_AWARE = 128;
	
	/**
	 * If in use, table-table correspondences define schema merging.
	 */
	public final static int SCHEMA_MERGING = 0x100;

	/**
	 * If in use, some foreign keys may consist of a composite of columns.
	 */
	public final static int NONSCALAR_COMPOUND_KEY = 0x200;
	
	/**
	 * If set, my underlying relational model is represented as a bag (of bags). Otherwise, it
	 * is represented as a set (of bags).
	 */
	public  static final int BAG_SEMANTICS = 1024;

	/**
	 * Entry i names the feature flag with value 1<<i, so the order must follow the flag constants.
	 * For example "Foreign Key" is index 2, which is FOREIGN_KEY = 4. Ten names cover bits 0 to 9;
	 * BAG_SEMANTICS (1024, bit 10) has no name here.
	 */
	private static final String[] featureNames = new String[] {"Index","Primary Key", "Foreign Key", 
			  "Null Constraints", "Data Type", "Data Size", "Column Number", "Schema Aware",
			  "Schema Merging", "Nonscaler Compound Key"};

	{
		// Instance initializer: runs for every instance before the constructor body, so each
		// definition starts with distinctModels false and base name "bbksql".
		distinctModels = false;
		setModelBaseName("bbksql");	
	}

	/**
	 * Default constructor
	 */
	public BBKSQLModelDef() {
	}
	
	/**
	 * @see uk.ac.ic.doc.automed.modelmanagement.modeldef.ModelDef#getFeatureNames()
	 */
	public String[] getFeatureNames() {
		return featureNames;
	}
	
	/**
	 * @see uk.ac.ic.doc.automed.modelmanagement.modeldef.ModelDef#setFeatures(int)
	 */
	public void setFeatures(int features) throws IntegrityException
	{
		super.setFeatures(features);
		// Counts the schemes that createAutoMedModel gives automed_column: the table reference and
		// the name, plus one per feature below. For example, features 16|64 = 80 (DATA_TYPE and
		// COLUMN_POSITION) give 4, and all four features give 6.
		columnSchemeLength = 2;
		if (isFeatureInUse(NULL_CONSTRAINT)) columnSchemeLength++;
		if (isFeatureInUse(DATA_TYPE)) columnSchemeLength++;
		if (isFeatureInUse(DATA_SIZE)) columnSchemeLength++;
		if (isFeatureInUse(COLUMN_POSITION)) columnSchemeLength++;
		// Ends as 2, or 3 when SCHEMA_AWARE is in use.
		tableSchemeLength=1;
		if (isFeatureInUse(SCHEMA_AWARE)) tableSchemeLength++;
		tableSchemeLength++;
	}
	/**
	 * @see uk.ac.ic.doc.automed.modelmanagement.modeldef.ModelDef#createModel()
	 */
	public final void createModel()
	{
		createAutoMedModel();
	}
	
	/**
	 * Creates a {@link Model} in AutoMed to contain this SQL model
	 */
	public final void createAutoMedModel()
	{	

		if (AutoMedWrapper.atDebugLevel(3)) System.out.println("Creating Model="+automedModelName);
		try {
			automed = Model.createModel(automedModelName);
			automed.setBackgroundColor(automed_background_colour);
			// The table construct must exist first, because the column, key and index constructs
			// below take automed_table as a reference.
			automed_table = automed.createConstruct(AUTOMED_SQL_MODEL_TABLE,1,true);
			if (isFeatureInUse(SCHEMA_AWARE)) 
			{
				automed_table.addLabelScheme(!isFeatureInUse(SCHEMA_MERGING));
			}
			automed_table.addNodeNameScheme();
			
			// Created before the key and index constructs, which hold references to
			// automed_column.
			automed_column = automed.createConstruct(AUTOMED_SQL_MODEL_COLUMN,2,true);
			automed_column.addReferenceScheme(automed_table,1,1,true);
			automed_column.addNodeNameScheme();
			
			if (isFeatureInUse(NULL_CONSTRAINT)) 
			{
				// The order here (constraint, type, size, position) fixes where each optional
				// scheme sits in a column. With DATA_TYPE off, for example, the size label moves
				// up one place, so anything reading column schemes must follow the same order and
				// feature set.
				automed_column.addConstraintScheme(false);
			}
			if (isFeatureInUse(DATA_TYPE)) automed_column.addLabelScheme(false);
			if (isFeatureInUse(DATA_SIZE)) automed_column.addLabelScheme(false);
			if (isFeatureInUse(COLUMN_POSITION)) automed_column.addLabelScheme(false);
			// Both constraint definitions are set whether or not NULL_CONSTRAINT is in use.
			automed_column.setConstraintDefinition("notnull","U,0;M,0;M,1"); //NB U uk before id
			automed_column.setConstraintDefinition("null","U,0;M,1"); //NB U uk before id

			if (isFeatureInUse(PRIMARY_KEY))
			{
			    automed_primary_key = automed.createConstruct(AUTOMED_SQL_MODEL_PRIMARY_KEY,4,true);
			    automed_primary_key.setVertexDrawable(uk.ac.ic.doc.automed.editor.drawables.DrawRDBPrimaryKeyVertex.class.getName());
				automed_primary_key.setArcDrawable(uk.ac.ic.doc.automed.editor.drawables.DrawAMRDBPrimaryKeyArc.class.getName());
			    automed_primary_key.setForegroundColor(automed_constraint_colour);
				automed_primary_key.setTextColor(automed_constraint_colour);
			    automed_primary_key.addLabelScheme(1,1,true); // constraint type
			    automed_primary_key.addReferenceScheme(automed_table,1,1,true); // table
			    automed_primary_key.addReferenceScheme(automed_column,1,0,true); // member (key) columns
			    automed_primary_key.setConstraintDefinition("primary_key","U,0;M,0;R,0;M,1"); //NB U uk before id
			}
			if (isFeatureInUse(INDEX))
			{
			    automed_index = automed.createConstruct(AUTOMED_SQL_MODEL_INDEX,4,true);
			    automed_index.setForegroundColor(automed_constraint_colour);
				automed_index.setTextColor(automed_constraint_colour);
			    automed_index.addLabelScheme(1,1,true); // constraint type
			    automed_index.addReferenceScheme(automed_table,1,1,false); // table
			    automed_index.addLabelScheme(1,1,false); // index name, or not
			    automed_index.addLabelScheme(1,1,false); // clustered or not
			    automed_index.addReferenceScheme(automed_column,1,0,false); // member (key) columns
			}
			if (isFeatureInUse(FOREIGN_KEY))
			{
			    automed_foreign_key = automed.createConstruct(AUTOMED_SQL_MODEL_FOREIGN_KEY,4,true);
			    automed_foreign_key.setVertexDrawable(uk.ac.ic.doc.automed.editor.drawables.DrawRDBForeignKeyVertex.class.getName());
				automed_foreign_key.setArcDrawable(uk.ac.ic.doc.automed.editor.drawables.DrawAMRDBForeignKeyArc.class.getName());
			    automed_foreign_key.setForegroundColor(automed_constraint_colour);
				automed_foreign_key.setTextColor(automed_constraint_colour);
			    automed_foreign_key.addLabelScheme(1,1,true); // constraint type
			    automed_foreign_key.addReferenceScheme(automed_table,1,1,true); // referencing table
			    automed_foreign_key.addReferenceScheme(automed_column,1,0,true); // referencing member columns
			    automed_foreign_key.addReferenceScheme(automed_table,1,1,true); // referenced table
			    automed_foreign_key.addReferenceScheme(automed_column,1,0,true); // referenced member columns
			    automed_foreign_key.setConstraintDefinition("foreign_key","I,1,3"); //set on arity of member columns rather than key
			}
			// Reached only when every construct was created. Any exception skips this line and is
			// rethrown with the model name and its cause, although automed may already hold the
			// new model.
			modelInUse = true;
		} catch (Exception e) {
			throw new InconsistentException("Failed to create the "+ automedModelName+" model",e);
		} 
	}
	
}
