package uk.ac.ic.doc.automed.p2p.qproc.planner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.util.SQLMapEntry;

/**
 * A map from a key (a query edge) to a collection of values (its object mappings) that keeps the
 * values in memory, in the SQL tables of its storage handler, or both. Mode bits: 1 memory, 2 disk;
 * mode 2 keeps only the keys in memory and writes the values through the handler. A put marked
 * memOnly stays in memory whatever the mode.
 */
public class SQLableMap extends HashMap {
	private static final long serialVersionUID = 389278167000001004L;

	public static final int MODE_MEMORY = 1;
	public static final int MODE_DISK = 2;

	private String name;
	private SQLMapEntry storageHandler;
	private int mode;

	public SQLableMap(String name, SQLMapEntry storageHandler, int mode) {
		this.name = name;
		this.storageHandler = storageHandler;
		this.mode = mode;
	}

	public String getName() {
		return name;
	}

	public boolean isMemory() {
		return (mode & MODE_MEMORY) == MODE_MEMORY;
	}

	public boolean isDisk() {
		return (mode & MODE_DISK) == MODE_DISK;
	}

	public boolean isDiskOnly() {
		return isDisk() && !isMemory();
	}

	/**
	 * Adds the values under the key. Null values only mark the key (e.g. an edge the result
	 * covers). Values go to memory when memOnly or in memory mode, and through the handler in
	 * disk mode unless memOnly.
	 *
	 * @return the collection now held in memory for the key
	 */
	public synchronized Object put(Object key, Collection values, boolean memOnly) {
		// The key always gets an in-memory entry, even in disk-only mode, where its collection
		// stays empty.
		Collection held = (Collection) super.get(key);
		if (held == null) {
			held = new ArrayList();
			super.put(key, held);
		}
		// Null or empty values still create the key's entry; this is how a key is only marked.
		if (values == null || values.isEmpty()) return held;
		if (memOnly || !isDisk()) {
			for (Iterator it = values.iterator(); it.hasNext();) {
				Object v = it.next();
				// The memory path skips values already held (by equals). The disk path below adds
				// them all when memory mode is also set.
				if (!held.contains(v)) held.add(v);
			}
		} else {
			// Values are written through the handler first; if insert throws, memory is left
			// unchanged.
			storageHandler.insert(key, values);
			if (isMemory()) held.addAll(values);
		}
		return held;
	}

	/**
	 * Adds one value, or every value of a collection, under the key.
	 */
	public Object put(Object key, Object value) {
		// A Collection value is spread out into its elements, not stored as one value. A null
		// value only marks the key.
		if (value == null || value instanceof Collection)
			return put(key, (Collection) value, false);
		return put(key, Collections.singletonList(value), false);
	}

	/**
	 * Adds every entry of m (values are collections or single values).
	 */
	public void putAll(Map m, boolean memOnly) {
		for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			Object v = e.getValue();
			if (v == null || v instanceof Collection) put(e.getKey(), (Collection) v, memOnly);
			else put(e.getKey(), Collections.singletonList(v), memOnly);
		}
	}

	public void putAll(Map m) {
		putAll(m, false);
	}

	/**
	 * Adds to out the values of key[0] from position startRID, at most topK of them (all when topK
	 * is not positive): from memory when held there, else from the handler with the whole key
	 * ({edge, query id, query peer}).
	 */
	public synchronized void get(Object[] key, int startRID, int topK, Collection out) {
		Collection held = (Collection) super.get(key[0]);
		// Memory wins whenever it holds values. The handler is asked only when the key's memory
		// collection is missing or empty, as in disk-only mode.
		if (held != null && !held.isEmpty()) {
			List l = new ArrayList(held);
			// With 10 held, startRID 4 and topK 3 give positions 4 to 6; topK 0 gives positions 4
			// to 9.
			int end = topK > 0 ? Math.min(l.size(), startRID + topK) : l.size();
			for (int i = Math.max(0, startRID); i < end; i++) out.add(l.get(i));
		} else if (isDisk()) {
			storageHandler.select(key, startRID, topK, out);
		}
	}

	/**
	 * Removes the key from memory and its stored values.
	 */
	public synchronized Object remove(Object key) {
		Object held = super.remove(key);
		// In disk mode the stored values are removed even when the key was not in memory.
		if (isDisk()) storageHandler.remove(key);
		return held;
	}

	/**
	 * Removes the stored values of the key through the handler only.
	 */
	public void removeAll(Object key) {
		// Goes to the handler whatever the mode and leaves the in-memory entry in place.
		storageHandler.removeAll(key);
	}

	/**
	 * What the handler keeps the values in (its table names).
	 */
	public Object getMetadata() {
		return storageHandler.getMetadata();
	}
}
