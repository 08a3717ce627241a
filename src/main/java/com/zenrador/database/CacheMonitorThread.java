/*
 * Runs an endless background loop for one OracleConnectionFactory. Each pass reads the owner's
 * shared cache manager and acts on every cache name it lists, as the owner's two flags direct. It
 * then sleeps the static interval. Errors are logged and the loop goes on.
 */
package com.zenrador.database;

import oracle.jdbc.pool.OracleConnectionCacheManager;

// Periodically logs connection counts and/or refreshes invalid connections of every cache
class CacheMonitorThread extends Thread {

	private final OracleConnectionFactory owner;

	CacheMonitorThread(OracleConnectionFactory owner) {
	    this.owner = owner;
	}


 	public void run(){
   		while(true){
   			try{
   				if (owner.cache == null){
   					owner.logger.warn("Cache manager haven't element, no connection");
   					try
   					{
   						// With no manager yet, this waits a tenth of the interval and then the
   						// finally block adds the full interval, so with the default 120000 ms one
   						// pass takes about 132 s.
   						Thread.sleep(OracleConnectionFactory.sleep / 10);
   					}
   					catch(InterruptedException ex){ }
   				}else{
   					// The manager is JVM-wide, so this list holds the caches of every factory, not
   					// only the owner's.
   					String [] arrCacheName = owner.cache.getCacheNameList ();
   					if ( (arrCacheName == null) || (arrCacheName.length == 0)){
   						owner.logger.warn("Cache manager haven't element, no connection");
   					}else{
						for (int i = 0; i < arrCacheName.length; i++){
							if (owner.mblMonitor){
								owner.logger.info("Number of active/available connection in cache " + arrCacheName[i] + ":" + 
										owner.cache.getNumberOfActiveConnections(arrCacheName[i]) + "/" + 
										owner.cache.getNumberOfAvailableConnections(arrCacheName[i]));
							}
							if (owner.mblRefresh){
								owner.logger.info("Refresh invalid connection in cache " + arrCacheName[i]);
                        	    owner.cache.refreshCache ( arrCacheName[i], OracleConnectionCacheManager.REFRESH_INVALID_CONNECTIONS);
							}
						}
   					}
   				}
			}catch (Exception ex){
				owner.logger.error("Error occur:" + ex.getMessage());
				ex.printStackTrace();
			}finally{
			     try
				 {
					 // Runs after every pass, errors included; an interrupt only ends the current
					 // sleep and the loop never exits.
					 Thread.sleep(OracleConnectionFactory.sleep);
				 }
			     catch(InterruptedException ex){ }
			}
	  }  
   }
       
}
