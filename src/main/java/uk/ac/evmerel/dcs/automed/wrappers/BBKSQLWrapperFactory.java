package uk.ac.evmerel.dcs.automed.wrappers;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.modelmanagement.BBKSQLModelDef;
import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * A wrapper factory which can extract schema information from an SQL
 * data source via a java.sql.DatabaseMetaData object.
 */
public class BBKSQLWrapperFactory extends AutoMedWrapperFactory {
	// Used for logging
	protected Logger _logger = QProcLogger.getLogger();

	/**
	 * AutoMed constructs representing elements of every AutoMedSQL Schema
	 * object.
	 */
	Construct automed_table, automed_column;

	/* The following constructs are only set when the model uses the
	   corresponding feature; otherwise they are null. */
	Construct automed_primary_key, automed_foreign_key, automed_index;

	/**
	 * An AutoMed Model object representing the AutoMedSQL data model.
	 * <p/>
	 * This is initialised by a call to getModel().
	 */
	protected Model automedsql;

	public BBKSQLWrapperFactory() {
		modelDef = new BBKSQLModelDef();
	}

	@Override
	protected AutoMedWrapper newAutoMedWrapper() {
		return new BBKSQLWrapper();
	}

	/**
	 * Gets an AutoMed Model object representing the data model used by this
	 * Wrapper to represent an SQL schema.
	 */
	@Override
	public Model getModel() {
		return getAutoMedModel();
	}

	@Override
	public final Model getAutoMedModel() {
		// create model if not existing yet
		try {
			// The model is created only when it does not exist yet, so later calls reuse the
			// stored model and only refresh the construct fields below.
			if (!Model.exists(modelDef.getAutoMedModelName()))
				modelDef.createAutoMedModel();
			try {   // now make sure that the model contains all constructs that
				// this wrapper required
				automedsql = Model.getModel(modelDef.getAutoMedModelName());
				automed_column = automedsql.getConstruct("column");
				automed_table = automedsql.getConstruct("table");
				// PRIMARY_KEY selects primary_key, FOREIGN_KEY foreign_key and INDEX index. A field stays null
				// when its feature is off, so code using it must check isFeatureInUse first.
				automed_primary_key = modelDef.isFeatureInUse(BBKSQLModelDef.PRIMARY_KEY) ? automedsql.getConstruct("primary_key") : null;
				automed_foreign_key = modelDef.isFeatureInUse(BBKSQLModelDef.FOREIGN_KEY) ? automedsql.getConstruct("foreign_key") : null;
				automed_index = modelDef.isFeatureInUse(BBKSQLModelDef.INDEX) ? automedsql.getConstruct("index") : null;
			} catch (Exception ie) {
				// Any failed construct lookup is reported as the model lacking constructs, naming
				// the AutoMed model.
				throw new InconsistentException("Constructs missing from " + "Model=" + modelDef.getAutoMedModelName(), ie);
			}
		} catch (InconsistentException ie) {
			// This is rethrown unchanged so that the outer handler does not rewrap the message as
			// a creation failure.
			throw ie;
		} catch (Exception ae) {
			throw new InconsistentException("Failed to create " + modelDef.getModelName() + " that the wrapper requires", ae);
		}
		return automedsql;
	}

	/**
	 * Returns the AutoMed Schema object held by the specified wrapper.
	 *
	 * @param wrapper    the AutoMedWrapper being used to represent this database.
	 * @param schemaName the name of the schema
	 */
	@Override
	public Schema createAutoMedSchema(AutoMedWrapper wrapper, String schemaName) {
		try {
			return wrapper.getSchema();
		} catch (NotFoundException e) {
			throw new InconsistentException("AutoMed Wrapper does not contain a Schema", e);
		}
	}

	/**
	 * Populates the AutoMed Schema object of the specified AutoMedWrapper
	 * using schema information from the JDBC DatabaseMetaData of the
	 * wrapper's connection.
	 */
	@Override
	protected void populateSchema(AutoMedWrapper wrapper) throws DataSourceException {
		try {
			// Called first so that automed_table, automed_column and the optional constructs are
			// set before createSchemaObject uses them.
			getModel();
            /*
             * populate schema with tables and columns; the set of columns
             * objects for a table is kept to create other types of objects
             * later (e.g. PKs).
             */
			DatabaseMetaData md = ((BBKSQLWrapper) wrapper).getJDBCConnection().getMetaData();
			String schema = getDefaultSchemaName(wrapper);

			// Keys look like "public.emp" for tables and "public.emp.id" for columns. The foreign
			// key pass below finds objects by these exact strings.
			Map newSchemaObjects = new HashMap(); // [ SchemaName.Tablename |
			// SchemaName.TableName.Column ]
			// -> SchemaObject

			ResultSet rs = getTableList(md, schema);
			while (rs.next()) {
				String schemaName = safeIQL(rs.getString(2));
				String tableName = safeIQL(rs.getString(3));
				String tableType = rs.getString(4);

				List columnsSO = new ArrayList();
				List columnsNames = new ArrayList();

				// Any table type containing "system", in any letter case, is skipped along with
				// its columns.
				if (tableType != null && tableType.toLowerCase().indexOf("system") > -1) {
					_logger.fine("Ignoring system table");
					continue;
				}
				SchemaObject tableSO = wrapper.getSchema().createSchemaObject(automed_table, new Object[]{tableName});
				newSchemaObjects.put(schemaName + "." + tableName, tableSO);

				// columnsSO and columnsNames are filled at matching positions, so indexOf on a
				// name gives that column's schema object.
				ResultSet rsCol = md.getColumns(null, schemaName, tableName, "%");
				while (rsCol.next()) {
					String columnName = safeIQL(rsCol.getString(4));
					SchemaObject colSO = wrapper.getSchema().createSchemaObject(automed_column, columnScheme(tableSO, columnName, rsCol));
					newSchemaObjects.put(schemaName + "." + tableName + "." + columnName, colSO);
					columnsSO.add(colSO);
					columnsNames.add(columnName);
				}
				rsCol.close();

				// first PKs
				int i = 0;
				if (modelDef.isFeatureInUse(BBKSQLModelDef.PRIMARY_KEY)) {
					ResultSet rsPK = md.getPrimaryKeys(null, schemaName, tableName);
					while (rsPK.next()) {
						i++;
						String pkColumnName = safeIQL(rsPK.getString(4));
						// Every key row of a table uses the same name, so a two-column key gives
						// two objects named "emp_pkey".
						String pkName = tableName + "_pkey";

						// A key column missing from the listed columns gives index -1, and get()
						// then throws. The outer catch reports this as a DataSourceException.
						wrapper.getSchema().createSchemaObject(automed_primary_key, new Object[]{pkName, tableSO, columnsSO.get(columnsNames.indexOf(pkColumnName))});
					}
				}
			}

//	foreign keys: delayed because must be able to link with PKs defined
//	above
			if (modelDef.isFeatureInUse(BBKSQLModelDef.FOREIGN_KEY)) {
				// This runs after all tables are read, so newSchemaObjects already holds every
				// table and column that a key row can name.
				ResultSet fkrs = md.getTables(null, schema, "%", new String[]{"TABLE"});

				while (fkrs.next()) {
					Map allFKs = new HashMap(); // <FKConstraintName,List<FK
					// cols>>
					Map allFKPKs = new HashMap(); // <FKConstraintName,List<PK
					// cols>>

					String tableName = safeIQL(fkrs.getString(3));

					ResultSet rsFK = md.getExportedKeys(null, schema, tableName);
					while (rsFK.next()) {

						// (1) FK properties
						String fkName = safeIQL(rsFK.getString(12)); // FK name
						String pkSchemaName = safeIQL(rsFK.getString(2)); // PK
						// schema
						// name
						String pkTableName = safeIQL(rsFK.getString(3)); // PK
						// table
						// name
						String pkColumnName = safeIQL(rsFK.getString(4)); // PK
						// column
						// name
						String fkSchemaName = safeIQL(rsFK.getString(6)); // FK
						// schema
						// name
						String fkTableName = safeIQL(rsFK.getString(7)); // FK
						// table
						// name
						String fkColumnName = safeIQL(rsFK.getString(8)); // FK
						// column
						// name
						int pos = rsFK.getInt(9) + 1; // key sequence number
						// :0,1,2,..

						if (pkColumnName.equals("")) continue;

						// (2) delayed creation of FK objects
						_logger.fine("Found FK row " + fkName + "," + pkSchemaName + "," + pkTableName + "," + pkColumnName + "," + fkSchemaName + "," + fkTableName + "," + fkColumnName + "," + pos);

						// A constraint without a name falls back to "<table>_fk".
						if (fkName == null)
							fkName = tableName + "_fk";

						String fkOriginalName = fkName;
						// The map key is prefixed with both table names, e.g. "dept_emp_fk1". The
						// unprefixed name is what ends up in the object.
						fkName = pkTableName + "_" + fkTableName + "_" + fkName;

						// The first row of a constraint starts both lists. PKList is cloned when
						// it holds only the name, so FK list = [name, fkTable] and PK list =
						// [name, pkTable].
						if (!allFKs.containsKey(fkName)) {
							ArrayList FKList = new ArrayList();
							FKList.add(fkOriginalName);
							ArrayList PKList = (ArrayList) FKList.clone();
							FKList.add(newSchemaObjects.get(fkSchemaName + "." + fkTableName));
							allFKs.put(fkName, FKList);

							PKList.add(newSchemaObjects.get(pkSchemaName + "." + pkTableName));
							allFKPKs.put(fkName, PKList);
						}

						ArrayList FKList = (ArrayList) allFKs.get(fkName);
						// Each row adds one column to each list, in the order the driver returns
						// the rows.
						FKList.add(newSchemaObjects.get(fkSchemaName + "." + fkTableName + "." + fkColumnName));

						ArrayList PKList = (ArrayList) allFKPKs.get(fkName);
						PKList.add(newSchemaObjects.get(pkSchemaName + "." + pkTableName + "." + pkColumnName));

					}
					// FKs that contain more than 1 column appear as a row
					// group in the ResultSet: createSchemaObject() the FK once
					// all rows from the same group are recovered.
					Object[] fklist = allFKs.keySet().toArray();
					for (int j = 0; j < fklist.length; j++) {
						List fkscheme = (List) allFKs.get(fklist[j]);
						List pkscheme = (List) allFKPKs.get(fklist[j]);
						// Removing the second copy of the name gives [name, fkTable, fkCols...,
						// pkTable, pkCols...]. A two-column key has 1+1+2+1+2 = 7 elements.
						pkscheme.remove(0);
						fkscheme.addAll(pkscheme);
						Object[] a = fkscheme.toArray();
						for (int k = 0; k < a.length; k++)
							_logger.fine("FK[" + k + "]=" + a[k]);

						wrapper.getSchema().createSchemaObject(automed_foreign_key, a);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including a missing key column, becomes a DataSourceException that
			// carries only the cause's text.
			throw new DataSourceException("Error while populating schema." + e);
		}
	}

	/**
	 * The scheme of a column object: its table and name, then the items the model's features add
	 * to a column, in the model's order: not-null constraint ("notnull" or "null"), data type,
	 * size and position.
	 */
	protected Object[] columnScheme(SchemaObject tableSO, String columnName, ResultSet rsCol) throws SQLException {
		List scheme = new ArrayList();
		scheme.add(tableSO);
		scheme.add(columnName);
		if (modelDef.isFeatureInUse(BBKSQLModelDef.NULL_CONSTRAINT))
			scheme.add(rsCol.getInt(11) == DatabaseMetaData.columnNoNulls ? "notnull" : "null");
		if (modelDef.isFeatureInUse(BBKSQLModelDef.DATA_TYPE))
			scheme.add(rsCol.getString(6));
		if (modelDef.isFeatureInUse(BBKSQLModelDef.DATA_SIZE))
			scheme.add(String.valueOf(rsCol.getInt(7)));
		if (modelDef.isFeatureInUse(BBKSQLModelDef.COLUMN_POSITION))
			scheme.add(String.valueOf(rsCol.getInt(17)));
		return scheme.toArray();
	}

	public String getDefaultSchemaName(AutoMedWrapper wrapper) {
		// A null schema name means getTables and getExportedKeys do not filter by schema.
		return null;
	}

	/**
	 * Only the "TABLE" type is requested, so views are not read. Subclasses override this to
	 * change the table source.
	 */
	protected ResultSet getTableList(DatabaseMetaData md, String schema) throws SQLException {
		return md.getTables(null, schema, "%", new String[]{"TABLE"});
	}

}
