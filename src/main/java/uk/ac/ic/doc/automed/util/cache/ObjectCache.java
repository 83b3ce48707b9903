package uk.ac.ic.doc.automed.util.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * A process-wide cache of objects (one default instance, and named ones), kept apart in modes.
 * Each mode has a state and may have a store behind it (a StorageHandler or a Map):
 * STATE_NOCACHE reads nothing and keeps nothing; STATE_CACHE keeps objects in memory and writes
 * them through to the store, reading from the store what memory lacks; STATE_CACHENEW keeps objects
 * in memory only. A mode that was never set is in STATE_CACHE with no store. The methods without a
 * mode use the instance's default mode, whose state setCache changes.
 */
public class ObjectCache {

	public static final int MODE_OBJECT = 1;
	public static final int MODE_MAPPING = 2;
	public static final int MODE_DATA = 3;
	private static final int MODE_DEFAULT = 0;

	/**
	 * States are compared with equals, so any Integer of the same value acts as these constants.
	 */
	public static final Integer STATE_NOCACHE = new Integer(0);
	public static final Integer STATE_CACHE = new Integer(1);
	public static final Integer STATE_CACHENEW = new Integer(2);

	/**
	 * Instances are never removed, so each name keeps one cache for as long as this class is
	 * loaded.
	 */
	private static final Map instances = new HashMap();
	private static final Random random = new Random();

	/** mode -> Map of cached objects; mode -> state; mode -> store */
	private final Map data = new HashMap();
	private final Map states = new HashMap();
	private final Map stores = new HashMap();

	private ObjectCache() {
	}

	public static ObjectCache getInstance() {
		return getInstance("");
	}

	/**
	 * Synchronized on the class, so two threads asking for a new name get the same instance.
	 */
	public static synchronized ObjectCache getInstance(String name) {
		ObjectCache c = (ObjectCache) instances.get(name);
		if (c == null) {
			c = new ObjectCache();
			instances.put(name, c);
		}
		return c;
	}

	/** A mode number of its own (a random one above the fixed modes). */
	public static synchronized int getModeRandom() {
		// nextInt(MAX_VALUE - 1000) gives 0 to MAX_VALUE - 1001, so the result lies in 1000 to
		// MAX_VALUE - 1 and never overflows; two calls can still return the same number.
		return 1000 + random.nextInt(Integer.MAX_VALUE - 1000);
	}

	/**
	 * A null store removes the mode's store, so the mode then keeps objects in memory only,
	 * whatever its state. What memory already holds stays.
	 */
	public synchronized void setMode(int mode, Integer state, Object store) {
		states.put(new Integer(mode), state);
		if (store == null)
			stores.remove(new Integer(mode));
		else
			stores.put(new Integer(mode), store);
	}

	/** Sets the state of the default mode and returns the one it had. */
	public synchronized Integer setCache(Integer state) {
		// A default mode that was never set reads as STATE_CACHE, so the first call returns
		// STATE_CACHE, not null.
		Integer old = getState(MODE_DEFAULT);
		states.put(new Integer(MODE_DEFAULT), state);
		return old;
	}

	private Integer getState(int mode) {
		Integer s = (Integer) states.get(new Integer(mode));
		return (s == null) ? STATE_CACHE : s;
	}

	/**
	 * Creates the mode's map on first use, so even a read of an unknown mode adds an empty map.
	 */
	private Map getData(int mode) {
		Map m = (Map) data.get(new Integer(mode));
		if (m == null) {
			m = new HashMap();
			data.put(new Integer(mode), m);
		}
		return m;
	}

	/** Whether the mode reads cached objects. */
	public synchronized boolean isReadOn(int mode) {
		return !STATE_NOCACHE.equals(getState(mode));
	}

	public boolean isCacheMapping() {
		return isReadOn(MODE_MAPPING);
	}

	public synchronized void write(int mode, Object key, Object value) {
		Integer state = getState(mode);
		if (STATE_NOCACHE.equals(state))
			return;
		// Memory is written before the store, so the object stays in memory even if the store's
		// put throws.
		getData(mode).put(key, value);
		Object store = stores.get(new Integer(mode));
		if (STATE_CACHE.equals(state) && store instanceof StorageHandler)
			((StorageHandler) store).put(key, value);
		else if (STATE_CACHE.equals(state) && store instanceof Map)
			((Map) store).put(key, value);
	}

	/** The cached object, or defaultValue when there is none. */
	public synchronized Object read(int mode, Object key, Object defaultValue) {
		Integer state = getState(mode);
		if (STATE_NOCACHE.equals(state))
			return defaultValue;
		Object v = getData(mode).get(key);
		Object store = stores.get(new Integer(mode));
		// Only a miss in memory under STATE_CACHE goes to the store. A null in memory counts as a
		// miss, so a stored null is never returned; defaultValue is.
		if (v == null && STATE_CACHE.equals(state) && store != null) {
			v = (store instanceof StorageHandler) ? ((StorageHandler) store).get(key)
					: (store instanceof Map) ? ((Map) store).get(key) : null;
			// What the store returns is kept in memory, so the next read of the key does not reach
			// the store.
			if (v != null)
				getData(mode).put(key, v);
		}
		return (v == null) ? defaultValue : v;
	}

	/**
	 * Memory is cleared of the key in every state, STATE_NOCACHE included; the store only under
	 * STATE_CACHE.
	 */
	public synchronized void remove(int mode, Object key) {
		getData(mode).remove(key);
		Object store = stores.get(new Integer(mode));
		if (STATE_CACHE.equals(getState(mode)) && store instanceof StorageHandler)
			((StorageHandler) store).remove(key);
		else if (STATE_CACHE.equals(getState(mode)) && store instanceof Map)
			((Map) store).remove(key);
	}

	public void write(Object key, Object value) {
		write(MODE_DEFAULT, key, value);
	}

	public Object read(Object key, Object defaultValue) {
		return read(MODE_DEFAULT, key, defaultValue);
	}

	public void remove(Object key) {
		remove(MODE_DEFAULT, key);
	}

	/** Empties the memory of every mode; the stores keep what they hold. */
	public synchronized void clear() {
		for (Iterator it = data.values().iterator(); it.hasNext();)
			((Map) it.next()).clear();
	}
}
