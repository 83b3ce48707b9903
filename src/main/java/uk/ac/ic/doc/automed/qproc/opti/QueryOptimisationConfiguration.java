/*
 * Subclass of QueryProcessorConfiguration that adds no fields or methods of its own.
 */
package uk.ac.ic.doc.automed.qproc.opti;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;

public class QueryOptimisationConfiguration extends QueryProcessorConfiguration {

}
