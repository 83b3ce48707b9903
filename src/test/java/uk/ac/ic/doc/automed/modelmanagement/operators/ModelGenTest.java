/*
 * Builds a small SQL schema in the repository and runs ModelGen on it, checking the intermediate
 * HDM schema and the schemas produced in the SQL and XML Schema models. The objects helper turns a
 * schema into one sorted string, so each check is a single string comparison.
 */
package uk.ac.ic.doc.automed.modelmanagement.operators;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import uk.ac.ic.doc.automed.modelmanagement.modeldef.SQLModelDef;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.XMLSchemaModelDef;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Model translation of a stored SQL schema (table emp with columns name and dept) through HDM.
 */
public class ModelGenTest {

	/**
	 * Creates a fresh schema in the AutoMed SQL model with both key features: a table emp and two
	 * columns. A column's scheme holds the table object itself, not its name.
	 */
	private static Schema emp() throws Exception {
		SQLModelDef d = new SQLModelDef();
		d.setFeatures(SQLModelDef.PRIMARY_KEY | SQLModelDef.FOREIGN_KEY);
		Model sql = d.getAutoMedModel();
		Schema s = Schema.createSchema("mg" + System.nanoTime());
		SchemaObject emp = s.createSchemaObject(sql.getConstruct("table"), new Object[] { "emp" });
		Construct column = sql.getConstruct("column");
		s.createSchemaObject(column, new Object[] { emp, "name" });
		s.createSchemaObject(column, new Object[] { emp, "dept" });
		return s;
	}

	/** The objects of s as "construct scheme", sorted. */
	private static String objects(Schema s) {
		SchemaObject[] sos = s.getSchemaObjects();
		String[] l = new String[sos.length];
		for (int i = 0; i < l.length; i++)
			l[i] = sos[i].getConstruct().getName() + " " + sos[i].getSchemeNamesString(true);
		// Sorting removes any dependence on the order in which the schema returns its objects.
		Arrays.sort(l);
		return Arrays.asList(l).toString();
	}

	@Test
	public void sqlToHDMAndBack() throws Exception {
		Schema s = emp();
		ModelGen mg = new ModelGen();
		// The target is the SQL model of the source's own objects, so this translates to HDM and
		// back again.
		Schema back = mg.modelGen(s, s.getSchemaObjects()[0].getConstruct().getModel().getName());
		// Each column becomes a node named table_column plus an unnamed edge from the table node
		// to it.
		assertEquals("[edge <<_,emp,emp_dept>>, edge <<_,emp,emp_name>>, node <<emp>>, node <<emp_dept>>, node <<emp_name>>]",
				objects(mg.getHDMSchema()));
		assertEquals("[column <<emp,dept>>, column <<emp,name>>, table <<emp>>]", objects(back));
	}

	@Test
	public void sqlToXMLSchema() throws Exception {
		// Makes sure the XML Schema model exists before modelGen looks it up by name.
		new XMLSchemaModelDef().getAutoMedModel();
		Schema x = new ModelGen().modelGen(emp(), XMLSchemaModelDef.XMLSCHEMA_MODEL_NAME);
		assertEquals("[complexElement <<root,emp>>, rootElement <<root>>, simpleElement <<<<root,emp>>,dept>>, "
				+ "simpleElement <<<<root,emp>>,name>>]", objects(x));
	}
}
