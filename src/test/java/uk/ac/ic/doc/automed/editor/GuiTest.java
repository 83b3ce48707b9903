/*
 * Tests the editor: reading the menu configuration, calling user actions by class and method name
 * through Gui.dispatch, checking an action's preconditions on schema objects, and wrapping a
 * database with the wrap dialog's MariaDB settings. echo and broken are dispatch targets: echo
 * hands back its second argument and broken throws. The test that builds the dialog needs a
 * display and is skipped when there is none.
 */
package uk.ac.ic.doc.automed.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Iterator;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

import uk.ac.ic.doc.automed.modelmanagement.mapping.HDMTransformations;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.ModelTest;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;

/**
 * The editor's menu configuration and its dispatch of user actions by reflection (headless), and
 * the wrap dialog's report of a failure (with a display).
 */
public class GuiTest {

	/**
	 * Takes the Gui and the argument array and puts args[1] in the result, so the dispatch test
	 * can check that the very object it passed comes back.
	 */
	public static UserActionResult echo(Gui gui, Object[] args) {
		UserActionResult r = new UserActionResult();
		r.setResultObj(args[1]);
		return r;
	}

	/**
	 * Takes only the argument array and throws a ConfigException that names its length; the
	 * dispatch test expects it back wrapped in an InvocationTargetException.
	 */
	static UserActionResult broken(Object[] args) throws ConfigException {
		throw new ConfigException("broken " + args.length);
	}

	/** The wrap dialog's MySQL / MariaDB choice: its driver, url, factory and features. */
	@Test
	public void wrapDialogsMariaDBChoiceWrapsTheDatabase() throws Exception {
		// The MySQL / MariaDB row of KINDS: driver at index 1, URL at 2, factory class at 3 and
		// features at 4.
		String[] k = WrapperToolDialog.KINDS[1];
		// Creates a table through the same URL the dialog would use, so the database has something
		// to wrap.
		try (Connection c = DriverManager.getConnection(k[2], "root", "")) {
			c.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS dlgemp (id INT PRIMARY KEY, name VARCHAR(20))");
		}
		// Repeats the steps of WrapperToolDialog.wrap without the dialog: the factory is made from
		// its class name, its features are set, a wrapper is selected and its schema is read.
		AutoMedWrapperFactory f = (AutoMedWrapperFactory) Class.forName(k[3]).getDeclaredConstructor().newInstance();
		f.getModelDefinition().setFeatures(Integer.parseInt(k[4]));
		if (Schema.exists("dlgtest_source"))
			Schema.retract("dlgtest_source");
		Schema s = AutoMedWrapper.selectNewAutoMedWrapper("root", "", null, k[1], k[2], "dlgtest_source", f).getSchema();
		assertTrue(s.contains("<<dlgemp,name>>"));
	}

	/** A failed wrap reports into a window the modal wrap dialog owns, so the report takes input. */
	@Test
	public void wrapDialogsFailureIsReportedInAWindowItOwns() throws Exception {
		// A Swing dialog cannot be built without a display, so the test is skipped there.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		WrapperToolDialog d = new WrapperToolDialog(null);
		// Pressing Wrap with an empty schema name makes wrap throw, so actionPerformed keeps the
		// dialog open and shows a ReportException that the dialog owns.
		d.actionPerformed(new ActionEvent(d.ok, ActionEvent.ACTION_PERFORMED, "Wrap"));
		Window[] owned = d.getOwnedWindows();
		// Exactly one owned window, the report; the test disposes it together with the dialog.
		assertEquals(1, owned.length);
		assertTrue(owned[0] instanceof ReportException);
		owned[0].dispose();
		d.dispose();
	}

	@Test
	public void shippedMenusListTheFifteenTransformations() throws Exception {
		// Reads the menu file shipped on the class path; it has to hold 15 ACTION entries.
		List l = Gui.readMenuConfig(new BufferedReader(new InputStreamReader(
				Gui.class.getClassLoader().getResourceAsStream(Gui.MENU_FILE))));
		int actions = 0;
		for (Iterator i = l.iterator(); i.hasNext(); ) {
			Gui.MenuEntry e = (Gui.MenuEntry) i.next();
			if (e.kind.equals(Gui.ACTION)) actions++;
		}
		assertEquals(15, actions);
		try {
			// The first line is a comment, the second has the accepted kind tool and the third has
			// the unknown kind menu; the error names line number 3, so the comment line is
			// counted.
			Gui.readMenuConfig(new BufferedReader(new StringReader("# menus\ntool | X | a.B | m\nmenu | Y | a.B | m\n")));
			fail();
		} catch (ConfigException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unknown entry kind \"menu\" at line number 3"));
		}
	}

	@Test
	public void actionsAreCalledByReflectionAndTheirFaultsComeWrapped() throws Exception {
		Object o = new Object();
		// dispatch finds echo by class and method name; the Gui argument is null.
		UserActionResult r = Gui.dispatch(null, GuiTest.class.getName(), "echo", new Object[] { "schema", o });
		assertSame(o, r.getResultObj());
		try {
			Gui.dispatch(null, GuiTest.class.getName(), "broken", new Object[] { "a", "b" });
			fail();
		} catch (InvocationTargetException e) {
			assertEquals("broken 2", e.getCause().getMessage());
		}
	}

	@Test
	public void reverseEdgeIsOfferedOnlyForAnEdgeWhoseLastNodeHasOtherEdges() throws Exception {
		String t = Long.toString(System.nanoTime());
		Model m = ModelTest.makeModel("gt" + t);
		Construct node = m.getConstruct("node"), edge = m.getConstruct("edge");
		Schema s = Schema.createSchema("gt" + t);
		SchemaObject person = s.createSchemaObject(node, new Object[] { "person" });
		SchemaObject name = s.createSchemaObject(node, new Object[] { "person_name" });
		SchemaObject dept = s.createSchemaObject(node, new Object[] { "dept" });
		SchemaObject dname = s.createSchemaObject(node, new Object[] { "dept_name" });
		SchemaObject attr = s.createSchemaObject(edge, new Object[] { "_", person, name });
		SchemaObject works = s.createSchemaObject(edge, new Object[] { "works_in", person, dept });
		s.createSchemaObject(edge, new Object[] { "_", dept, dname });
		// An action entry for reverseEdge of HDMTransformations that takes schemas as its
		// arguments.
		Gui.MenuEntry reverse = new Gui.MenuEntry(Gui.ACTION, "Reverse edge", HDMTransformations.class.getName(), "reverseEdge", Gui.ARG_SCHEMAS);
		// dept, the last node of works_in, also has the edge to dept_name, so reversing works_in
		// is offered.
		assertTrue(Gui.preconditionsHold(reverse, new Object[] { s, dept, works }));
		// person_name has no edge other than attr, so reversing attr is not offered.
		assertFalse(Gui.preconditionsHold(reverse, new Object[] { s, name, attr }));
		// Without an edge among the arguments the precondition does not hold.
		assertFalse(Gui.preconditionsHold(reverse, new Object[] { s, dept }));
	}
}
