package uk.ac.ic.doc.automed.qproc.cache;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;

/**
 * the interface of mediator cache policy. It stores different policies that 
 * used to guide query process using local cache or live data.
 */
public interface CachePolicy {
	/**
	 * use cache only, meaning that the system will never attempt to contact
	 * data sources to get data
	 */
	final int USE_CACHE_ONLY=1;
	/**
	 * prefer cache result. There could be incomplete or out-dated cached data.
	 * System will attempt to compare and integrate them
	 */
	final int PREFER_CACHE_RESULT=2;
	/**
	 * prefer live data from source. Out-dated data from source can be ignored and
	 * replaced by the fresh data fetched from source. 
	 */
	final int PREFER_LIVE_DATA=4;
	/**
	 * don't use cache. No data from cache will be used whatsoever.
	 */
	final int DO_NOT_USE_CACHE=8;
	/**
	 * the query result should be cached. Note that a cache policy should 
	 * either allow caching or inhibit caching. It should not specify them both
	 */
	final int CACHE_RESULT=16;
	/**
	 * must use the data from live data sources. As a consequence, cached data
	 * won't be used.
	 */
	final int USE_LIVE_DATA_ONLY=32;
	/**
	 * don't use live data sources untill it is permitted
	 * by an at-will configuration
	 */
	final int DO_NOT_USE_LIVE_DATA=64;
	/**
	 * check the definition of a query against solved queries' definitions
	 * to filter out the IQL with the same definitions. It doesn't guarantee
	 * that they will have the same result, but it does guarantee the same
	 * semantics of a query. These already solved queries can overlap with
	 * the query in terms of query result and domain. Therefore, further 
	 * data obtained from sources which is not available through these queries
	 * should be fetched via new query  
	 */
	final int AD_CHECK_CONTAINMENT=128;
	/**
	 * Once an exception occurs, discard the cache strategies that are currently
	 * running, and terminate the evaluation procedure. 
	 */
	final int TERMINATE=256;
	/**
	 * while adopting multiple strategies, if a query result is available from 
	 * cache and different with results from another run of queries, these 
	 * results must be compared and more recent data should be filtered out
	 */
	final int COMPARE_RESULT=512;
	/**
	 * use the query result from cache
	 */
	final int USE_CACHE_RESULT=1024;
	//---------------the constants of evaluation context--------------------//
	/**
	 * constant to identify the requests from GUI
	 */
	final  String CX_GUI="gui";
	/**
	 * constant to identify the request from query reformulator, which could
	 * be a mediator or a wrapper to do reformulation on submitting query
	 */
	final String CX_QUERY_REFORMULATOR="query_refor";
	/**
	 * constant to identify the request for query optimiser, which could be a
	 * mediator or a wrapper to do optimisation on query
	 */
	final String CX_QUERY_OPTIMISER="query_opti";
	/**
	 * constant to identify the request for query evaluator, which could be a 
	 * mediator or a wrapper to evaluate query
	 */
	final String CX_QUERY_EVALUATOR="query_eval";
	/**
	 * constant to identify the request for a wrapper to execute query against
	 * a data source
	 */
	final String CX_WRAPPER="wrapper";
	/**
	 * constant for event notification that the policies should be invoked 
	 * before query execution. This event can be notified by query processor
	 * when cache and policy manager is provided. 
	 */
	final int EV_BEFORE_EXECUTION=100;
	/**
	 * constant for event notification that the policies should be invoked 
	 * after query execution. This event can be notified by query processor
	 * when cache and policy manager is provided. 
	 */
	final int EV_AFTER_EXECUTION=101;
	/**
	 * constant for event notification that the policies should be invoked
	 * when a connection to a source fails
	 */
	final int EV_FAIL_TO_CONNECT_TO_SOURCE=102;
	/**
	 * constant for event notification that when a query is being evaluated
	 * against metadata of the local source hasn't been available. When this
	 * exception occurs. Both cached data and data from remote source should
	 * respecte this policy decision.
	 */
	final int EV_SOURCE_SCHEMA_NOT_AVAILABLE=103;
	/**
	 * event notification that a remote peer not available. But the peer can
	 * provide cached data to the query. According to the cache policy, if partial
	 * cached data is not accepted, the exception will be thrown again. 
	 */
	final int EV_REMOTE_PEER_NOT_AVAILABLE=104;
	/**
	 * constant for event notification that the module has finished evaluated
	 * queries in the cache. And it's going to connects data source(s) for the
	 * live data 
	 */
	final int EV_AFTER_CACHE_EVALUATION=105;
	/**
	 * System failed to connect part of source to which the query can be submitted.
	 * The cached data for these disconnected sources may be available while the
	 * mappings with other sources may not be able to find. If this event is triggered
	 * partial query result for a GAV query could be fully user query result! 
	 */
	final int EV_PARTIAL_FAIL_TO_CONNECT_TO_SOURCE=106;
	
	
	
	
	
	//--------------Cache Policy functions-----------------------------------//
	/**
	 * get the action for a particular context
	 * @param context context of the action
	 * @param kind requesting cache
	 * @return action to be performed under the given context
	 */
	public boolean isUseCache(String context,int kind,QueryProcessorConfiguration qpc);
	/**
	 * get the action according to pre-defined administrative preference
	 * @param kind kind of activity
	 * @return action to be performed
	 */
	public boolean isUseCache(int kind);
	/**
	 * get the action for a particular context according to received information
	 * @param context context of the action
	 * @param kind requesting for live data
	 * @return action to be performed under the given context
	 */
	public boolean isLiveData(String context,int kind,QueryProcessorConfiguration qpc);
	/**
	 * get the action according to pre-defined administrative preference
	 * @param kind kind of activity
	 * @return action to be performed
	 */
	public boolean isLiveData(int kind);
	/**
	 * function to evaluate an action for the initialisation of query execution
	 * the result of action can be one and only one of the following actions:
	 * <ul>
	 * 	<li>USE_CACHE_ONLY
	 * 	<li>PREFER_CACHE_RESULT
	 * 	<li>PREFER_LIVE_DATA
	 * 	<li>USE_LIVE_DATA_ONLY
	 * 	<li>DO_NOT_USE_CACHE
	 * 	<li>CACHE_RESULT
	 * 	<li>COMPARE_RESULT
	 * </ul>
	 * @param action query action as the parameter for cache policy
	 * @param context the context of the policy
	 * @param qpc configuration of the query processing context. Usually, the confugration
	 * could be the one from cache manager
	 * @return action to be performed
	 */
	public int evaluateAction(String context,int action,QueryProcessorConfiguration qpc);
	
	/**
	 * return the name of the CachePolicy, which needs to be unique w.r.t the owner
	 * @return name of the policy
	 */
	public String getName();
}
