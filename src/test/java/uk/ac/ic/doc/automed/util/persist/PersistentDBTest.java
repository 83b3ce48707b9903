/*
 * Tests PersistentDB, a store built on Berkeley DB and made by PersistentDBController in a new
 * temporary directory. Each value is stored through a SerialBinding on the controller's class
 * catalog. The tests cover put, get and overwrite, iteration, restarting an iteration, and
 * duplicate keys in a database that allows them.
 */
package uk.ac.ic.doc.automed.util.persist;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import com.sleepycat.bind.serial.SerialBinding;

public class PersistentDBTest {

	@Test
	public void putsGetsAndIteratesInAnEnvironment() throws Exception {
		// A new temporary directory per test gives each controller an empty environment.
		String dir = Files.createTempDirectory("bdb").toString();
		PersistentDBController c = PersistentDBController.getInstance(dir, false);
		SerialBinding b = new SerialBinding(c.getClassCatalog(), Serializable.class);
		// getDB returns null for a name that has not yet been created.
		assertNull(c.getDB("things", b));
		// false means no duplicates, so the second put of k1 replaces "one" and the store holds
		// two records.
		PersistentDB db = c.createDB("things", false, b);
		db.put("k1", "one");
		db.put("k2", new ArrayList(Arrays.asList(new Integer[] {1, 2})));
		db.put("k1", "one again");
		assertEquals("one again", db.get("k1"));
		assertEquals(Arrays.asList(new Integer[] {1, 2}), db.get("k2"));
		assertNull(db.get("k3"));
		// The iterator yields stored values, not keys: "one again" and the list [1, 2].
		List all = new ArrayList();
		for (Iterator it = db.iterator(); it.hasNext();)
			all.add(it.next());
		assertEquals(2, all.size());
		assertTrue(all.contains("one again"));
		assertTrue(Arrays.asList(c.getDatabaseNames()).contains("things"));
		db.close();
	}

	@Test
	public void aSecondIterationStartsAtTheFirstRecord() throws Exception {
		PersistentDBController c = PersistentDBController.getInstance(Files.createTempDirectory("bdb").toString(), false);
		PersistentDB db = c.createDB("passes", false, new SerialBinding(c.getClassCatalog(), Serializable.class));
		db.put("k1", "one");
		db.put("k2", "two");
		Iterator it = db.iterator();
		assertTrue(it.hasNext());
		assertEquals("one", it.next());
		// A new iterator starts again at k1, not after the record already read.
		it = db.iterator();
		assertTrue(it.hasNext());
		assertEquals("one", it.next());
		db.close();
	}

	@Test
	public void duplicatesOfAKeyWithoutRecordsAreNone() throws Exception {
		PersistentDBController c = PersistentDBController.getInstance(Files.createTempDirectory("bdb").toString(), false);
		// true allows duplicates, so both puts of k1 are kept and getDuplicates finds 2.
		PersistentDB db = c.createDB("dups", true, new SerialBinding(c.getClassCatalog(), Serializable.class));
		db.put("k1", "one");
		db.put("k1", "two");
		assertEquals(2, db.getDuplicates(new PersistentKey("k1")).length);
		// A key with no records gives an empty array, length 0, not null.
		assertEquals(0, db.getDuplicates(new PersistentKey("k2")).length);
		db.close();
	}
}
