package uk.ac.ic.doc.automed.qproc.cache;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.qproc.ASGMetadataException;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;
import uk.ac.ic.doc.automed.wrappers.ResultSetMetadata;

/**
 * Callback that a cache manager uses to run source queries and read their metadata. It is passed
 * as cx to ICacheManager.executeCQP.
 */
public interface CacheUser {
	
	/**
	 * execute a source IQL query
	 * @param query the query to be executed
	 * @param qpc the environment for the query
	 * @param flag execution flag
	 * @return the query result as an ASG
	 */
	public ASG executeSourceIQL(ASG query,QueryProcessorConfiguration qpc, int flag)
		throws  DataSourceException,NotFoundException ;
	/**
	 * get the metadata for a source IQL query
	 * @param query the query to be examined
	 * @param qpc defines the environment for the query. At the current 
	 * implementation, only schema information is required. Therefore, this
	 * param contains only the source schema of the query
	 * @return empty object of ResultSetMetadata if no metadata required
	 * @throws ASGMetadataException 
	 */
	public ResultSetMetadata getMetadata(ASG query,QueryProcessorConfiguration qpc)
		throws ASGMetadataException;
}
