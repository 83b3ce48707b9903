/*
 * Exercises two maps. ListMap gives values back in the order their keys were first put.
 * ArrayKeyMap treats Object[] keys as equal when their elements are equal, and also answers a
 * plain key by matching it against element 0 of its array keys.
 */
package uk.ac.ic.doc.automed.util;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MapsTest {

	@Test
	public void listMapRemovesInInsertionOrder() {
		ListMap m = new ListMap("page");
		m.put(new Integer(3), "c");
		m.put(new Integer(1), "a");
		m.put(new Integer(2), "b");
		m.put(new Integer(3), "c2"); // a new value keeps the key's place
		assertEquals("c2", m.removeFirst());
		assertEquals("a", m.removeFirst());
		assertEquals(1, m.size());
		assertEquals("b", m.removeFirst());
		assertNull(m.removeFirst());
	}

	@Test
	public void arrayKeyMapComparesArrayKeysByElements() {
		ArrayKeyMap m = new ArrayKeyMap(0);
		Object[] k1 = {"e1", "x", null, "peer1"};
		m.put(k1, "v1");
		// An equal but distinct array replaces v1, so the size stays 2 and the original k1 still
		// finds the key.
		m.put(new Object[] {"e1", "x", null, "peer1"}, "v1b");
		m.put(new Object[] {"e2", "y", "z", "peer2"}, "v2");
		assertEquals(2, m.size());
		assertEquals("v1b", m.get(new Object[] {"e1", "x", null, "peer1"}));
		assertTrue(m.keySet().contains(k1));
		// a plain key is found by element 0 of the array keys
		assertTrue(m.containsKey("e2"));
		assertEquals("v2", m.get("e2"));
		// peer1 is only element 3 of a key, so it is not found; a one-element array that differs
		// in length from the stored key also misses.
		assertFalse(m.containsKey("peer1"));
		assertFalse(m.containsKey(new Object[] {"e1"}));
		Map other = new HashMap();
		other.put(new Object[] {"e3"}, "v3");
		m.putAll(other);
		assertTrue(m.containsKey(new Object[] {"e3"}));
		assertTrue(m.containsKey("e3"));
		m.clear();
		assertFalse(m.containsKey("e1"));
	}
}
