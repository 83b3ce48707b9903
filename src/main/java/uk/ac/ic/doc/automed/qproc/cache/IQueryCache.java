package uk.ac.ic.doc.automed.qproc.cache;

import java.util.List;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.qproc.DataFilter;
import uk.ac.ic.doc.automed.qproc.QueryResultException;
import uk.ac.ic.doc.automed.qproc.QueryRewritable;
import uk.ac.ic.doc.automed.util.cache.CacheIntegrityException;
import uk.ac.ic.doc.automed.util.cache.Cacheable;

/**
 * the interface of query cache. A query cache holds all the queried queries and
 * that is relevant to be used. There are a number of query cache instances in the 
 * the memory depending on the number of schemas being queried in a peer
 */
public interface IQueryCache extends Cacheable,QueryRewritable{
	/**
	 * save the result of a query to the cache and indexed by given ID
	 * @param qid the id for the query. It is assumed that this query has 
	 * been cached into the cache through addQuery
	 * @param result the resultSet returned by query evaluator. It can be
	 * any format that can be used by to answer the query. It cannot be
	 * an ASG object but also can't violate the data model 
	 * (see <code>DataFilter</code> for details of this model
	 * @throws CacheIntegrityException if the query (with the given id) has 
	 * already stored results in the cache
	 */
	public void addQueryResult(String qid,Object result)throws CacheIntegrityException;
	/**
	 * add a query into the cache
	 * @param query a query as an ASG 
	 * @param result the result set of this query
	 * @return an id for the query so that it can be indexed from the cache
	 * @throws CacheIntegrityException 
	 */
	public String addQuery(ASG query,Object result) throws CacheIntegrityException;
	
	/**
	 * remove a query from the cache
	 * @param query a query to be removed from the cache
	 */
	public void remove(ASG query);
	
	/**
	 * get a query from the cache which has exactly the same definition as 
	 * the given query. Time period from which the query is generated is not
	 * check.
	 * @param query the IQL query in ASG as the reference
	 * @return the query which has exactly the same definition as the given query,
	 * null if no such query is stored in the cache
	 * @see ASG
	 */
	public ASG getExactQuery(ASG query);
	
	/**
	 * get a query from the cache which has exactly the same definition as 
	 * the given query and whose result satisfies the given filter
	 * @param query the IQL query in ASG as the reference
	 * @param filter constraints on the cached results
	 * @throws NotFoundException if there is no result from the cached query 
	 * that satisfies the defined filter
	 * @throws QueryResultException if the cache stores a query which has the 
	 * same definition but does not have the result set available
	 * @return the query which has exactly the same definition as the given query,
	 * null if no such query is stored in the cache
	 * @see ASG
	 */
	public ASG getExactQuery(ASG query,DataFilter filter) 
		throws NotFoundException, uk.ac.ic.doc.automed.qproc.QueryResultException;
	
	/**
	 * get the query identified by an id. This id needs to be agreed upon
	 * the first (the previous) usage. 
	 * @param id id of a query used for generating cached results
	 * @return null if no query is found by the id, query in ASG if found
	 * @see ASG
	 */
	public ASG getQueryByID(String id);
	
	/**
	 * get the id set of cached queries owning by the cache. By knowing the id
	 * set, the caller is able to retrieve any query under the ID
	 * @return a list of ids
	 */
	public List idSet();
	
	/**
	 * get the number of cached queries
	 * @return number of cached queries
	 */
	public int size();
	
	/**
	 * the result returned by the function should be considered:
	 * <ul>
	 * 		<li>the list may have only one item if cached items hasn't been enumerated
	 * 		<li>if the filter is null, every cached item should be returned
	 * 		<li>if the time expression defined the filter is null, every cached 
	 * 				item that meets the remaing constraint should be returned
	 * </ul>
	 * @param filter contraints of meta data to be used to filter the cached items 
	 * @return items in cache if they conform to the filter conditions 
	 * 
	 */
	public List getCachedQueries(DataFilter filter);
}
