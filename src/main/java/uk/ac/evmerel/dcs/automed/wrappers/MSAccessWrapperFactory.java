package uk.ac.evmerel.dcs.automed.wrappers;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.TypeMismatchException;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

public class MSAccessWrapperFactory extends BBKSQLWrapperFactory {
	@Override
	public String getDefaultSchemaName(AutoMedWrapper wrapper) {
		return "public";
	}

	@Override
	protected AutoMedWrapper newAutoMedWrapper() {
		return new MSAccessWrapper();
	}

	/**
	 * Same flow as the parent, except that primary keys come from unique index information instead
	 * of getPrimaryKeys.
	 */
	@Override
	protected void populateSchema(AutoMedWrapper wrapper) throws DataSourceException {
		try {
			getModel();

			// populate schema with tables and columns; the set of columns
			// objects for a table is kept

			// to create other types of objects later (e.g. PKs).

			DatabaseMetaData md = ((BBKSQLWrapper) wrapper).getJDBCConnection().getMetaData();

			String schema = getDefaultSchemaName(wrapper);

			// [ SchemaName.Tablename | SchemaName.TableName.Column ] ->
			// SchemaObject
			Map newSchemaObjects = new HashMap();

			ResultSet rs;

			rs = getTableList(md, schema);

			while (rs.next()) {
				String schemaName = safeIQL(rs.getString(2));

				String tableName = safeIQL(rs.getString(3));

				String tableType = rs.getString(4);
				List columnsSO = new ArrayList();
				List columnsNames = new ArrayList();
				if (tableType != null && tableType.toLowerCase().indexOf("system") > -1) {
					_logger.fine("Ignoring system table");

					continue;
				}
				SchemaObject tableSO = wrapper.getSchema().createSchemaObject(automed_table, new Object[] { tableName });

				newSchemaObjects.put(schemaName + "." + tableName, tableSO);

				ResultSet rsCol = md.getColumns(null, schemaName, tableName, "%");

				while (rsCol.next()) {
					String columnName = safeIQL(rsCol.getString(4));

					SchemaObject colSO = wrapper.getSchema().createSchemaObject(automed_column, new Object[] { tableSO, columnName });

					newSchemaObjects.put(schemaName + "." + tableName + "." + columnName, colSO);

					columnsSO.add(colSO);

					columnsNames.add(columnName);

				}

				rsCol.close();

				// Unlike the parent, this runs without checking whether feature 2 is in use.
				insertPrimaryKeys(md, schemaName, tableName, wrapper, tableSO, columnsSO, columnsNames);

			}

			// schema with tables and columns has been written

			// foreign keys
			if (modelDef.isFeatureInUse(4)) {
				// This pass lists tables the same way as the table list above, ignoring the
				// schema.
				ResultSet fkrs = getTableList(md, schema);

				while (fkrs.next()) {
					HashMap allFKs = new HashMap(); // <FKConstraintName,List<FK
					// cols>>

					HashMap allFKPKs = new HashMap(); // <FKConstraintName,List<PK
					// cols>>

					String tableName = safeIQL(fkrs.getString(3));

					ResultSet rsFK = md.getExportedKeys(null, fkrs.getString(2), tableName);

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

						if (pkColumnName.equals(""))
							continue;

						// (2) delayed creation of FK objects

						_logger.fine("Found FK row " + fkName + "," + pkSchemaName + "," + pkTableName + "," + pkColumnName + "," + fkSchemaName + "," + fkTableName + "," + fkColumnName + "," + pos);

						if (fkName == null)
						fkName = tableName + "_fk";

						String fkOriginalName = fkName;

						// The key is prefixed with both table names to keep same-named constraints
						// on different table pairs apart. The unprefixed name goes into the
						// object.
						fkName = pkTableName + "_" + fkTableName + "_" + fkName;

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

						FKList.add(newSchemaObjects.get(fkSchemaName + "." + fkTableName + "." + fkColumnName));

						ArrayList PKList = (ArrayList) allFKPKs.get(fkName);

						PKList.add(newSchemaObjects.get(pkSchemaName + "." + pkTableName + "." + pkColumnName));

					}

					// FKs that contain more than 1 column appear as a row
					// group in the ResultSet: createSchemaObject() the FK once
					// all rows from the same group are recovered.

					Object[] fklist = allFKs.keySet().toArray();

					for (int j = 0; j < fklist.length; j++) {
						ArrayList fkscheme = (ArrayList) allFKs.get(fklist[j]);

						ArrayList pkscheme = (ArrayList) allFKPKs.get(fklist[j]);

						// Removes the second copy of the name, so the array reads [name, fkTable,
						// fkCols..., pkTable, pkCols...].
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
			throw new DataSourceException("Error while populating schema." + e);
		}
	}

	// Return the tables in the Database :
	@Override
	protected ResultSet getTableList(DatabaseMetaData md, String schema) throws SQLException {
		// The schema argument is ignored, so tables from every schema are listed.
		return md.getTables(null, null, "%", new String[] { "TABLE" });
	}

	// Returns a Key info for a specific table :
	protected ResultSet getPrimaryKeys(DatabaseMetaData md, String schemaName, String tableName) throws SQLException {

		// The two true flags request unique indexes only and allow approximate statistics.
		return md.getIndexInfo(null, null, tableName, true, true);

	}

	// insert the Primary keys for table in the schema

	protected void insertPrimaryKeys(DatabaseMetaData md, String schemaName, String tableName, AutoMedWrapper wrapper, SchemaObject tableSO, List columnsSO, List columnsNames)
			throws SQLException, TypeMismatchException, IntegrityException, NotFoundException {
		String pkName;

		ArrayList pkColumns = new ArrayList();
		// The list starts as [name, table] and key columns are appended after these two.
		pkName = tableName + "_pk";
		pkColumns.add(pkName);
		pkColumns.add(tableSO);

		ResultSet rset = md.getIndexInfo(null, null, tableName, true, true);

		Schema s = wrapper.getSchema();

		while (rset.next()) {

			String idx = rset.getString(6);

			String key_colname;

			// The key is recognised by an index named "PrimaryKey", in any letter case. Column 6
			// is the index name and column 9 the column name.
			if (idx != null && idx.equalsIgnoreCase("PrimaryKey")) {
				key_colname = safeIQL(rset.getString(9));
				// The column is looked up in the schema as "<<table,column>>" instead of through
				// columnsSO, and the name here is passed through safeIQL as when columns were created.
				pkColumns.add(s.getSchemaObject("<<" + tableName + "," + key_colname + ">>"));
			}

		}

		rset.close();

		if (pkName != null)
			pkColumns.set(0, pkName);

		// More than two elements means at least one key column was found. A table without one gets
		// no key object.
		if (pkColumns.size() > 2)

			wrapper.getSchema().createSchemaObject(automed_primary_key, pkColumns.toArray());

	}

}
