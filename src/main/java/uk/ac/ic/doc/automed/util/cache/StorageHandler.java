package uk.ac.ic.doc.automed.util.cache;

/**
 * A store behind a mode of an ObjectCache: what the cache writes goes through to it, and what the
 * cache does not hold is read from it.
 */
public interface StorageHandler {

	/**
	 * ObjectCache ignores what put and remove return.
	 */
	Object put(Object key, Object value);

	Object get(Object key);

	Object remove(Object key);

	void removeAll(Object key);
}
