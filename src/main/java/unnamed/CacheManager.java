/*
 * Holds an in-memory record cache and, when caching is enabled, a persistent store; every put,
 * get, contains, remove and clear goes straight to the memory layer.
 */
package unnamed;

public class CacheManager
{
	public CacheStore store;
	/**
	 * Capacity is Settings.cacheSize times 1024, so a setting of 64 gives 65536.
	 */
	public CacheLayer memoryCache = new RecordCache(this, Settings.cacheSize * 1024);
	
	public CacheManager(BaseFileBrowser host)
	{
		store = null;
		if (Settings.useCache)
		{
			try
			{
				store = new CacheStore(host);
				store.initialize();
			}
			catch (Exception e)
			{
				// Ignore but print to log
				Log.logException(e, false, "Error while initializing cache");
				// A failed initialize leaves store null, so only the memory layer is used.
				store = null;
			}
		}
	}

	public void put(Stamped r)
	{
		memoryCache.store(r);
	}
	
	public Stamped get(Stamped r)
	{
		return memoryCache.getEntry(r);
	}
	
	public boolean contains(Stamped r)
	{
		return memoryCache.contains(r);
	}
	
	public void remove(Stamped r)
	{
		memoryCache.remove(r);
	}
	
	public void clear()
	{
		memoryCache.clear();
	}
}
