/*
 * Tests DefaultGraphModel and the graph command factories. One test saves a model with two node
 * shapes, an edge, user data and a selection to a file. It loads the file into a new model and
 * checks the graph, the shape-to-object mapping and the removal of a node shape. The other test
 * checks which click command each factory gives a node or an edge, and the edge's hit test.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import static org.junit.Assert.*;

import java.awt.Point;
import java.io.File;
import java.util.Properties;

import org.junit.Test;

import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommandFactory;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.InvokeEdgeOnClickCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.InvokeShapeOnClickCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.ViewEdgeDataCommand;
import uk.ac.ic.doc.automed.p2p.qproc.commands.GComponentCommandFactory;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

public class GraphModelTest {

	/**
	 * The node shape is 30 by 30 with its top-left corner at (x, y). Node.MaxWidth and
	 * Node.MaxHeight are set to the same size.
	 */
	private static GNode node(String label, int x, int y) {
		Properties p = new Properties();
		p.setProperty("Node.MaxWidth", "30");
		p.setProperty("Node.MaxHeight", "30");
		GNode n = new GNode(label, p);
		n.setTLPoint(x, y);
		n.setBound(30, 30);
		return n;
	}

	@Test
	public void savesAndLoadsShapesGraphAndUserData() throws Exception {
		DefaultGraphModel m = new DefaultGraphModel();
		GNode a = node("publication", 100, 10), b = node("author", 40, 100);
		// The graph node returned by addNode is mapped to its shape, which is what
		// getObjectByShape looks up later.
		m.setObjectByShape(a, m.addNode(a.getLabel()));
		m.setObjectByShape(b, m.addNode(b.getLabel()));
		GEdge e = new GEdge("writtenBy", a.getProperties(), a, b);
		// The graph edge is kept so its ID can be compared with the loaded one.
		Edge edge = (Edge) m.addEdge(e, a, b, null);
		m.getUserData().put(e, "chosen mapping");
		m.setSelectedShape(e);
		File f = File.createTempFile("graphmodel", ".ser");
		f.deleteOnExit();
		m.save(f);

		DefaultGraphModel l = new DefaultGraphModel();
		l.load(f);
		// The loaded graph data is the same GTree whose edge count is checked after the removal
		// below.
		GTree t = (GTree) l.getGraphData();
		assertEquals("publication", t.getRoot().getName());
		assertEquals(1, t.getEdges().size());
		GEdge le = (GEdge) l.getSelectedShape();
		assertEquals("chosen mapping", l.getUserData().get(le));
		Edge ledge = (Edge) l.getObjectByShape(le);
		// After loading, the shape maps to an edge with the same ID as the edge saved, and
		// repeated lookups return one and the same object.
		assertEquals(edge.getID(), ledge.getID());
		assertSame(ledge, l.getObjectByShape(le));
		assertEquals("author", ((Node) l.getObjectByShape(le.getNode(1))).getName());

		// removing the node shape takes its edge out of the graph and the mapping
		assertEquals("author", ((Node) l.removeByShape(le.getNode(1))).getName());
		// The edge is gone from t itself, the loaded model's graph, not only from the mapping.
		assertEquals(0, t.getEdges().size());
		assertNull(l.getObjectByShape(le));
	}

	@Test
	public void factoryDispatchesClicksAndBuildsMenusByMode() {
		GCommandFactory f = GCommandFactory.getInstance(true);
		f.loadCommands(null);
		GNode a = node("a", 0, 0), b = node("b", 100, 0);
		GEdge e = new GEdge("e", a.getProperties(), a, b);
		assertTrue(f.getDefaultCommand(e, "onClick") instanceof InvokeEdgeOnClickCommand);
		assertTrue(f.getCommand(GEdge.class, "ViewEdgeData") instanceof ViewEdgeDataCommand);
		// the generic factory has no node click command of its own (the query planner's has)
		assertNull(f.getDefaultCommand(a, "onClick"));
		// a factory with shape commands only gives a node the shape click command
		GCommandFactory cf = GComponentCommandFactory.getInstance(true);
		cf.loadCommands(null);
		assertTrue(cf.getDefaultCommand(a, "onClick") instanceof InvokeShapeOnClickCommand);
		// an edge is hit near its line only, not anywhere in its bounding box
		assertTrue(e.contains(new Point(60, 17)));
		assertFalse(e.contains(new Point(60, 40)));
	}
}
