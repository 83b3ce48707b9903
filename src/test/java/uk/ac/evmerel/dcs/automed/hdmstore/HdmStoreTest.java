/*
 * Stores node and edge instances of an HDM schema and reads them back through a second store
 * object. The schema has person and name nodes and a hasname edge between them; the store's tables
 * are created, a store is made for the schema and chosen by use before data is added.
 */
package uk.ac.evmerel.dcs.automed.hdmstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedList;

import org.junit.Test;

import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Node and edge instances of an HDM schema kept in the HDM data source.
 */
public class HdmStoreTest {

    @Test
    public void nodesAndEdgesAreStoredAndReadBack() throws Exception {
        String t = "" + System.nanoTime();
        Model m = Model.createModel("hdm" + t);
        Construct node = m.createConstruct("node", Construct.NODAL, true);
        node.addNodeNameScheme();
        // The edge construct refers to the node construct twice, so each edge joins two nodes,
        // here person and name.
        Construct edge = m.createConstruct("edge", Construct.LINK, false);
        edge.addEdgeNameScheme(true);
        edge.addReferenceScheme(node);
        edge.addReferenceScheme(node);
        Schema s = Schema.createSchema("people" + t);
        SchemaObject person = s.createSchemaObject(node, new Object[] {"person"});
        SchemaObject name = s.createSchemaObject(node, new Object[] {"name"});
        s.createSchemaObject(edge, new Object[] {"hasname", person, name});

        HdmStore hs = new HdmStore(new Debug(0));
        // The tables, the store and the use call must come in this order before addNode.
        assertTrue(hs.createDBtables());
        assertTrue(hs.createHdmStore(s.getName(), "store" + t));
        assertTrue(hs.use("store" + t));
        assertTrue(hs.addNode("person", "p1"));
        assertTrue(hs.addNode("name", "Ann"));
        // age is not a node of the schema, so no instance is stored for it.
        assertFalse(hs.addNode("age", "40"));
        ArrayList spans = new ArrayList();
        spans.add(new Span("person", "p1"));
        spans.add(new Span("name", "Ann"));
        // The spans follow the edge's references: person first, name second.
        assertTrue(hs.addEdge(new Edge("hasname", "[hasname, person, name]", spans)));

        // A new store object reads the data back after connecting, so what was added was stored,
        // not only held by hs.
        HdmStore again = new HdmStore(new Debug(0));
        again.connect();
        assertTrue(again.use("store" + t));
        LinkedList people = again.getNodeInstances("<<person>>");
        assertEquals(1, people.size());
        assertEquals("p1", ((EdgeElement) people.get(0)).value());
        // An edge instance is written as the tuple of its ends' values.
        assertTrue(again.edgeExists("<<hasname,person,name>>", "{p1,Ann}"));
        LinkedList edges = again.getEdgeInstances("<<hasname,person,name>>");
        assertEquals(1, edges.size());
        // Spans are looked up by the store's id and the edge instance's id; the second span is the
        // name end, Ann.
        LinkedList ends = again.getSpans(again.hid("store" + t), ((Span) edges.get(0)).id());
        assertEquals("Ann", ((Span) ends.get(1)).value());
    }
}
