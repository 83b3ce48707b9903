package uk.ac.ic.doc.automed.util.persist;

import com.sleepycat.je.DatabaseEntry;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * This class wraps a (AutoMed) database key, here a string ID.
 * This key can be used to access the contents (entries and/or 
 * objects) of a PersistentHandler.
 */
public class PersistentKey implements Serializable {
	
	private String _id;
	
	public PersistentKey(String id) {
		_id = id;
	}
	
	/**
	 * The key bytes are the UTF-8 encoding of the id. Java always supports UTF-8, so the catch
	 * never fires and the result is non-null for a non-null id.
	 */
	public DatabaseEntry getKeyObject() {
		DatabaseEntry dbe = null;
		try {
			dbe = new DatabaseEntry(_id.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException uee) { }
		return dbe;
	}
	
	public String toString() {
		return _id;
	}
	
	public boolean equals(Object anotherKey) {
		PersistentKey ak = (PersistentKey) anotherKey;
		return toString().equals(anotherKey.toString());
	}
}
