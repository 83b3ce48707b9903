package uk.ac.ic.doc.automed.qproc.cache;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.cache.CacheException;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * Implementations are created by CacheManagerFactory through a public no-argument constructor and
 * cached per class name. One instance therefore serves every caller that names that class, and any
 * state it holds is shared between them. getSchemaName decides which schema name a cached object
 * is evaluated under: the original schema for the stored result, or the cache schema when
 * answering a query for the requested schema.
 */
public interface ICacheManager {
	/**
	 * get a query cache instance which owns by requestedBy 
	 * @param requestedBy the requested schema name
	 * @param cacheString cache string. Usually, this will be the original 
	 * iql query which is activated by querying on the requested schema
	 * @return an query cache instance. 
	 * @throws CacheException
	 */
	public IQueryCache getQueryCache(String requestedBy,String cacheString) throws CacheException;
	
	/**
	 * function to get the name of the uncertain extent that needs to be evaluated
	 * @param schemaName name of the schema which is being used for query evaluation
	 * @return the name of the schema which is used for cache evaluation
	 * <p> It is <b>important</b> to notify that in order to keep consistency of
	 * the metadata extent. In fact, cache schemaobject information is stored 
	 * in the cache schema and also in local schemas. Consequently, if the 
	 * original cache result is needed, the object's schema name should be
	 * schmaName. However, if a cached object is evaluated to support a query
	 * for the requested schema. The schema name should be cacheSchemaName. And
	 * if the cache manager needs to save the cache status once data is modified
	 * the original schema also should be updated.
	 */
	public String getSchemaName(String schemaName);
	/**
	 * evaluate the cache extent given the name of local extent
	 * @param cacheQuery the global query to be evaluated
	 * @param cx the context of this query execution
	 * @param ltable schema of the local extent
	 * @param rtables schemas for the remote extents
	 * @param cacheSchemaName the name of the cache schema which is used to the 
	 * evaluate cached items. This name could be the same as the name of ltable
	 * but for another user
	 * @param qpc QueryProcessorConfiguration definition for this execution
	 * @return the cache result as an ASG
	 * @throws DataSourceException once exception occurs
	 * 
	 */
	public ASG executeCQP(ASG cacheQuery,CacheUser cx, Schema ltable, Schema[] rtables,String cacheSchemaName,
			QueryProcessorConfiguration qpc)
		throws DataSourceException,NotFoundException;
	
	
	
}
