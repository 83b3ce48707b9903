/*
 * Builds small source schemas in the xmldss and sql models, describes one match in a PathGenML
 * document made by PathwayGenerator.createMatchesDoc and addMatchItem, and checks the conformed
 * schema that perform returns. Schema names end in System.nanoTime, so runs against the same
 * repository do not clash. The last test passes a document that names no existing schema and
 * expects an exception.
 */
package uk.ac.evmerel.dcs.automed.pathgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.evmerel.dcs.automed.modelmanagement.XMLDSSModelDef;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.SchemaTest;

/**
 * A PathGenML match of two XMLDSS elements becomes a pathway that conforms the source schema.
 */
public class PathwayGeneratorTest {

    @Test
    public void elementMatchConformsTheSourceSchema() throws Exception {
        // The xmldss model has to exist before its constructs can be read.
        new XMLDSSModelDef().createModel();
        Model x = Model.getModel("xmldss");
        String t = "" + System.nanoTime();
        Schema s = Schema.createSchema("xsrc" + t);
        // The element person has a child element name, linked by xmlElementRel, and an attribute
        // id, so a rename of person has to carry both links with it.
        SchemaObject person = s.createSchemaObject(x.getConstruct("xmlElement"), new Object[] {"person"});
        SchemaObject name = s.createSchemaObject(x.getConstruct("xmlElement"), new Object[] {"name"});
        s.createSchemaObject(x.getConstruct("xmlElementRel"), new Object[] {"1", person, name, "_"});
        s.createSchemaObject(x.getConstruct("xmlAttribute"), new Object[] {"_", person, "id", "_"});

        Document d = PathwayGenerator.createMatchesDoc(s.getName(), "xconf" + t);
        // One xmldss match item pairing <<person>> with <<people>>; the assertion below checks
        // that the document's first sourceConstruct names <<person>>.
        PathwayGenerator.addMatchItem(d, "xmldss", Arrays.asList(new Object[] {"<<person>>"}),
                Arrays.asList(new Object[] {"<<people>>"}), Arrays.asList(new Object[] {"<<people>>"}),
                Arrays.asList(new Object[] {"<<person>>"}));
        assertEquals("<<person>>", ((Element) d.getElementsByTagName("sourceConstruct").item(0)).getAttribute("name"));
        Schema c = new PathwayGenerator().perform(d);

        assertEquals("xconf" + t, c.getName());
        // The conformed schema keeps the child relation and the attribute under the new name
        // people and has no person left.
        assertTrue(c.contains("<<1,people,name>>"));
        assertTrue(c.contains("<<people,id>>"));
        assertFalse(c.contains("<<person>>"));
        // The shortest pathway from the source to the conformed schema starts with an add, so
        // people is added before person goes.
        assertEquals("add", Pathway.findShortestPathway(s, c).getTransformations()[0].getActionName());
    }

    @Test
    public void columnMatchRenamesTheColumn() throws Exception {
        new XMLDSSModelDef().createModel();
        // The sql model is built here only when it is missing, with a foreign_key constraint
        // construct added, so this test does not depend on which tests ran before it.
        if (!Model.exists("sql"))
            SchemaTest.sqlModel("sql").createConstruct("foreign_key", Construct.CONSTRAINT, false).addLabelScheme();
        Model sql = Model.getModel("sql");
        String t = "" + System.nanoTime();
        Schema s = Schema.createSchema("rsrc" + t);
        SchemaObject emp = s.createSchemaObject(sql.getConstruct("table"), new Object[] {"emp"});
        // A single table emp with one column, salary.
        s.createSchemaObject(sql.getConstruct("column"), new Object[] {emp, "salary"});

        Document d = PathwayGenerator.createMatchesDoc(s.getName(), "rconf" + t);
        PathwayGenerator.addMatchItem(d, "sql", Arrays.asList(new Object[] {"<<emp,salary>>"}),
                Arrays.asList(new Object[] {"<<emp,pay>>"}), Arrays.asList(new Object[] {"<<emp,pay>>"}),
                Arrays.asList(new Object[] {"<<emp,salary>>"}));
        Schema c = new PathwayGenerator().perform(d);

        // Matching <<emp,salary>> with <<emp,pay>> leaves the column under its new name only.
        assertTrue(c.contains("<<emp,pay>>"));
        assertFalse(c.contains("<<emp,salary>>"));
    }

    /**
     * perform on a document whose source schema is not in the repository has to throw
     * NotFoundException rather than return anything.
     */
    @Test(expected = NotFoundException.class)
    public void aMissingSchemaIsThrownNotReturned() throws Exception {
        new PathwayGenerator().perform(PathwayGenerator.createMatchesDoc("nosuch" + System.nanoTime(), "c"));
    }
}
