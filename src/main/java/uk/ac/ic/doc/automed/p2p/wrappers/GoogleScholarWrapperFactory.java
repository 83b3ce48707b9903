/*
 * Describes a fixed single-table source to the SQL wrapper framework. populateSchema turns the
 * constant attributes table into schema objects for one publication table and its six columns. It
 * adds the schema name, null flags, data types, sizes and primary key only when the matching SQL
 * model feature is in use. newAutoMedWrapper supplies the wrapper whose schema gets populated.
 */
package uk.ac.ic.doc.automed.p2p.wrappers;

import java.util.ArrayList;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.SQLModelDef;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;
import uk.ac.ic.doc.automed.wrappers.SQLWrapperFactory;

/**
 * This class implements the GoogleScholarWrapper Factory.<br>
 * <br>
 *  <i>
 *  This class implements the abstract method defined in the SQLWrapperFactory.
 * </i>
 * 
 */
public class GoogleScholarWrapperFactory extends SQLWrapperFactory {
  
  /**
   * The schema name
   */
  private static final String schemaName = "GoogleScholar";
  
  /**
   * The table name 
   */
  private static final String tableName = "publication";
  
  /**
   * Attributes for the publication table:<br>
   *  
   * href
   * <p>title
   * <p>authors
   * <p>pubVenue
   * <p>dateYear
   * <p>citedBy 
   */
  private static final String[][] attributes = {
    {"href", "notnull", "-1", "varchar"},
    {"title", "notnull", "-1", "varchar"},
    {"authors", "notnull", "-1", "varchar"},
    {"pubVenue", "null", "-1", "varchar"},
    {"dateYear", "null", "-1", "integer"},
    {"citedBy", "null", "-1", "integer"}
  };

   /**
    * The table object is built first because every column and the key refer to it; any exception
    * inside is rethrown as an InconsistentException naming the schema.
    */
   @Override
protected void populateSchema(AutoMedWrapper wrapper)
      throws DataSourceException {
    
        String columnName, columnSize, dataType, nullable;
        
        try{
        // Runs before any modelDef feature check below.
        this.getModel();
        
        Schema schema = wrapper.getSchema();
        
        // The table scheme is [schema name, table name] when the schema-aware feature is on, else
        // just [table name]; for example ["GoogleScholar", "publication"] or ["publication"].
        ArrayList tableScheme = new ArrayList();
        /* schema name feature */
        if(modelDef.isFeatureInUse(SQLModelDef.SCHEMA_AWARE))
          tableScheme.add(GoogleScholarWrapperFactory.schemaName);
        
        /* Adding publication table */
        tableScheme.add(GoogleScholarWrapperFactory.tableName);
        SchemaObject tableInstance = schema.createSchemaObject(table, tableScheme.toArray());
        
        ArrayList columnInstances = new ArrayList();
        int i;
        for(i = 0; i < attributes.length; i++) {
          String[] col = attributes[i];
          
          columnName = col[0];
          nullable = col[1];
          columnSize = col[2];
          dataType = col[3];
          
          // Items go in a fixed order: table, name, then nullability, type and size as features
          // allow. This differs from the column order of attributes; for example, href with all
          // three features gives [table, "href", "notnull", "varchar", "-1"].
          ArrayList columnScheme = new ArrayList();
          columnScheme.add(tableInstance);
          columnScheme.add(columnName);
          if(modelDef.isFeatureInUse(SQLModelDef.NULL_CONSTRAINT))
            columnScheme.add(nullable);
          
          if(modelDef.isFeatureInUse(SQLModelDef.DATA_TYPE))
            columnScheme.add(dataType);
  
          if(modelDef.isFeatureInUse(SQLModelDef.DATA_SIZE))
            columnScheme.add(columnSize);
          columnInstances.add(schema.createSchemaObject(column, columnScheme.toArray()));
        }            
        
        /* primary key feature */
        if(modelDef.isFeatureInUse(SQLModelDef.PRIMARY_KEY)) {
          // The key is named publication_pk and covers only the first listed column, href.
          ArrayList pkColumns = new ArrayList();
          String pkName = tableName + "_pk";
          pkColumns.add(pkName);
          pkColumns.add(tableInstance);
          pkColumns.add(columnInstances.get(0));
          if(pkColumns.size() > 2)
            schema.createSchemaObject(primary_key, pkColumns.toArray());          
        }
              
        schema.setBackgroundColor(SQLModelDef.source_background_colour);
        
        }catch(Exception e)
        {
         throw new InconsistentException("Failed to populate schema: " + GoogleScholarWrapperFactory.schemaName, e);            
        }
    }

    @Override
    protected AutoMedWrapper newAutoMedWrapper() {
        return new GoogleScholarWrapper();
    }
}
