package uk.ac.ic.doc.automed.qproc.cache;

import java.util.HashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.Util;
import uk.ac.ic.doc.automed.qproc.ProviderNotFoundException;

/**
 * Returns one shared ICacheManager per provider class name. It also hands out negative IDs for
 * cache schemas, models, schema objects and constructs, each counting down from -1 on its own
 * counter.
 */
public class CacheManagerFactory {
	public static final String CSCHEMA_NAME_DELIMITER ="_";
	private static int _sid = 0;
	private static int _mid = 0;
	private static int _obid = 0;
	private static int _cid = 0;
	
	
	/**
	 * Keyed by fully qualified class name. Each entry is created once and then returned to every
	 * later caller of that name.
	 */
	private static Map cmInstances =new HashMap();
	
	private CacheManagerFactory(){
		
	}
	
	/**
	 * overload the getProviderInstance method to return an instance of cache
	 * manager using the default implementation class
	 * @return instance of default CacheManager of the system
	 */
	public static ICacheManager getProviderInstance() throws ProviderNotFoundException{
		// When the property is unset, the default manager is used. An empty value is passed on
		// unchanged and rejected in getProvider.
		String providerClass=System.getProperty("qproc.cache.managercls");
		if(providerClass ==null)
			return getDefaultProviderInstance();
		else
			return getProvider(providerClass);

	}
	
	/**
	 * get a CacheManager instance from the factory based on the given cache
	 * manager provider class
	 * @param providerClass a class which implements ICacheManager interface
	 * @return a ICacheManager object based on the given cacheManagerClass
	 */
	public static ICacheManager getProviderInstance(String providerClass)throws ProviderNotFoundException{
		return getProvider(providerClass);
	}
	/**
	 * get a CacheManager instance from the DefaultCacheManager class
	 * @return an instance of DefaultCacheManager
	 * @see DefaultCacheManager
	 */
	public static ICacheManager getDefaultProviderInstance()throws ProviderNotFoundException{
		String providerClass="uk.ac.ic.doc.automed.qproc.cache.DefaultCacheManager";
		return getProvider(providerClass);
	}
	
	/**
	 * private method to return the cache manager instance give the class name
	 * @param providerClass canonical name of the class where the cache manager is implemented
	 * @return an instance of ICacheManager 
	 * @throws ProviderNotFoundException
	 */
	private static ICacheManager getProvider(String providerClass) throws ProviderNotFoundException{
		// The lookup comes before validation, so a name already stored skips both the empty check
		// and reflection.
		ICacheManager cmInstance= (ICacheManager)cmInstances.get(providerClass);
		if(cmInstance!=null)
			return cmInstance;
		if(providerClass==null || providerClass.equals(""))
			throw new ProviderNotFoundException("Cache manager class expected but none specified");
		try{
			Class cmc=Class.forName(providerClass);
			// This needs a public no-argument constructor. Any failure, including a class that
			// does not implement ICacheManager, becomes a ProviderNotFoundException and nothing is
			// stored.
			cmInstance=(ICacheManager)cmc.newInstance();
			cmInstances.put(providerClass,cmInstance);
		}catch(Exception ex){
			throw new ProviderNotFoundException("Could not instantiate a new instance for "+providerClass,ex);
		}
		return cmInstance;
	}
	
	/**
	 * check if the name of a schema is the caching schema of a peer. A caching
	 * schema is the schema that stores the cache informaiton.
	 * @param schemaName name of the schema to be checked
	 * @return true if it is a cache schema otherwise false
	 */
	public static boolean isCacheSchema(String schemaName){
		// The second delimiter-separated item must equal "cache" exactly. A name that splits into
		// fewer than two items is never a cache schema.
		String[] items=Util.split(schemaName,CSCHEMA_NAME_DELIMITER);
		if(items.length>=2 && items[1].equals("cache"))
			return true;
		return false;
	}
	/**
	 * get a sequential unique ID to schema
	 * @return ID of next schema used for cache
	 */
	public static int nextSchemaID(){
		// Pre-decrement, so the first call returns -1, then -2, and so on.
		return --_sid;
	}
	/**
	 * get a sequential unique ID for model
	 * @return ID of next model used for cache
	 */
	public static int nextModelID(){
		
		return --_mid;
	}
	/**
	 * get a sequential unique ID for schema object
	 * @return ID of next schema object used for cache
	 */
	public static int nextSchemaObjectID(){
		return --_obid;
	}
	
	/**
	 * get a sequential unique id for construct as a global ID
	 * @return ID of next construct used for cache
	 */
	public static int nextConstructID(){
		return --_cid;
	}
	
	
	
}
