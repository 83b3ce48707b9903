/*
 * Builds models in the repository's model store and checks how they behave after a reload, after a
 * write-and-read round trip, after a rename and on removal. Each test builds its model name from
 * System.nanoTime, so models left by other runs do not clash with it. makeModel is the shared
 * fixture: a node construct, an edge construct that references node twice, and a key construct
 * with a label, a node reference, a constraint definition, a colour and a drawable, plus a
 * two-level type hierarchy.
 */
package uk.ac.ic.doc.automed.reps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;

/**
 * Models and constructs stored in the MDR of the repository database.
 */
public class ModelTest {

    /** A model with a nodal, a link and a constraint construct; names are unique per run. */
    public static Model makeModel(String name) throws Exception {
        Model m = Model.createModel(name);
        Construct node = m.createConstruct("node", 1, true);
        node.addNodeNameScheme();
        Construct edge = m.createConstruct("edge", 3, false);
        edge.addEdgeNameScheme(false);
        // Edge's name scheme sits at index 0, so these two references are schemes 1 and 2. The
        // round-trip test reads scheme 1 back as node.
        edge.addReferenceScheme(node, 1, 1, true);
        edge.addReferenceScheme(node, 1, 1, true);
        Construct key = m.createConstruct("key", 4, true);
        key.addLabelScheme(1, 1, true);
        // This reference has bounds 1 and 0, and the reload test reads 0 back as the upper bound
        // of key's scheme 1.
        key.addReferenceScheme(node, 1, 0, true);
        // The definition is stored under the name key and is read back verbatim after a reload.
        key.setConstraintDefinition("key", "U,0;M,0");
        key.setForegroundColor(Color.RED);
        key.setVertexDrawable("a.b.DrawKey");
        m.getTypeHierarchy().addTypeToHierarchy("any", null, "anyHdmType");
        // Because int is placed under any, the hierarchy maps int to integer, which is what the
        // reload test checks.
        m.getTypeHierarchy().addTypeToHierarchy("int", "any", "integer");
        return m;
    }

    @Test
    public void modelIsReadBackFromMDRAfterReload() throws Exception {
        String name = "m" + System.nanoTime();
        Model before = makeModel(name);
        // After reloadModels, getModel returns a new object rather than the cached one, so the
        // assertions read what was stored.
        Model.reloadModels();
        Model m = Model.getModel(name);
        assertNotSame(before, m);
        Construct key = m.getConstruct("key");
        assertEquals(4, key.getConstructClass());
        ConstructScheme[] s = key.getScheme();
        assertEquals(2, s.length);
        assertSame(m.getConstruct("node"), s[1].getArgConstruct());
        assertEquals(0, s[1].getUpperBound());
        assertEquals("U,0;M,0", key.getConstraintDefinition("key"));
        assertEquals(Color.RED, key.getForegroundColor());
        assertEquals("a.b.DrawKey", key.getVertexDrawable());
        assertEquals("integer", m.getTypeHierarchy().highLevelToHDMTypeLookup(m.getTypeHierarchy().getTypeId("int")));
    }

    @Test
    public void writtenModelReadsBackUnderANewName() throws Exception {
        Model m = makeModel("w" + System.nanoTime());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out);
        String copyName = "copy " + System.nanoTime();
        // The copy's name contains a space, so its written form is compared through
        // Syntax.makeIdentifierSafe. Both texts have their model name replaced by X and must then
        // match exactly.
        Model copy = Model.read(new ByteArrayInputStream(out.toByteArray()), copyName);
        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        copy.write(out2);
        assertEquals(out.toString().replace(m.getName(), "X"),
                out2.toString().replace(Syntax.makeIdentifierSafe(copyName), "X"));
        assertSame(copy.getConstruct("node"), copy.getConstruct("edge").getScheme()[1].getArgConstruct());
        try {
            // The construct class must be a number, so the word one makes read fail with an
            // AutoRepException naming what it expected.
            Model.read(new ByteArrayInputStream("model x { construct c class one { } }".getBytes()), "bad" + System.nanoTime());
            fail();
        } catch (AutoRepException e) {
            assertTrue(e.getMessage().contains("expected number but found one"));
        }
    }

    @Test
    public void duplicateModelAndUnknownConstructAreRefused() throws Exception {
        Model m = makeModel("d" + System.nanoTime());
        try {
            Model.createModel(m.getName());
            fail();
        } catch (IntegrityException e) {
            assertTrue(e.getMessage().contains("already exists"));
        }
        try {
            m.getConstruct("table");
            fail();
        } catch (NotFoundException e) {
            assertTrue(e.getMessage().contains("No construct \"table\""));
        }
        try {
            // remove refuses a model that still holds its three constructs. retract, further down,
            // succeeds, and after a reload the name is no longer known.
            m.remove();
            fail();
        } catch (IntegrityException e) {
            assertTrue(e.getMessage().contains("contains 3 construct(s)"));
        }
        String name = m.getName();
        m.retract();
        Model.reloadModels();
        assertTrue(!Model.exists(name));
    }

    @Test
    public void renamedModelIsFoundUnderItsNewNameOnly() throws Exception {
        Model m = makeModel("r" + System.nanoTime());
        String old = m.getName();
        // After setName, the same object is found under the new name and the old name no longer
        // exists.
        m.setName(old + "new");
        assertSame(m, Model.getModel(old + "new"));
        assertFalse(Model.exists(old));
    }
}
