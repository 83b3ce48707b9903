/*
 * Loads two PostgreSQL sources through MatchingSources, wraps them as schemas once for the class
 * and retracts them at the end. One test gives SQLIntegrator relationships between staff and
 * employee elements and runs its naming, merging and structural steps in that order. It then
 * queries the global schema, through the pathways, down to both sources. The other test runs the
 * MatchingTool window on the two schemas and reads its Semantic Rels table by walking the
 * component tree.
 */
package uk.ac.ic.doc.automed.matching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.editor.MatchingTool;
import uk.ac.ic.doc.automed.matching.relationships.Equivalence;
import uk.ac.ic.doc.automed.matching.relationships.Overlapness;
import uk.ac.ic.doc.automed.matching.relationships.SemanticRelationship;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;

/** The matching jobs on two wrapped PostgreSQL sources with overlapping tables. */
public class MatchingJobTest {
	/**
	 * Set in wrapSources and read by every test and by rel.
	 */
	private static Schema staff, employee;

	@BeforeClass
	public static void wrapSources() throws Exception {
		staff = MatchingSources.wrap("match_staff", "staff.sql");
		employee = MatchingSources.wrap("match_employee", "employee.sql");
	}

	@AfterClass
	public static void retractSources() {
		// Retracts by schema name, which removes the names, tied to this process, that
		// MatchingSources gave.
		Schema.retract(staff.getName());
		Schema.retract(employee.getName());
	}

	/**
	 * Looks both objects up by their scheme strings, staff's first and employee's second, matching
	 * the order of the schemas given to the integrator.
	 */
	private static SchemaElementPairRelationship rel(String a, String b, SemanticRelationship r) throws Exception {
		return new SchemaElementPairRelationship(SchemaElement.getElement(staff.getSchemaObject(a), false),
				SchemaElement.getElement(employee.getSchemaObject(b), false), r);
	}

	@Test
	public void integratorMergesIntoAGlobalSchemaWithAPathway() throws Exception {
		SQLIntegrator integrator = new SQLIntegrator();
		integrator.setSchemas(new Schema[] { staff, employee });
		integrator.setRelationships(new SchemaElementPairRelationship[] {
				rel("<<staff>>", "<<employee>>", Overlapness.INSTANCE),
				rel("<<staff,id>>", "<<employee,id>>", Equivalence.INSTANCE),
				rel("<<staff,name>>", "<<employee,name>>", Equivalence.INSTANCE),
				rel("<<dept,title>>", "<<department,title>>", Equivalence.INSTANCE) });
		// The three steps run in this order; after them the integrator's first schema is read as
		// the global one.
		integrator.resolveNamingConflicts();
		integrator.mergeSchemas();
		integrator.resolveStructuralConflicts();
		Schema global = integrator.getSchemas()[0];
		// The global schema holds department's city column and a staff_employee table named after
		// both source tables.
		assertTrue(global.containsSchemaObject("<<department,city>>"));
		assertTrue(global.containsSchemaObject("<<staff_employee,salary>>"));
		// A pathway with at least one transformation must lead from the employee source to the
		// global schema for the query below to reach it.
		assertTrue(Pathway.findShortestPathway(employee, global).getTransformations().length > 0);
		// the union table's extent, through the pathways down to both sources
		ASG q = new ASG("<<staff_employee,name>>");
		new QueryProcessor().process(q, global, new Schema[] { staff, employee }, "++", new QueryProcessorConfiguration());
		// Ids 5 to 8 appear twice because both sources hold those rows and the combined extent
		// keeps each copy.
		assertEquals("[{1,'Ann Lee'},{2,'Bob Stone'},{3,'Cy Ward'},{4,'Di Hart'},{5,'Ed King'},{6,'Flo Grant'},"
				+ "{7,'Gus Reed'},{8,'Hal Moss'},{5,'Ed King'},{6,'Flo Grant'},{7,'Gus Reed'},{8,'Hal Moss'},"
				+ "{9,'Ivy Pope'},{10,'Jo Nash'},{11,'Kim Cole'},{12,'Lu Bell'}]", q.toString());
	}

	/** The rows of the tool's "Semantic Rels" table: element - element: relationship. */
	private static java.util.List<String> semanticRels(MatchingTool tool) {
		// Searches only the first JTabbedPane in the window, then the first JTable inside its
		// Semantic Rels tab.
		JTabbedPane tabs = (JTabbedPane) find(tool.getContentPane(), JTabbedPane.class);
		JTable t = (JTable) find(tabs.getComponentAt(tabs.indexOfTab("Semantic Rels")), JTable.class);
		java.util.List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < t.getRowCount(); i++)
			rows.add(t.getValueAt(i, 0) + " - " + t.getValueAt(i, 2) + ": " + t.getValueAt(i, 1));
		return rows;
	}

	/** The first component of that type: c itself or one inside it. */
	public static Component find(Component c, Class<?> type) {
		// Searches depth first: c itself if it matches, otherwise the first match among its
		// children in order, or null when none matches.
		if (type.isInstance(c))
			return c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				Component f = find(child, type);
				if (f != null)
					return f;
			}
		return null;
	}

	@Test
	public void matchingToolShowsTheMatchedPairs() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		MatchingTool tool = new MatchingTool(false, staff, employee);
		tool.run();
		// every table and column pair of the two schemas gets a row; which relationship a pair gets
		// rests on the random instance samples of the existence modules, so only the pairs are fixed
		java.util.List<String> pairs = new java.util.ArrayList<String>();
		for (String row : semanticRels(tool))
			pairs.add(row.substring(0, row.lastIndexOf(':')));
		assertEquals(2 * 2 + 6 * 7, pairs.size());
		assertTrue(pairs.contains("<<staff>> - <<employee>>"));
		assertTrue(pairs.contains("<<dept,title>> - <<department,title>>"));
		// Closes the tool window so it does not outlive the test.
		tool.dispose();
	}
}
