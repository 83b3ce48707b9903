/*
 * Cache failure, reported as an AutoMedException carrying only a message.
 */
package uk.ac.ic.doc.automed.util.cache;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Failure of a cache.
 */
public class CacheException extends AutoMedException {

	public CacheException(String msg) {
		super(msg);
	}
}
