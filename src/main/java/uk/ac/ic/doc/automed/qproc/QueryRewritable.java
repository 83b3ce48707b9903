package uk.ac.ic.doc.automed.qproc;

/**
 * Marks a component whose stored results can stand for (part of) a query, so that the query can
 * be rewritten to use them.
 */
public interface QueryRewritable {

}
