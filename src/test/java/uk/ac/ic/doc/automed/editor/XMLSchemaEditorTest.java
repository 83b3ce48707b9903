/*
 * Runs the XML Schema editor in a child JVM against a PostgreSQL repository database made fresh
 * for each test. runEditor creates the database, writes a dsr.cfg that points four data sources at
 * it together with a small library .xsd, and launches main in a new process. main opens the file
 * through the editor's private file chooser, prints the resulting tree, clicks the named menu
 * items in turn, and exits in any case. The tests check that process's output and, for relational
 * output, the tables left in the database; both are skipped when headless.
 */
package uk.ac.ic.doc.automed.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.Assume;
import org.junit.Test;

import uk.ac.ic.doc.automed.DSRConfiguration;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.SQLModelDef;

/**
 * The XML Schema editor on a fresh repository database, in a JVM of its own: File > Open file,
 * then Transform and Output menu items.
 */
public class XMLSchemaEditorTest {

	/**
	 * A library holds unbounded books, each with a title, up to four authors (each with an aname
	 * and an aid attribute) and an isbn attribute; this nesting shapes both the expected tree and
	 * the expected tables.
	 */
	static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"library\">"
			+ "<xs:complexType><xs:sequence><xs:element name=\"book\" maxOccurs=\"unbounded\"><xs:complexType><xs:sequence>"
			+ "<xs:element name=\"title\" type=\"xs:string\"/><xs:element name=\"author\" maxOccurs=\"4\"><xs:complexType>"
			+ "<xs:sequence><xs:element name=\"aname\" type=\"xs:string\"/></xs:sequence>"
			+ "<xs:attribute name=\"aid\" type=\"xs:string\" use=\"required\"/></xs:complexType></xs:element>"
			+ "</xs:sequence><xs:attribute name=\"isbn\" type=\"xs:string\" use=\"required\"/></xs:complexType></xs:element>"
			+ "</xs:sequence></xs:complexType></xs:element></xs:schema>";

	/** args: the dsr.cfg, the .xsd, then menu items to click ("sql_30" makes that model first). */
	public static void main(String[] args) throws Exception {
		try {
			// Set before the editor is constructed, so the editor built next finds the generated
			// dsr.cfg as its default.
			DSRConfiguration.setDefaultConfigFileName(args[0]);
			XMLSchemaEditor editor = new XMLSchemaEditor();
			// The chooser and the tree are private fields, read by reflection; approving the
			// preselected file on the event thread does what choosing it in the dialog would.
			JFileChooser chooser = (JFileChooser) field(editor, "fileChooser");
			chooser.setSelectedFile(new File(args[1]));
			SwingUtilities.invokeAndWait(chooser::approveSelection);
			JTree tree = (JTree) field(editor, "leftTree");
			System.out.println("tree " + names(tree.getModel(), tree.getModel().getRoot()));
			for (String item : Arrays.asList(args).subList(2, args.length)) {
				// sql_30 is not a menu item: it builds the SQL model definition with features 30
				// before the menu items that follow it run.
				if (item.equals("sql_30")) {
					SQLModelDef d = new SQLModelDef();
					d.setFeatures(30);
					d.getAutoMedModel();
					continue;
				}
				// Any item in any menu whose text matches is clicked on the event thread;
				// separators come back as null and are skipped, and a name that matches nothing is
				// ignored.
				for (int m = 0; m < editor.getJMenuBar().getMenuCount(); m++) {
					JMenu menu = editor.getJMenuBar().getMenu(m);
					for (int i = 0; i < menu.getItemCount(); i++) {
						JMenuItem mi = menu.getItem(i);
						if (mi != null && mi.getText().equals(item))
							SwingUtilities.invokeAndWait(mi::doClick);
					}
				}
			}
		} catch (Throwable t) {
			// Errors are printed to standard output, which the parent reads; the finally exits so
			// that leftover Swing threads cannot keep the child running.
			t.printStackTrace(System.out);
		} finally {
			System.exit(0);
		}
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = XMLSchemaEditor.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Renders the subtree as node(child child ...), recursing into each child; a leaf prints only
	 * its name, as in aname.
	 */
	private static String names(TreeModel m, Object node) {
		StringBuilder sb = new StringBuilder(String.valueOf(node));
		for (int i = 0; i < m.getChildCount(node); i++)
			sb.append(i == 0 ? "(" : " ").append(names(m, m.getChild(node, i)));
		return m.getChildCount(node) == 0 ? sb.toString() : sb.append(")").toString();
	}

	/** Runs main on a new repository database db; its output. */
	static String runEditor(String db, String... items) throws Exception {
		// Skips the test where no display is available, since the editor window must be built.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "")) {
			// Connects to the postgres maintenance database because a database cannot be dropped
			// while it is being used; dropping and recreating gives each run an empty repository.
			c.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + db);
			c.createStatement().executeUpdate("CREATE DATABASE " + db);
		}
		File dir = Files.createTempDirectory("xsdeditor").toFile();
		StringBuilder cfg = new StringBuilder();
		// Writes one block per data source, each naming the driver, the URL of the new database
		// and a user, with blocks separated by a blank line.
		for (String ds : new String[] { "SSMDR", "MDR", "STR", "HDM" })
			cfg.append("datasource " + ds + "\njdbcdriver org.postgresql.Driver\njdbcurl jdbc:postgresql://127.0.0.1:5432/"
					+ db + "\nusername postgres\npassword\n\n");
		Files.write(new File(dir, "dsr.cfg").toPath(), cfg.toString().getBytes());
		File xsd = new File(dir, "lib.xsd");
		Files.write(xsd.toPath(), XSD.getBytes());
		// The child runs this class's main with the same java binary and class path as this JVM,
		// passing the cfg and xsd paths and then any menu items.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), XMLSchemaEditorTest.class.getName(),
				new File(dir, "dsr.cfg").getPath(), xsd.getPath()));
		cmd.addAll(Arrays.asList(items));
		// stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot
		// block the child.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	public void openFileOnAFreshRepositoryShowsTheTree() throws Exception {
		String out = runEditor("xsdeditortest");
		assertTrue(out, out.contains("tree library(library(book(book(title author(author(aname aid)) isbn))))"));
	}

	@Test
	public void outputRelationalSchemaCreatesTheTablesInTheHDMDataSource() throws Exception {
		String out = runEditor("xsdeditorreltest", "sql_30", "HDM to Relational", "Output Relational Schema");
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/xsdeditorreltest", "postgres", "")) {
			// Each entry is table:columns with the columns sorted and space-separated; the child's
			// output is the assertion message, so a failure shows what the editor printed.
			for (String t : new String[] { "library_book:author isbn title", "library_author:aid aname" }) {
				List<String> cols = new ArrayList<String>();
				ResultSet rs = c.getMetaData().getColumns(null, null, t.substring(0, t.indexOf(':')), null);
				while (rs.next())
					cols.add(rs.getString("COLUMN_NAME"));
				cols.sort(null);
				assertEquals(out, t.substring(t.indexOf(':') + 1), String.join(" ", cols));
			}
		}
	}
}
