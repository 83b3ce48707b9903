package uk.ac.ic.doc.automed.util.cache;

/**
 * An entry conflicts with what the cache already holds.
 */
public class CacheIntegrityException extends CacheException {

	/**
	 * Subclass of CacheException, so a handler for CacheException also catches this one.
	 */
	public CacheIntegrityException(String msg) {
		super(msg);
	}
}
