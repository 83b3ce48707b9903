/*
 * Checks that reading a serialised Graph back does not change ids for later graphs. A Graph made
 * after the read still differs from one made next.
 */
package uk.ac.ic.doc.automed.util.graph.impl;

import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * Graphs read back from their serialised form, as they travel between peers.
 */
public class GraphTest {

	@Test
	public void readingAnOlderGraphLeavesNewIdsUnused() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new Graph());
		}
		Graph later = new Graph();
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			in.readObject();
		}
		// Graph later is made before the read and the other Graph after it, and the two must not
		// be equal.
		assertNotEquals(later, new Graph());
	}
}
