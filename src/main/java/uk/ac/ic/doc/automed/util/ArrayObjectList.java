package uk.ac.ic.doc.automed.util;

import java.util.ArrayList;

/**
 * A list of arrays in which a plain object is found by the element at the key index of the
 * arrays (as ArrayKeyMap finds its keys): indexOf(e) and contains(e) find the first array that
 * holds e there.
 */
public class ArrayObjectList extends ArrayList {

	private final int keyIndex;

	/** @param keyIndex the element of an array entry by which a plain object is found */
	public ArrayObjectList(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	public int indexOf(Object o) {
		int i = super.indexOf(o);
		// A null or array argument is matched only by plain equals, so arrays compare by identity.
		// lastIndexOf is not overridden.
		if (i > -1 || o == null || o instanceof Object[])
			return i;
		for (int j = 0; j < size(); j++) {
			Object e = get(j);
			// Arrays too short to have the key index are skipped.
			if (e instanceof Object[] && keyIndex < ((Object[]) e).length && o.equals(((Object[]) e)[keyIndex]))
				return j;
		}
		return -1;
	}
}
