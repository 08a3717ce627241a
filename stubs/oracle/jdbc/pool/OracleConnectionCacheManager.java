/*
 * Stand-in for the Oracle driver class oracle.jdbc.pool.OracleConnectionCacheManager, written for
 * this project from its callers (OracleConnectionFactory, CacheMonitorThread). Each cache is a
 * commons-dbcp2 pool on whatever JDBC URL its data source holds, e.g. H2 in Oracle mode:
 * jdbc:h2:mem:x;MODE=Oracle.
 */
package oracle.jdbc.pool;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp2.BasicDataSource;

public class OracleConnectionCacheManager {

	public static final int REFRESH_INVALID_CONNECTIONS = 1;
	public static final int REFRESH_ALL_CONNECTIONS = 2;

	private static final OracleConnectionCacheManager instance = new OracleConnectionCacheManager();

	// Cache name to pool; OracleDataSource reads it in getConnection and close.
	static final Map<String, BasicDataSource> mapCaches = new ConcurrentHashMap<String, BasicDataSource>();

	private OracleConnectionCacheManager(){
	}

	public static OracleConnectionCacheManager getConnectionCacheManagerInstance(){
		return instance;
	}

	// A cache with the same name is replaced: the new pool is started first, then the old closed.
	public void createCache(OracleDataSource ods, Properties prt) throws SQLException{
		if (ods.strCacheName == null){
			throw new SQLException("cache name not set on the data source");
		}
		BasicDataSource bds = new BasicDataSource();
		bds.setUrl(ods.strUrl);
		bds.setUsername(ods.strUser);
		bds.setPassword(ods.strPassword);
		bds.setPoolPreparedStatements(ods.blImplicitCaching);
		// Each evict() validates every idle connection.
		bds.setTestWhileIdle(true);
		bds.setNumTestsPerEvictionRun(-1);
		String strValue;
		if ((strValue = prt.getProperty("MinLimit")) != null) bds.setMinIdle(Integer.parseInt(strValue.trim()));
		if ((strValue = prt.getProperty("MaxLimit")) != null) bds.setMaxTotal(Integer.parseInt(strValue.trim()));
		if ((strValue = prt.getProperty("InitialLimit")) != null) bds.setInitialSize(Integer.parseInt(strValue.trim()));
		try{
			bds.start();
		}catch (SQLException ex){
			bds.close();
			throw ex;
		}
		ods.bdsPool = bds;
		BasicDataSource bdsOld = mapCaches.put(ods.strCacheName, bds);
		if (bdsOld != null){
			bdsOld.close();
		}
	}

	public String[] getCacheNameList(){
		return mapCaches.keySet().toArray(new String[0]);
	}

	public int getNumberOfActiveConnections(String strName) throws SQLException{
		return find(strName).getNumActive();
	}

	public int getNumberOfAvailableConnections(String strName) throws SQLException{
		return find(strName).getNumIdle();
	}

	public void refreshCache(String strName, int iMode) throws SQLException{
		BasicDataSource bds = find(strName);
		if (iMode == REFRESH_INVALID_CONNECTIONS){
			try{
				bds.evict();
			}catch (Exception ex){
				throw new SQLException("refresh of cache " + strName + " failed", ex);
			}
		}else if (iMode == REFRESH_ALL_CONNECTIONS){
			bds.restart();
		}else{
			throw new SQLException("unknown refresh mode: " + iMode);
		}
	}

	private static BasicDataSource find(String strName) throws SQLException{
		BasicDataSource bds = strName == null ? null : mapCaches.get(strName);
		if (bds == null){
			throw new SQLException("cache not found: " + strName);
		}
		return bds;
	}
}
