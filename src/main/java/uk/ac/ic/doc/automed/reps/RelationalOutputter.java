package uk.ac.ic.doc.automed.reps;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.DSR;

/**
 * Creates relational tables for a schema on a JDBC database. An object of a link-nodal construct
 * that no other object but constraints references is a column of the table its scheme refers to
 * first; a constraint whose scheme refers to a table and then to columns of it is that table's
 * primary key. Columns are text.
 */
public class RelationalOutputter {
	private final Schema schema;
	private final String url;

	/**
	 * @param url the JDBC URL of the database (with its user, if any, as URL parameters); empty
	 *            for the database of the repository's HDM data source (DSR)
	 */
	public RelationalOutputter(Schema schema, String url) {
		this.schema = schema;
		this.url = url;
	}

	private static String name(SchemaObject so) {
		// Every character that is not a letter, digit or underscore becomes an underscore, so a
		// value "first name" gives the SQL name "first_name".
		return so.getValue().replaceAll("\\W", "_");
	}

	/** The CREATE TABLE statements, one per table. */
	public List getStatements() {
		// A LinkedHashMap keeps the tables in the order their first column is met, so the
		// statements follow the schema's object order.
		Map columns = new LinkedHashMap(); // table object -> list of column objects
		SchemaObject[] all = schema.getSchemaObjects();
		for (int i = 0; i < all.length; i++) {
			if (all[i].getConstruct().getConstructClass() != Construct.LINK_NODAL)
				continue;
			SchemaObject[] refs = all[i].getReferencedSchemaObjects();
			boolean leaf = true;
			SchemaObject[] deps = schema.getDependentSchemaObjects(all[i]);
			// An object with no dependents stays a leaf; a single dependent that is no constraint
			// rules it out as a column.
			for (int k = 0; k < deps.length; k++)
				leaf &= deps[k].getConstruct().getConstructClass() == Construct.CONSTRAINT;
			if (refs.length == 0 || !leaf)
				continue;
			// The first reference of a column's scheme is its table; later references are ignored
			// here.
			if (!columns.containsKey(refs[0]))
				columns.put(refs[0], new ArrayList());
			((List) columns.get(refs[0])).add(all[i]);
		}
		List result = new ArrayList();
		for (Map.Entry e : (Iterable<Map.Entry>) columns.entrySet()) {
			SchemaObject table = (SchemaObject) e.getKey();
			List cols = (List) e.getValue();
			StringBuffer sb = new StringBuffer("CREATE TABLE " + name(table) + " (");
			for (int i = 0; i < cols.size(); i++)
				sb.append(i > 0 ? ", " : "").append(name((SchemaObject) cols.get(i))).append(" varchar");
			String key = primaryKey(table, cols, all);
			if (key != null)
				sb.append(", PRIMARY KEY (").append(key).append(")");
			result.add(sb.append(")").toString());
		}
		return result;
	}

	/** The key columns of a constraint on table whose other references are its columns. */
	private static String primaryKey(SchemaObject table, List cols, SchemaObject[] all) {
		for (int i = 0; i < all.length; i++) {
			if (all[i].getConstruct().getConstructClass() != Construct.CONSTRAINT)
				continue;
			SchemaObject[] refs = all[i].getReferencedSchemaObjects();
			if (refs.length < 2 || refs[0] != table)
				continue;
			StringBuffer sb = new StringBuffer();
			boolean ok = true;
			// The loop stops at the first reference that is not a column of the table; a partly
			// built key is then dropped and the next constraint is tried.
			for (int k = 1; k < refs.length && ok; k++) {
				ok = cols.contains(refs[k]);
				sb.append(k > 1 ? ", " : "").append(name(refs[k]));
			}
			if (ok)
				return sb.toString();
		}
		return null;
	}

	/** Runs the CREATE TABLE statements on the database. */
	public void createRelationalTables() throws AutoMedException {
		// Only a connection opened from the URL is closed below; the HDM data source connection is
		// left open.
		boolean own = url != null && url.length() > 0;
		Connection c = null;
		try {
			c = own ? DriverManager.getConnection(url) : DSR.getDataSourceConnection("HDM");
			try (Statement st = c.createStatement()) {
				List ddl = getStatements();
				for (int i = 0; i < ddl.size(); i++)
					st.executeUpdate((String) ddl.get(i));
			}
		} catch (AutoMedException e) {
			// Passed on as it is, so a failure reported by DSR is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new AutoMedException("Cannot create the tables of schema " + schema.getName() + " on "
					+ (own ? url : "data source HDM"), e);
		} finally {
			try {
				// A close failure is ignored, so it does not hide whether the statements ran.
				if (own && c != null)
					c.close();
			} catch (SQLException e) {
				// the tables are made; the connection is dropped
			}
		}
	}
}
