package uk.ac.ic.doc.automed.util.cache;

/**
 * Marks a type whose objects are caches.
 */
public interface Cacheable {
}
