/*
 * Defines two relational modelling languages whose shape depends on a feature bit set. createModel
 * builds the source model named by modelName, whose tuple_sql_* key and index constructs list
 * columns as labels. createAutoMedModel builds the model named by automedModelName, whose key and
 * index constructs reference a column construct. Features passed to setFeatures decide which
 * constructs and schemes either build adds, so they only affect models built after the call.
 * setFeatures also recomputes the column and table scheme lengths reported by the getters, and
 * both builds rethrow any failure as an InconsistentException wrapping the cause.
 */
package uk.ac.ic.doc.automed.modelmanagement.modeldef;

import java.awt.Color;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.editor.drawables.DrawAMRDBForeignKeyArc;
import uk.ac.ic.doc.automed.editor.drawables.DrawAMRDBPrimaryKeyArc;
import uk.ac.ic.doc.automed.editor.drawables.DrawRDBForeignKeyArc;
import uk.ac.ic.doc.automed.editor.drawables.DrawRDBForeignKeyVertex;
import uk.ac.ic.doc.automed.editor.drawables.DrawRDBPrimaryKeyArc;
import uk.ac.ic.doc.automed.editor.drawables.DrawRDBPrimaryKeyVertex;
import uk.ac.ic.doc.automed.editor.drawables.DrawRDBTableVertex;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.TypeHierarchy;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

public class SQLModelDef extends ModelDef {
    
    //------------------------------------------------------------------------------------------
    // Construct Names used by SQLModelDefs (SQL Wrapper Local Schema Extents)
    //------------------------------------------------------------------------------------------
    protected Model sql = null;
    /**
     * These are source-model constructs; primary_key, index and foreign_key are assigned only when
     * their feature is in use during createModel, and otherwise keep any earlier value.
     */
    protected Construct table, primary_key;
    Construct foreign_key, index;
        
    /**
     * Line and text colour for key and index constructs in the source model;
     * automed_constraint_colour is the slightly lighter grey used for the same constructs in the
     * AutoMed model.
     */
    Color source_constraint_colour = new Color (0.3f, 0.3f, 0.3f, 1f);
    Color automed_constraint_colour = new Color (0.4f, 0.4f, 0.4f, 1f);
    
    /**
     * Passed to setModelBaseName; createModel itself creates the model under modelName.
     */
    public static final String MODEL_NAME = "sql";
    public static final String SQL_MODEL_TABLE = "tuple_sql_table";
    public static final String SQL_MODEL_PRIMARY_KEY = "tuple_sql_primary_key";
    public static final String SQL_MODEL_FOREIGN_KEY = "tuple_sql_foreign_key";
    public static final String SQL_MODEL_INDEX = "tuple_sql_index";
	public static final boolean justTableName = true;
    //------------------------------------------------------------------------------------------
    // Construct Names used by SQLModelDefs (SQL Wrapper Local AutoMed Schema Extents)
    //------------------------------------------------------------------------------------------
    
    public static Color source_background_colour = new Color(0.4f, 0.4f, 0.8f, 0.5f);
    
    /**
     * This is the root of the hierarchy built by createAutoMedModel, and every other type added
     * there descends from it.
     */
    public static final String ROOT_TYPE_NAME = "anyRelType";
    protected Model automed = null;
    
    Construct automed_column;
    
    /**
     * These are AutoMed-model constructs assigned by createAutoMedModel; the key and index
     * constructs are assigned only when their feature is in use.
     */
    Construct automed_table;
    Construct automed_primary_key;
    Construct automed_foreign_key;
    Construct automed_index;
    
    Construct automed_notnull_constraint;
    
    public static final String AUTOMED_SQL_MODEL_TABLE = "table";
    public static final String AUTOMED_SQL_MODEL_COLUMN = "column";
    public static final String AUTOMED_SQL_MODEL_NOTNULL_CONSTRAINT = "notnull";
    public static final String AUTOMED_SQL_MODEL_PRIMARY_KEY = "primary_key";
    public static final String AUTOMED_SQL_MODEL_FOREIGN_KEY = "foreign_key";
    public static final String AUTOMED_SQL_MODEL_INDEX = "index";
    
    
    public static final String NOT_NULL = "notnullable";
    public static final String NULL = "nullable";
    public static final String ASC = "asc";
    public static final String DESC = "desc";
    public static final String UNIQUE = "unique";
    public static final String NON_UNIQUE = "non_unique";
    
    //----------------------------------------------------------------------------------------------
    
    public static Color automed_background_colour = new Color (0.6f, 0.6f, 1f, 0.5f);
    
    // The default number of scheme definitions for an AutoMed Column
    // Configured here by setFeatures when the model is instantiated
    private int columnSchemeLength = 2;
    
    // The default number of scheme definitions for an AutoMed Table (SchemaAware =1 )
    // Configured here by setFeatures when the model is instantiated
    protected int tableSchemeLength = 1;
    
    // Methods to get the scheme Length for a base type AutoMedRelational Schema Object
    public int getColumnDetailsSchemeLength () {return columnSchemeLength; }

        
    // Methods to get the scheme Length for a Table or PrimaryKey AutoMed Schema Object
    public int getTableDetailsSchemeLength() { return tableSchemeLength; }
    
    /**
     * The flags are distinct powers of two, so they combine with bitwise OR into the int given to
     * setFeatures; for example PRIMARY_KEY | FOREIGN_KEY is 6.
     */
    public static final int INDEX = 1;
    public static final int PRIMARY_KEY = 2;
    public static final int FOREIGN_KEY = 4;
    public static final int NULL_CONSTRAINT = 8;
    public static final int DATA_TYPE = 16;
    public static final int DATA_SIZE = 32;
    public static final int COLUMN_POSITION = 64;
    public static final int SCHEMA_AWARE = 128;
	public static final int SCHEMA_MERGING = 256;
	public static final int NONSCALAR_COMPOUND_KEY = 512;
	/**
	 * This is the only flag without a title in featureNames, which lists the other ten in
	 * ascending flag order.
	 */
	public static final int BAG_SEMANTICS = 1024;
    
    // Descriptive titles for each feature
    private static final String[] featureNames = { "Index", "Primary Key", "Foreign Key", "Null Constraints", "Data Type", "Data Size", "Column Number",
            "Schema Aware", "Schema Merging", "Nonscaler Compound Key" };
    
    //------------------------------------------------------------------------------------------------------------------------------
    
    public SQLModelDef () {
        distinctModels = true;
        setModelBaseName (MODEL_NAME);
    }
   
    
    /**
     * Returns the static array itself, shared by all instances.
     */
    public String[] getFeatureNames () {
        return featureNames;
    }
    
    /**
     * Both lengths are reset before counting, so a later call with fewer features shrinks them,
     * and they stay unchanged if super.setFeatures throws. The column length is 2 plus one for
     * each of NULL_CONSTRAINT, DATA_TYPE, DATA_SIZE and COLUMN_POSITION in use, the same four
     * optional schemes createAutoMedModel adds to a column; with only DATA_TYPE and DATA_SIZE it
     * is 4. The table length is 1, plus 1 for SCHEMA_AWARE, plus the unconditional 1, so 2 or 3.
     */
    public void setFeatures (int features) throws IntegrityException {
        super.setFeatures (features);
        columnSchemeLength = 2;
        if ((isFeatureInUse (NULL_CONSTRAINT))) columnSchemeLength++;
        if ((isFeatureInUse (DATA_TYPE))) columnSchemeLength++;
        if ((isFeatureInUse (DATA_SIZE))) columnSchemeLength++;
        if ((isFeatureInUse (COLUMN_POSITION))) columnSchemeLength++;
        
        tableSchemeLength = 1;
        if ((isFeatureInUse (SCHEMA_AWARE))) tableSchemeLength++;
        
        // IDs and a list of FieldObject IDs in a scheme
         tableSchemeLength++;
    }
    
    /**
     * Builds in a fixed order: the table first, then the column that references it, then the
     * optional primary key, index and foreign key constructs, which reference both. Any failure
     * leaves the partly built model in place and is rethrown with its cause.
     */
    public final void createAutoMedModel() {
        
      
        if (AutoMedWrapper.atDebugLevel(3))
            System.out.println ("Creating Model=" + automedModelName);
        
        try {
            automed = Model.createModel(automedModelName);
            automed.setBackgroundColor(automed_background_colour);
            
            automed_table = automed.createConstruct (
            		AUTOMED_SQL_MODEL_TABLE, 1, true);
            
            // The label's flag is the inverse of SCHEMA_MERGING, and the label comes before the
            // node name, so with SCHEMA_AWARE off the node name is the table's first scheme.
            if (isFeatureInUse(SCHEMA_AWARE))
                automed_table.addLabelScheme (!isFeatureInUse(SCHEMA_MERGING));
            

            automed_table.addNodeNameScheme();
            
            //------------------------------------------------------------------------
            
            automed_column = automed.createConstruct (AUTOMED_SQL_MODEL_COLUMN, 2, true);
            automed_column.addReferenceScheme (automed_table, 1, 1, true);
            automed_column.addNodeNameScheme();
            
            // Optional schemes are appended in the order null constraint, data type, data size,
            // column position, so a scheme's position depends on which earlier features are on.
            // For example, with DATA_SIZE on but NULL_CONSTRAINT and DATA_TYPE off, the size label
            // comes straight after the node name.
            if (isFeatureInUse(NULL_CONSTRAINT))
                automed_column.addConstraintScheme (false);
            if (isFeatureInUse(DATA_TYPE))
                automed_column.addLabelScheme (false); // data type
            if (isFeatureInUse (DATA_SIZE))
                automed_column.addLabelScheme (false); // data size
            if (isFeatureInUse (COLUMN_POSITION))
                automed_column.addLabelScheme (false); // column position

            // These three definitions are registered whether or not NULL_CONSTRAINT added the
            // constraint scheme.
            automed_column.setConstraintDefinition ("notnull", "U,0;M,0;M,1");
            automed_column.setConstraintDefinition ("null", "U,0;M,1");
            automed_column.setConstraintDefinition ("onetoone", "U,0;M,0;U,1;M,1");
            
            if (isFeatureInUse (PRIMARY_KEY)) {

                automed_primary_key =
                    automed.createConstruct (AUTOMED_SQL_MODEL_PRIMARY_KEY,
                                             4, true);
                automed_primary_key.setVertexDrawable (DrawRDBPrimaryKeyVertex.class.getName());
                automed_primary_key.setArcDrawable (DrawAMRDBPrimaryKeyArc.class.getName());
                automed_primary_key.setForegroundColor (automed_constraint_colour);
                automed_primary_key.setTextColor (automed_constraint_colour);
                
                automed_primary_key.addLabelScheme(1, 1, true); // supports naming a primary_key with a value
                // The table reference comes before the column reference, and that order is the one
                // the R,0 and M,1 terms of the definition below are written against.
                automed_primary_key.addReferenceScheme (automed_table, 1,1, true);
                // n:1 from primary key to columns
                automed_primary_key.addReferenceScheme (automed_column, 1, 0, true);
                automed_primary_key.setConstraintDefinition ("primary_key", "U,0;M,0;R,0;M,1");
            }
            
            // The scheme order is label, table reference, position label, order label, then column
            // reference. This mirrors the source model's index, with a column reference in place
            // of its final label.
            if (isFeatureInUse (INDEX)) {
                 automed_index =
                     automed.createConstruct (AUTOMED_SQL_MODEL_INDEX,
                                              4, true);

                 automed_index.setForegroundColor (automed_constraint_colour);
                 automed_index.setTextColor (automed_constraint_colour);
                 
                 automed_index.addLabelScheme(1, 1, true);
                 automed_index.addReferenceScheme (automed_table, 1, 1, false);
                 automed_index.addLabelScheme(1, 1, false); // Index Position
                 automed_index.addLabelScheme(1, 1, false); // Index Order
                 automed_index.addReferenceScheme (automed_column, 1, 0, false); // One index component can reference many columns
                 automed_index.setConstraintDefinition ("index", "U,1;M,1");
            }
            
            if (isFeatureInUse (FOREIGN_KEY)) {
                
                // Unlike the rel model's foreign key, this one starts with a label and references
                // columns with bounds 1,0 rather than 1,1; its four references still alternate
                // table and column.
                automed_foreign_key =
                    automed.createConstruct (AUTOMED_SQL_MODEL_FOREIGN_KEY,
                                             4, true);
                automed_foreign_key.setVertexDrawable (DrawRDBForeignKeyVertex.class.getName());
                automed_foreign_key.setArcDrawable (DrawAMRDBForeignKeyArc.class.getName());
                
                automed_foreign_key.setForegroundColor (automed_constraint_colour);
                automed_foreign_key.setTextColor (automed_constraint_colour);
                
                automed_foreign_key.addLabelScheme(1, 1, true); // supports labelling foreign keys
                // link from the table that is referenced--can be columns of same
                // table or of a different table (usually)
                automed_foreign_key.addReferenceScheme (automed_table, 1, 1, true);
                automed_foreign_key.addReferenceScheme (automed_column, 1, 0, true);
                // link from the column and table that hold the foreign key
                automed_foreign_key.addReferenceScheme (automed_table, 1, 1, true);
                automed_foreign_key.addReferenceScheme (automed_column, 1, 0, true);
                
                automed_foreign_key.setConstraintDefinition ("foreign_key", "I,1,3");
            }

            // Each entry names a parent registered earlier, and the third argument gives the base
            // type, with date and time using anyHdmType. int and int4 are separate siblings under
            // the root, and int2 hangs under int4.
            TypeHierarchy sqlTH = automed.getTypeHierarchy();
            sqlTH.addTypeToHierarchy (ROOT_TYPE_NAME, null, "anyHdmType");

            //Strings
            sqlTH.addTypeToHierarchy ("varchar", ROOT_TYPE_NAME, "string");
            sqlTH.addTypeToHierarchy ("char", "varchar", "string");
            sqlTH.addTypeToHierarchy ("bpchar", "varchar", "string");

            //numerics
            sqlTH.addTypeToHierarchy ("numeric", ROOT_TYPE_NAME, "numeric");
            sqlTH.addTypeToHierarchy ("float", "numeric", "float");
            sqlTH.addTypeToHierarchy ("float8", "float", "float");

            //datetimes
            sqlTH.addTypeToHierarchy ("date", ROOT_TYPE_NAME, "anyHdmType");
            sqlTH.addTypeToHierarchy ("time", ROOT_TYPE_NAME, "anyHdmType");

            //Single range of numbers
            sqlTH.addTypeToHierarchy ("int4", ROOT_TYPE_NAME, "integer");
            sqlTH.addTypeToHierarchy ("int", ROOT_TYPE_NAME, "integer");
            sqlTH.addTypeToHierarchy ("int2", "int4", "integer");

            //booleans
            sqlTH.addTypeToHierarchy ("bool", ROOT_TYPE_NAME, "boolean");

            //Integer Types
            sqlTH.addTypeToHierarchy ("INTEGER", "int", "integer");

            //Numeric
            sqlTH.addTypeToHierarchy ("NUMERIC", "numeric", "numeric");

            //Numeric
            sqlTH.addTypeToHierarchy ("FLOAT", "float", "float");

            //String Type
            sqlTH.addTypeToHierarchy ("VARCHAR_IGNORECASE", "varchar", "string");
                        
            // Reached only when nothing above threw, so a failed build leaves modelInUse as it
            // was.
            modelInUse = true;
            
        } catch (Exception e) {
            throw new InconsistentException ("Failed to create the " + automedModelName + " model", e);
        }
    }

    /**
     * The source model has no column construct, so its primary key, index and foreign key list
     * columns through label schemes with bounds 1,0 instead of references, and only their table
     * links are references.
     */
    public final void createModel() {
       if (AutoMedWrapper.atDebugLevel(3))
           System.out.println("Creating Model=" + modelName);
       try {
            sql = Model.createModel(modelName);
            sql.setBackgroundColor(source_background_colour);
            
            table = sql.createConstruct (SQL_MODEL_TABLE, 1, true);
            table.setVertexDrawable(DrawRDBTableVertex.class.getName());
            
            // Index 0
            if (isFeatureInUse(SCHEMA_AWARE)) {
                // Same rule as the AutoMed table: an optional first label whose flag is the
                // inverse of SCHEMA_MERGING.
                table.addLabelScheme (!isFeatureInUse (SCHEMA_MERGING));
            }
            table.addNodeNameScheme();
            
            // Two more labels follow the node name, so a source table has three or four schemes
            // depending on SCHEMA_AWARE.
            table.addLabelScheme( 1, 1, true);
            table.addLabelScheme( 0, -1, false);
            
            // Each optional construct is created only when its flag is on; when the flag is off,
            // its field keeps any value from an earlier call.
            if (isFeatureInUse (PRIMARY_KEY)) {
                primary_key = sql.createConstruct (
                     SQL_MODEL_PRIMARY_KEY, 4, true );
                primary_key.setVertexDrawable(DrawRDBPrimaryKeyVertex.class.getName());
                 primary_key.setArcDrawable(DrawRDBPrimaryKeyArc.class.getName());
                primary_key.setForegroundColor (source_constraint_colour);
                 primary_key.setTextColor (source_constraint_colour);

                // Index 0
                primary_key.addLabelScheme (1, 1, true); //definable from outside
                // Index 1
                primary_key.addReferenceScheme (table, 1, 1, true);
                // Index 2
                primary_key.addLabelScheme( 1, 0, true);
            }
            
            if (isFeatureInUse (INDEX)) {
                index = sql.createConstruct ( SQL_MODEL_INDEX, 4, true);
                index.setForegroundColor (source_constraint_colour);
                index.setTextColor (source_constraint_colour);
                // Index 0
                index.addLabelScheme(1, 1, true);
                // Index 1
                index.addReferenceScheme (table, 1, 1, false);
                // Index 2
                index.addLabelScheme(1, 1, false);// Index Position
                // Index 3
                index.addLabelScheme(1, 1, false); // Index Order
                // Index 4
                index.addLabelScheme(1, 0, false);
            }
            
            // After a leading label, a table reference and a column label pair repeat twice,
            // giving five schemes; unlike the AutoMed foreign key, the table references here carry
            // false.
            if (isFeatureInUse (FOREIGN_KEY)) {
                foreign_key = sql.createConstruct (
                    SQL_MODEL_FOREIGN_KEY, 4, true);
                 foreign_key.setVertexDrawable(DrawRDBForeignKeyVertex.class.getName());
               
                foreign_key.setArcDrawable(DrawRDBForeignKeyArc.class.getName());
                foreign_key.setForegroundColor (source_constraint_colour);
                foreign_key.setTextColor (source_constraint_colour);
                // Index 0
                foreign_key.addLabelScheme(1, 1, true);// definable outside
                // Index 1
                foreign_key.addReferenceScheme (table, 1, 1, false);
                // Index 2
                foreign_key.addLabelScheme(1, 0, false);
                // Index 3
                foreign_key.addReferenceScheme (table, 1, 1, false);
                //Index 4
                foreign_key.addLabelScheme(1, 0, false);
            }
       } catch (Exception e) {
            // The message names the sql model literally rather than using modelName.
            throw new InconsistentException ("Failed to create the sql model", e);
        }
    }
}
