/*
 * Holds a raw DatabaseEntry together with the EntryBinding that decodes it, so the stored object
 * is only built when getValueObject is called.
 */
package uk.ac.ic.doc.automed.util.persist;

import com.sleepycat.bind.EntryBinding;
import com.sleepycat.je.DatabaseEntry;

/**
 * This class wraps a (AutoMed) database value.
 */
public class PersistentValue {
	
	private EntryBinding _valBinder; 
	private DatabaseEntry _dbVal;
	
	public PersistentValue(DatabaseEntry dbVal, EntryBinding valBinder) {
		_dbVal = dbVal;
		_valBinder = valBinder;
	}
	
	public Object getValueObject() {
		return _valBinder.entryToObject(_dbVal);
	}
}
