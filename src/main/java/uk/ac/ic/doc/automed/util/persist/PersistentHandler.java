package uk.ac.ic.doc.automed.util.persist;

import java.util.Iterator;

/**
 * API methods which any persistent system of AutoMed should define
 */
public interface PersistentHandler {
	public void put(PersistentKey pkey,Object value);
	public Object get(PersistentKey pkey);
	public void remove(PersistentKey pkey);
	public Iterator iterator();
	/**
	 * Empties the store while keeping it usable.
	 */
	public void removeAll();
	public void close();
}
