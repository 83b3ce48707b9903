package uk.ac.ic.doc.automed.util.persist;

import com.sleepycat.bind.EntryBinding;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.util.Iterator;

import uk.ac.ic.doc.automed.util.Logger;

/**
 * Wraps one JE Database and the binding that converts stored entries to objects. Database errors
 * are logged, not thrown.
 */
public class PersistentDB implements DuplicatePersistentHandler {

	private Database _db;
	private String _dbName;
	private EntryBinding _valBinder;
	private Cursor _masterCursor;
	private Iterator _it;
	private PersistentDBController _pdbc;
	
	public PersistentDB(String dbName, Database db, EntryBinding valBinder, PersistentDBController pdbc) {
		_db = db;
		_valBinder = valBinder;
		_dbName = dbName;
		_pdbc = pdbc;
	}
	
	/**
	 * Returns the name of this database
	 */
	public String getDatabaseName() {
		return _dbName;
	}
	
	/**
	 * Sets the database for this PersistentDB object
	 */
	public void setDatabase(Database db) {
		_db = db;
	}
	
	/**
	 * Returns the EntryBinding object for this database. Caller must cast the returned
	 * object to the relevant EntryBinding type. This is usually either a SerialBinding
	 * or TupleBinding
	 * @return object EntryBinding
	 */
	public EntryBinding getObjectBinding() {
		return _valBinder;
	}
	
	/**
	 * Puts a key-value pair into the database 
	 */
	public void put(PersistentKey pkey,Object value) {
		DatabaseEntry dbEntry = new DatabaseEntry();
		DatabaseEntry key = pkey.getKeyObject();
		_valBinder.objectToEntry(value,dbEntry);
		try {
			_db.put(null,key,dbEntry);		// null means use auto commit
		} catch (DatabaseException dbe) {
			Logger.error("Failed to place an object into persistent database using key " + pkey.toString(),dbe);
		}
	}
	
	/**
	 * Puts a key-value pair into the database, using the UTF-8 bytes of the string as the database key
	 */
	public void put(String pkey,Object value) {
		DatabaseEntry dbEntry = new DatabaseEntry();
		DatabaseEntry key = null;
		try {
			// These are the same key bytes PersistentKey.getKeyObject builds, so the String and
			// PersistentKey overloads address the same records.
			key = new DatabaseEntry(pkey.getBytes("UTF-8"));
			_valBinder.objectToEntry(value,dbEntry);
			_db.put(null,key,dbEntry);		// null means use auto commit
		} catch (Exception dbe) {
			Logger.error("Failed to place an object into persistent database using key " + pkey.toString(),dbe);
		}
	}
	
	/**
	 * Gets a value from the database, given a database key
	 */
	public Object get(PersistentKey pkey) {
		Object value = null;
		try {
			DatabaseEntry key = pkey.getKeyObject();
			DatabaseEntry dbEntry = new DatabaseEntry();
			// READ_UNCOMMITTED reads without read locks and may see writes not yet committed.
			OperationStatus retVal = _db.get(null,key,dbEntry,LockMode.READ_UNCOMMITTED);  // null means auto-commit
			// SUCCESS means there is a record for this key; otherwise null is returned
			if (retVal == OperationStatus.SUCCESS) value = _valBinder.entryToObject(dbEntry);
		} catch (DatabaseException dbe) {
			Logger.error("Failed to get database record for key " + pkey.toString(),dbe);
		}
		// Null both when the key is absent and when the read failed.
		return value;
	}
	
	/**
	 * Gets a value from the database, given a string key
	 */
	public Object get(String pkey) {
		Object value = null;
		try {
			DatabaseEntry key = new DatabaseEntry(pkey.getBytes("UTF-8"));
			DatabaseEntry dbEntry = new DatabaseEntry();
			OperationStatus retVal = _db.get(null,key,dbEntry,LockMode.READ_UNCOMMITTED);  // null means auto-commit
			// SUCCESS means there is a record for this key; otherwise null is returned
			if (retVal == OperationStatus.SUCCESS) value = _valBinder.entryToObject(dbEntry);
		} catch (Exception dbe) {
			Logger.error("Failed to get database record for key " + pkey.toString(),dbe);
		}
		return value;
	}
	
	/**
	 * Gets an array of objects from the database, given a database key
	 */
	public Object[] getDuplicates(PersistentKey pkey) {
		Cursor cursor = null;
		Object[] values = null;
		try {
			DatabaseEntry key = pkey.getKeyObject();
			DatabaseEntry dbEntry = new DatabaseEntry();
			cursor = _db.openCursor(null,null);
			// OperationStatus used for SUCCESS testing (see below)
			OperationStatus retVal = cursor.getSearchKey(key,dbEntry,LockMode.READ_UNCOMMITTED);
			// The array is sized from the duplicate count of the key the cursor sits on before the
			// walk starts; a key with no records leaves the cursor unpositioned and gives none.
			int numVals = retVal == OperationStatus.SUCCESS ? cursor.count() : 0;
			values = new Object[numVals];
			int i = 0;
			// collect every duplicate stored under this key
			while (retVal == OperationStatus.SUCCESS) {
				values[i] = _valBinder.entryToObject(dbEntry);
				i++;
				// getNextDup stays within the current key and returns NOTFOUND after its last
				// duplicate.
				retVal = cursor.getNextDup(key,dbEntry,LockMode.READ_UNCOMMITTED);
			}
		} catch (DatabaseException dbe) {
			Logger.error("Failed to get entries from persistent database for key " + pkey.toString(),dbe);
		} finally {
			try {
				cursor.close();
			} catch (DatabaseException dbe) {}
		}
		// Null if a database error occurred before the array was created.
		return values;
	}
	
	/**
	 * Removes the duplicate entries associated with the given key
	 */
	public void removeDuplicates(PersistentKey pkey) {
		DatabaseEntry key = pkey.getKeyObject();
		try {
			// Deleting by key removes the key together with all of its duplicates.
			_db.delete(null,key);		// null means use auto commit
		} catch (DatabaseException dbe) {
			Logger.error("Failed to place an object into persistent database using key " + pkey.toString(),dbe);
		}
	}
	
	/**
	 * Removes the first entry stored under the given key
	 */
	public void remove(PersistentKey pkey) {
		Cursor cursor = null;
		try {
			DatabaseEntry key = pkey.getKeyObject();
			DatabaseEntry dbEntry = new DatabaseEntry();
			cursor = _db.openCursor(null,null);
			if (cursor != null) {
				// OperationStatus used for SUCCESS testing (see below)
				OperationStatus retVal = cursor.getSearchKey(key,dbEntry,LockMode.READ_UNCOMMITTED);
				// SUCCESS means the cursor is positioned on a record that can be deleted
				if (retVal == OperationStatus.SUCCESS) cursor.delete();
			}
		} catch (DatabaseException dbe) {
			Logger.error("Failed to delete entry associated with key " + pkey.toString(),dbe);
		} finally {
			try {
				// Cursors are closed even after a failed lookup, because JE requires open cursors
				// to be closed before their database.
				if (cursor!=null) cursor.close();
			} catch (DatabaseException dbe) {}
		}
	}
	
	/**
	 * Removes the first entry stored under the given key
	 */
	public void remove(String pkey) {
		Cursor cursor = null;
		try {
			DatabaseEntry key = new DatabaseEntry(pkey.getBytes("UTF-8"));
			DatabaseEntry dbEntry = new DatabaseEntry();
			cursor = _db.openCursor(null,null);
			if (cursor != null) {
				// OperationStatus used for SUCCESS testing (see below)
				OperationStatus retVal = cursor.getSearchKey(key,dbEntry,LockMode.READ_UNCOMMITTED);
				// SUCCESS means the cursor is positioned on a record that can be deleted
				if (retVal == OperationStatus.SUCCESS) cursor.delete();
			}
		} catch (Exception dbe) {
			Logger.error("Failed to delete entry associated with key " + pkey.toString(),dbe);
		} finally {
			try {
				if (cursor!=null) cursor.close();
			} catch (DatabaseException dbe) {}
		}
	}
	
	/**
	 * Iterates through the database. Note: All iterators share the same master cursor,
	 * so only one returned iterator should be used at a time.
	 */
	public Iterator iterator() {
		DatabaseEntry opkey = new DatabaseEntry();
		DatabaseEntry ovalue = new DatabaseEntry();
		try {
			// Every returned iterator drives this single _masterCursor, which stays open until
			// close().
			if (_masterCursor!=null) {
				_masterCursor.getFirst(opkey,ovalue,LockMode.READ_UNCOMMITTED);
			} else {
				_masterCursor = _db.openCursor(null,null);
			}
		} catch (DatabaseException ex) {
			Logger.error("Failed to manage master cursor",ex);
		}
		if (_it != null) _it = null;
		_it = new Iterator() {
			DatabaseEntry pkey = new DatabaseEntry();
			DatabaseEntry dbEntry = null;
			boolean first = true;
			// hasNext advances the cursor by one record per call, so call it exactly once before
			// each next().
			public boolean hasNext() {
				OperationStatus retVal = OperationStatus.NOTFOUND;
				dbEntry = new DatabaseEntry();
				try {
					if (first) retVal = _masterCursor.getFirst(pkey,dbEntry,LockMode.READ_UNCOMMITTED);
					else retVal = _masterCursor.getNext(pkey,dbEntry,LockMode.READ_UNCOMMITTED);
					first = false;
				} catch (DatabaseException dbe) {
					Logger.error("Failed to move master cursor to next db entry",dbe);
				}
				return (retVal==OperationStatus.SUCCESS);
			}
			public Object next() {
				Object value = null;
				// Decodes only the entry fetched by the last hasNext; returns null if hasNext was
				// never called.
				if (dbEntry != null) value = _valBinder.entryToObject(dbEntry);
				return value;
			}
			// Removal through the iterator does nothing.
			public void remove() {
				// not supported
			}
		};
		return _it;
	}
	
	/**
	 * Remove all records from this database, without removing the database. 
	 * Existing iterators may be concurrently modified!
	 */
	public void removeAll() {
		// The controller closes this handle, truncates the database, and reopens it through
		// setDatabase.
		_pdbc.truncateDB(this);
	}
	
	/**
	 * Close this database
	 */
	public void close() {
		try {
			// The master cursor is closed before its database, as JE requires.
			if (_masterCursor!=null) _masterCursor.close();
			_db.close();
		} catch (DatabaseException dbe) {
			Logger.error(dbe);
		}
	}
	
}
