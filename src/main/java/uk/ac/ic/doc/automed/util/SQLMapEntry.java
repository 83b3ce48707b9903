package uk.ac.ic.doc.automed.util;

import java.io.Serializable;
import java.util.Collection;

/**
 * Storage behind a map whose entries live in SQL tables: the map hands each change and lookup to
 * it.
 */
public interface SQLMapEntry extends Serializable {

	/** Identifies this storage. */
	long getID();

	/**
	 * Being Serializable, an implementation's fields must be serializable or transient for the map
	 * to serialize.
	 */
	Object insert(Object key, Object value);

	/** All stored values for the parts of a compound key. */
	Object selectAll(Object[] key);

	/** Adds to out at most topK values of the key from row startRID on; returns how many. */
	int select(Object key, int startRID, int topK, Collection out);

	void removeAll(Object key);

	Object remove(Object key);

	/** What the storage is kept in, e.g. the names of its tables. */
	Object getMetadata();
}
