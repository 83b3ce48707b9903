package uk.ac.ic.doc.automed.matching;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Scanner;

import uk.ac.evmerel.dcs.automed.wrappers.SQLWrapperTest;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.SQLModelDef;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.PostgresWrapperFactory;

/** The two PostgreSQL sources of the matching example, loaded and wrapped into schemas. */
class MatchingSources {
	static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

	/**
	 * Creates database db from the script in src/test/resources/matching and wraps it as a schema
	 * named after db and this process (runs on one repository at the same time keep apart).
	 */
	static Schema wrap(String db, String script) throws Exception {
		// The resource is null when the script is missing, and the Scanner then fails.
		try (Connection c = SQLWrapperTest.postgres(db);
				InputStream in = MatchingSources.class.getResourceAsStream("/matching/" + script)) {
			Statement st = c.createStatement();
			// The "\A" delimiter reads the whole script as one token. Splitting on ";" means a
			// semicolon inside a literal would split that statement.
			for (String sql : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";"))
				if (sql.replaceAll("--.*", "").trim().length() > 0)
					st.execute(sql);
		}
		String name = db + "_" + ProcessHandle.current().pid();
		// A schema left under the same name is retracted first, so the new wrap does not clash
		// with it.
		if (Schema.exists(name))
			Schema.retract(name);
		PostgresWrapperFactory f = new PostgresWrapperFactory();
		f.getModelDefinition().setFeatures(SQLModelDef.PRIMARY_KEY | SQLModelDef.FOREIGN_KEY);
		return AutoMedWrapper.selectNewAutoMedWrapper("postgres", "", null, "org.postgresql.Driver", SERVER + db, name, f)
				.getSchema();
	}
}
