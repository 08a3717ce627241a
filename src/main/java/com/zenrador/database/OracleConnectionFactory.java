/*
 * Builds an Oracle data source with connection caching and registers a named cache for it in the
 * JVM-wide OracleConnectionCacheManager, from a Dictionary, from Properties or from explicit
 * arguments. Every constructor goes through createOracleDataSource, names the cache and calls
 * createCache, either with the caller's properties or with limits built by InitCacheProperties.
 * Most constructors then pass a flag string and an interval to startThreadMonitorRefreshCache,
 * which sets the shared static sleep and the two flags that the CacheMonitorThread in the thread
 * field reads. Connections are handed out through ods, and the refresh methods act on the manager
 * by cache name.
 */
package com.zenrador.database;

import com.vellanix.dictionary.Dictionary;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;

import org.apache.log4j.Logger;

public class OracleConnectionFactory{

	private static final String cacheNameDefault = "CACHE";
	// Factories built without a cache name: the first gets "CACHE", the next "CACHE2", "CACHE3"...,
	// since the JVM-wide cache manager takes each name once.
	private static int miUnnamedCaches = 0;

	private static synchronized String nextUnnamedCacheName(){
		return ++miUnnamedCaches == 1 ? cacheNameDefault : cacheNameDefault + miUnnamedCaches;
	}
	
    /**
     * Each constructor sets this from getConnectionCacheManagerInstance, so every factory holds
     * the same manager; the monitor thread treats null as not yet built.
     */
    public OracleConnectionCacheManager cache = null;
    public OracleDataSource ods = null;
    

    /**
     * Field initializers run before each constructor body, so the logger exists for the first log
     * call.
     */
    public Logger logger = Logger.getLogger(OracleConnectionFactory.class);
    // time to sleep in millisecond
    public static long sleep = 120000;	
	
	/**
	 * Only startThreadMonitorRefreshCache sets these flags, and the monitor thread reads them on
	 * each pass: the first turns on count logging, the second turns on invalid-connection refresh.
	 */
	boolean mblMonitor = false;
	boolean mblRefresh = false;

    /**
     * The field initializer creates this thread with every factory, but it starts only once a flag
     * is set, and while it runs it holds a reference to this factory.
     */
    Thread thread = new CacheMonitorThread(this);

    public OracleConnectionFactory( Dictionary dic ) throws Exception{

	    // An empty CacheName picks the literal "CACHE" without advancing the unnamed-cache
	    // counter; any other value is trimmed. The delegated constructor already applies the same
	    // monitor keys, so this call reparses them and the isAlive check prevents a second start.
	    this(dic, "".equals(dic.getString("CacheName")) ? cacheNameDefault : dic.getString("CacheName").trim());
		startThreadMonitorRefreshCache(dic.getString("ThreadMonitorRefreshCache"), dic.getString("IntervalMonitorRefreshCache"));
	}

    public OracleConnectionFactory( Properties prt ) throws Exception{

	    // A missing CacheName falls back to "CACHE". As in the Dictionary form, the monitor keys
	    // are applied twice, and the isAlive check keeps the thread from starting again.
	    this(prt, prt.getProperty("CacheName") == null ? cacheNameDefault : prt.getProperty("CacheName").trim());
		startThreadMonitorRefreshCache(prt.getProperty("ThreadMonitorRefreshCache"), prt.getProperty("IntervalMonitorRefreshCache"));
	}

	public OracleConnectionFactory( Properties prt, String cacheName ) throws Exception{

		logger.info("Starting create OracleDataSource for cache " + cacheName + "...");
		String strUrl 		= prt.getProperty("Url");
		String strUserName 	= prt.getProperty("UserName");
		String strPassword 	= prt.getProperty("Password");
		ods = OracleConnectionFactory.createOracleDataSource(strUrl,strUserName,strPassword);
		logger.info("Finished create OracleDataSource.");
    
    	// Enable connection caching
    	ods.setConnectionCachingEnabled (true);
		ods.setConnectionCacheName(cacheName);
		// createOracleDataSource already turned implicit caching on, so only "false" in any case
		// switches it off. The key must be present: a null value throws NullPointerException
		// before the cache is created.
		if ( prt.getProperty("ImplicitCachingEnabled").equalsIgnoreCase("false")){
			ods.setImplicitCachingEnabled (false);
		}
	
		cache = OracleConnectionCacheManager.getConnectionCacheManagerInstance ();
    	logger.info("Starting create Cache connection for cache " + cacheName + "...");
    	// The whole property set, connection keys included, goes to the manager as cache
    	// properties; the name must not already be taken in the shared manager.
    	cache.createCache (ods, prt);
    	logger.info("Finished create Cache connection.");

		startThreadMonitorRefreshCache(prt.getProperty("ThreadMonitorRefreshCache"), prt.getProperty("IntervalMonitorRefreshCache"));
	
	}

    public OracleConnectionFactory( Dictionary dic, String cacheName ) throws Exception{

		logger.info("Starting create OracleDataSource for cache " + cacheName + "...");
		String strUrl 		= dic.getString("Url");
		String strUserName 	= dic.getString("UserName");
		String strPassword 	= dic.getString("Password");
		ods = OracleConnectionFactory.createOracleDataSource(strUrl,strUserName,strPassword);
		logger.info("Finished create OracleDataSource.");
        
    	// Enable connection caching
    	ods.setConnectionCachingEnabled (true);
		if ( dic.getString("ImplicitCachingEnabled").equalsIgnoreCase("false")){
	    	ods.setImplicitCachingEnabled (false);
		}
		
		// createCache registers the cache under the data source's cache name, so the name has to
		// be set before that call.
		ods.setConnectionCacheName(cacheName);

		cache = OracleConnectionCacheManager.getConnectionCacheManagerInstance ();
		logger.info("Starting create Cache connection for cache " + cacheName + "...");
		cache.createCache (ods, dic.toProperties());
		logger.info("Finished create Cache connection.");

		startThreadMonitorRefreshCache(dic.getString("ThreadMonitorRefreshCache"), dic.getString("IntervalMonitorRefreshCache"));
    }    
	
	public OracleConnectionFactory( String strUrl, String strUserName, String strPassword, String cacheName, Properties cacheProperties ) throws Exception{
		
		logger.info("Starting create OracleDataSource for cache " + cacheName + "...");
		ods = OracleConnectionFactory.createOracleDataSource(strUrl,strUserName,strPassword);
		logger.info("Finished create OracleDataSource.");
    	// Enable connection caching
    	ods.setConnectionCachingEnabled (true);
		
		// Besides being the cache's properties, cacheProperties supplies the implicit-caching key
		// and the two monitor keys.
		if ( cacheProperties.getProperty("ImplicitCachingEnabled").equalsIgnoreCase("false")){
	    	ods.setImplicitCachingEnabled (false);
		}
		
		ods.setConnectionCacheName(cacheName);
		logger.info("Starting create Cache connection for cache " + cacheName + "...");
		cache = OracleConnectionCacheManager.getConnectionCacheManagerInstance ();
		cache.createCache (ods, cacheProperties);
		logger.info("Finished create Cache connection.");

		startThreadMonitorRefreshCache(cacheProperties.getProperty("ThreadMonitorRefreshCache"), cacheProperties.getProperty("IntervalMonitorRefreshCache"));
	
	}

    /**
     * The four-argument constructor starts nothing, so the monitor is started here from
     * startThread and interval.
     */
    public OracleConnectionFactory( String strUrl, String strUserName, String strPassword, int iMaxConnection,String startThread,String interval) throws Exception{
		this(strUrl,strUserName,strPassword,iMaxConnection);
		startThreadMonitorRefreshCache(startThread,interval);
    }	

    /**
     * Never starts the monitor thread. Uses the name "CACHE" (or "CACHE2"... for later factories
     * built without a name) with min and initial size 0.
     */
    public OracleConnectionFactory( String strUrl, String strUserName, String strPassword, int iMaxConnection) throws Exception{
		String strCacheName = nextUnnamedCacheName();
		logger.info("Starting create OracleDataSource for cache " + strCacheName + "...");
		ods = OracleConnectionFactory.createOracleDataSource(strUrl,strUserName,strPassword);
		logger.info("Finished create OracleDataSource.");
		logger.info("Starting create Cache connection for cache " + strCacheName + "...");
		cache = createCacheConnection(strCacheName,0,iMaxConnection,0);
		logger.info("Finished create Cache connection.");
    }
    
    public OracleConnectionFactory(String strUrl, String strUserName, String strPassword, int iMaxConnection, int iMinConnection, int iInitConnection,String startThread,String interval) throws Exception{
		this(strUrl,strUserName,strPassword,iMaxConnection,iMinConnection,iInitConnection);
		startThreadMonitorRefreshCache(startThread,interval);
    }
        
    /**
     * Never starts the monitor thread and uses the cache name "CACHE" (or "CACHE2"... for later
     * factories built without a name).
     */
    public OracleConnectionFactory(String strUrl, String strUserName, String strPassword, int iMaxConnection, int iMinConnection, int iInitConnection) throws Exception{
		String strCacheName = nextUnnamedCacheName();
		logger.info("Starting create OracleDataSource for cache " + strCacheName + "...");
		ods = OracleConnectionFactory.createOracleDataSource(strUrl,strUserName,strPassword);
		logger.info("Finished create OracleDataSource.");
		logger.info("Starting create Cache connection for cache " + strCacheName + "...");
		cache = createCacheConnection(strCacheName,iMinConnection,iMaxConnection,iInitConnection);
		logger.info("Finished create Cache connection.");
    }

    public OracleConnectionFactory(String strUrl, String strUserName, String strPassword, int iMaxConnection, int iMinConnection, int iInitConnection, String strCacheName,String startThread,String interval) throws Exception{
		this(strUrl,strUserName,strPassword,iMaxConnection,iMinConnection,iInitConnection,strCacheName);
		startThreadMonitorRefreshCache(startThread,interval);
    }
	
    /**
     * This form uses strCacheName directly, so the unnamed-cache counter is left untouched.
     */
    public OracleConnectionFactory(String strUrl, String strUserName, String strPassword, int iMaxConnection, int iMinConnection, int iInitConnection, String strCacheName) throws Exception{
		logger.info("Starting create OracleDataSource for cache " + strCacheName + "...");
		ods = OracleConnectionFactory.createOracleDataSource(strUrl,strUserName,strPassword);
		logger.info("Finished create OracleDataSource.");
		logger.info("Starting create Cache connection for cache " + strCacheName + "...");
		cache = createCacheConnection(strCacheName, iMinConnection,iMaxConnection,iInitConnection);
		logger.info("Finished create Cache connection.");
    }    
	

/*
** Return an OracleDataSource
** From: strUrl - URL of Oracle server
**			 strUserName - Username to connect to Oracle server
**			 strPassword - Password to connect to Oracle server
*/
  
	private static OracleDataSource createOracleDataSource(String strUrl,String strUserName,String strPassword ) throws Exception{
		// Each factory gets its own data source with URL, user, password and implicit caching on;
		// the callers set the cache name afterwards.
		OracleDataSource odsp = new OracleDataSource();

		odsp.setURL(strUrl);		
		odsp.setUser(strUserName);
		odsp.setPassword(strPassword);
		odsp.setImplicitCachingEnabled(true);
		return odsp;
	}
    	
/*
** Return an Oracle Connection Cache Manager
** From: iMinConnection - Min connection pooling in cache
**			 iMaxConnection - Max connection pooling in cache
**			 iInitConnection - Initial connection pooling in cache
*/    
    private OracleConnectionCacheManager createCacheConnection(String cacheName, int iMinConnection, int iMaxConnection, int iInitConnection) throws SQLException{
    	// Caching has to be on and the name set on ods before createCache reads them. This also
    	// writes the cache field, which callers then assign again with the same object.
    	ods.setConnectionCachingEnabled (true);
    	ods.setConnectionCacheName(cacheName);
		cache = OracleConnectionCacheManager.getConnectionCacheManagerInstance ();
    	// Creates named cache
    	cache.createCache (ods, InitCacheProperties(iMinConnection,iMaxConnection,iInitConnection));
    	return cache;
    }

/*
** Return a Properties of Oracle Connection Cache Manager
** From: iMinConnection - Min connection pooling in cache
**			 iMaxConnection - Max connection pooling in cache
**			 iInitConnection - Initial connection pooling in cache
*/		    

	private static Properties InitCacheProperties(int iMinConnection, int iMaxConnection, int iInitConnection){
			// For example, (0, 10, 0) gives MinLimit "0", MaxLimit "10" and InitialLimit "0"; the
			// three values are not checked against each other.
			Properties cacheProperties = new Properties();
			cacheProperties.setProperty ("MinLimit", String.valueOf(iMinConnection));
    		cacheProperties.setProperty ("MaxLimit", String.valueOf(iMaxConnection));
    		cacheProperties.setProperty ("InitialLimit", String.valueOf(iInitConnection));
		return cacheProperties;
	}

/*
** Refresh invalid connections in cache
** From: strCacheName - name of cache
*/  
		    
    public void refreshInvalidConnectionInCache(String strCacheName) throws Exception{
    	logger.warn("Refreshing invalid connection in cache...");
    	// This works on any cache name in the shared manager, not only the one this factory
    	// created.
    	cache.refreshCache(strCacheName,OracleConnectionCacheManager.REFRESH_INVALID_CONNECTIONS);
    	logger.warn("Finished refresh invalid connection in cache.");
    }
 
/*
** Refresh all connections in cache
** From: strCacheName - name of cache
*/

    public void refreshAllConnectionInCache(String strCacheName) throws Exception{
    	logger.warn("Refreshing all connection in cache...");
    	cache.refreshCache(strCacheName, OracleConnectionCacheManager.REFRESH_ALL_CONNECTIONS);
    	logger.warn("Finished refresh all connection in cache.");
    }
	
/*
** Loop through all the caches in cache manager and refresh invalid connections
*/
 
    public void refreshInvalidConnectionAllCache() throws Exception{
        logger.warn("Refreshing invalid connection all cache...");
        // The list covers every cache in the shared manager, so caches made by other factories are
        // refreshed too.
        String [] arrCacheName = cache.getCacheNameList ();
        for (String cacheName : arrCacheName){
        logger.warn("Refreshing invalid connection in cache "+cacheName+"...");
        cache.refreshCache (cacheName, OracleConnectionCacheManager.REFRESH_INVALID_CONNECTIONS);
        }
        logger.warn("Finished refresh invalid connection all cache.");
	}

/*
** Loop through all the caches in cache manager and refresh all connections
*/
		
	public void refreshAllConnectionAllCache() throws Exception{
        logger.warn("Refreshing all connection all cache...");
        String [] arrCacheName = cache.getCacheNameList ();
        for (String cacheName : arrCacheName){
        logger.warn("Refreshing all connection in cache "+cacheName+"...");
        cache.refreshCache (cacheName, OracleConnectionCacheManager.REFRESH_ALL_CONNECTIONS);
        }
        logger.warn("Finished refresh all connection all cache.");
    }

	public void close() throws SQLException{
		// Only the data source is closed; a monitor thread that was started keeps looping over the
		// shared manager.
		ods.close();
	}

	public void finalize() throws Throwable{

		// While the monitor thread runs it holds this factory as its owner, so the factory stays
		// reachable and is not finalized.
		ods.close();
		super.finalize();
	}

	/*
	 * Get a connection from the factory
	 * */
	public Connection getConnection() throws Exception{
	  
	    // Caching is enabled on ods and a cache name is set, so connections come from that named
	    // cache.
	    return ods.getConnection();
	}
		
	public OracleConnectionCacheManager getCacheManager(){
	  return cache;
	}
    
	public void setLogMonitorInterval(String interval){
		try{
		// sleep is static, so this changes every factory's monitor interval. "30" gives 30000 ms;
		// null or non-numeric text falls back to 120000. The product is an int, so inputs above
		// 2147483 wrap before widening to long.
		sleep = Integer.parseInt(interval) * 1000; // seconds to milliseconds
		}catch (NumberFormatException ex){
			sleep = 120000;
		}
	}

        public void startThreadMonitorRefreshCache(String start, String interval){
		setLogMonitorInterval(interval);
		// start = Y:N then Monitor = "Y" and Refresh = "N"
		if ( !(start == null) &&
		   	!(start.trim().equals(""))){
		   	String[] MonitorRefresh = start.split(":");
		   	// "Y" alone sets only the monitor flag and leaves refresh as it was. The match is
		   	// case-sensitive, so "y:Y" turns refresh on and monitor off. Null or blank input
		   	// changes neither flag.
		   	mblMonitor = "Y".equals(MonitorRefresh[0]);
		   	if (MonitorRefresh.length >= 2){
		   		mblRefresh = "Y".equals(MonitorRefresh[1]);
		   	}	 
		}
		// The isAlive check stops a second start, which would throw IllegalThreadStateException;
		// since the loop never ends, a started thread stays alive.
		if ( (mblMonitor || mblRefresh) && !thread.isAlive() ){
			logger.info("Starting thread check cache status...");
			thread.start();
		}		
	}

	public void setLogger(Logger log){
		// The monitor thread reads owner.logger on every call, so it uses the new logger too.
		logger = log;
	}


	// Set Implicit Cache Enabled method is used to enable the implicit caching 
	public void setImplicitCachingEnabled(boolean implicitCaching) throws SQLException{
		// This changes implicit statement caching on this factory's data source, replacing
		// whatever the constructor set.
		ods.setImplicitCachingEnabled(implicitCaching);
	}

}
