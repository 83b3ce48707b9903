package uk.ac.ic.doc.automed.util;

import java.util.ArrayList;

/**
 * An array-backed list.
 */
public class ArrayObjectList extends ArrayList {

	public ArrayObjectList(int initialCapacity) {
		super(initialCapacity);
	}
}
