/*
 * Drives a named ObjectCache through its three states against MapStore, a HashMap-backed
 * StorageHandler. STATE_CACHE writes through to the store and reads back from it, STATE_CACHENEW
 * keeps new writes in memory only, and STATE_NOCACHE turns reads off so the default comes back.
 * getInstance returns the same object for the same name, so the cache is shared by every caller
 * using that name.
 */
package uk.ac.ic.doc.automed.util.cache;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ObjectCacheTest {

	static class MapStore implements StorageHandler {
		final Map m = new HashMap();
		public Object put(Object k, Object v) { return m.put(k, v); }
		public Object get(Object k) { return m.get(k); }
		public Object remove(Object k) { return m.remove(k); }
		/**
		 * Ignores its key and clears the whole map.
		 */
		public void removeAll(Object k) { m.clear(); }
	}

	@Test
	public void statesDecideWhatIsKeptAndStored() {
		ObjectCache c = ObjectCache.getInstance("test-states");
		assertSame(c, ObjectCache.getInstance("test-states"));
		int mode = ObjectCache.getModeRandom();
		MapStore store = new MapStore();
		c.setMode(mode, ObjectCache.STATE_CACHE, store);
		c.write(mode, "k", "v");
		assertEquals("v", store.m.get("k")); // written through
		c.clear();
		assertEquals("v", c.read(mode, "k", null)); // read back from the store
		store.m.put("s", "only stored");
		assertEquals("only stored", c.read(mode, "s", null));
		c.remove(mode, "k");
		assertFalse(store.m.containsKey("k"));

		c.setMode(mode, ObjectCache.STATE_CACHENEW, store);
		c.write(mode, "n", "new");
		assertEquals("new", c.read(mode, "n", null));
		assertFalse(store.m.containsKey("n")); // memory only
		assertTrue(c.isReadOn(mode));

		c.setMode(mode, ObjectCache.STATE_NOCACHE, store);
		assertFalse(c.isReadOn(mode));
		assertEquals("dflt", c.read(mode, "n", "dflt"));

		// setCache returns the previous state, which is STATE_CACHE here even though the random
		// mode was last set to STATE_NOCACHE, so the mode-less read and write calls keep a state
		// of their own.
		Integer old = c.setCache(ObjectCache.STATE_CACHENEW);
		assertEquals(ObjectCache.STATE_CACHE, old);
		c.write("q1", "m1");
		assertEquals("m1", c.read("q1", null));
		c.setCache(ObjectCache.STATE_NOCACHE);
		assertNull(c.read("q1", null));
	}
}
