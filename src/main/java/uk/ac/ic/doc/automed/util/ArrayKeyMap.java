package uk.ac.ic.doc.automed.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys may be arrays: two array keys are the same key when their elements are equal.
 * A key that is not an array is looked up by the element at the key index of the array keys, so
 * containsKey(e) tells whether some array key holds e at that index (and get(e) gives the value of
 * the first such key). Keys keep their insertion order.
 */
public class ArrayKeyMap extends AbstractMap implements java.io.Serializable {

	private final int keyIndex;
	private final LinkedHashMap map = new LinkedHashMap();

	/** @param keyIndex the element of an array key by which a plain key is looked up */
	public ArrayKeyMap(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	private static Object wrap(Object key) {
		// Only Object[] is wrapped. A primitive array such as int[] is not an Object[], so it
		// stays compared by identity.
		return (key instanceof Object[]) ? new ArrayKey((Object[]) key) : key;
	}

	/** The key under which a plain key is found through the key index, or null. */
	private Object findByElement(Object key) {
		// Array keys and keys stored as given are never matched by element. A direct hit returns
		// null here because the callers have already checked for it.
		if (key instanceof Object[] || map.containsKey(key))
			return null;
		// Linear scan in insertion order, so the first key added wins.
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			Object k = it.next();
			if (k instanceof ArrayKey) {
				Object[] a = ((ArrayKey) k).array;
				// Arrays too short to have the key index are skipped. A null key matches a null
				// element.
				if (keyIndex < a.length && (key == null ? a[keyIndex] == null : key.equals(a[keyIndex])))
					return k;
			}
		}
		return null;
	}

	public Object put(Object key, Object value) {
		return map.put(wrap(key), value);
	}

	public Object get(Object key) {
		Object k = wrap(key);
		if (map.containsKey(k))
			return map.get(k);
		k = findByElement(key);
		return (k == null) ? null : map.get(k);
	}

	public boolean containsKey(Object key) {
		return map.containsKey(wrap(key)) || findByElement(key) != null;
	}

	public Object remove(Object key) {
		// Exact keys only: remove(e) does not take out an array key that get(e) would find through
		// the index.
		return map.remove(wrap(key));
	}

	public void clear() {
		map.clear();
	}

	public int size() {
		return map.size();
	}

	public Set entrySet() {
		return new AbstractSet() {
			public int size() {
				return map.size();
			}

			public Iterator iterator() {
				final Iterator it = map.entrySet().iterator();
				return new Iterator() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public Object next() {
						Map.Entry e = (Map.Entry) it.next();
						Object k = e.getKey();
						if (k instanceof ArrayKey)
							k = ((ArrayKey) k).array;
						// A detached entry, so setValue on it does not change the map.
						return new AbstractMap.SimpleEntry(k, e.getValue());
					}

					public void remove() {
						it.remove();
					}
				};
			}
		};
	}

	/** An array key compared by its elements. */
	private static final class ArrayKey implements java.io.Serializable {
		final Object[] array;

		ArrayKey(Object[] array) {
			this.array = array;
		}

		public boolean equals(Object o) {
			return (o instanceof ArrayKey) && Arrays.equals(array, ((ArrayKey) o).array);
		}

		public int hashCode() {
			// Element-based, matching Arrays.equals in equals().
			return Arrays.hashCode(array);
		}
	}
}
