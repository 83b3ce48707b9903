/*
 * Extends PersistentHandler with reading or deleting all values under one key.
 */
package uk.ac.ic.doc.automed.util.persist;

public interface DuplicatePersistentHandler extends PersistentHandler {
	public Object[] getDuplicates(PersistentKey pkey);
	public void removeDuplicates(PersistentKey pkey);
}
