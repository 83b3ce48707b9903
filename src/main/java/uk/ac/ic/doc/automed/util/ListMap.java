package uk.ac.ic.doc.automed.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A named map that keeps its entries in insertion order; removeFirst() takes out the oldest one.
 */
public class ListMap extends LinkedHashMap {

	private final Object name;

	public ListMap() {
		this(null);
	}

	public ListMap(Object name) {
		this.name = name;
	}

	public Object getName() {
		return name;
	}

	/** Removes the oldest entry and returns its value, or null when the map is empty. */
	public Object removeFirst() {
		// Insertion order, so putting an existing key again keeps its place.
		Iterator it = entrySet().iterator();
		if (!it.hasNext())
			return null;
		Object v = ((java.util.Map.Entry) it.next()).getValue();
		// Removed through the iterator, which avoids ConcurrentModificationException.
		it.remove();
		return v;
	}
}
