/*
 * Stand-in for the Oracle driver class oracle.jdbc.pool.OracleDataSource, written for this
 * project from its callers (OracleConnectionFactory). It hands connections to whatever JDBC URL
 * it is given, e.g. H2 in Oracle mode: jdbc:h2:mem:x;MODE=Oracle.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;

public class OracleDataSource {

	// Read by OracleConnectionCacheManager.createCache.
	String strUrl;
	String strUser;
	String strPassword;
	String strCacheName;
	boolean blImplicitCaching = false;
	// The pool createCache built for this data source; closed by close().
	BasicDataSource bdsPool = null;

	private boolean blCaching = false;

	public void setURL(String strUrl){
		this.strUrl = strUrl;
	}

	public void setUser(String strUser){
		this.strUser = strUser;
	}

	public void setPassword(String strPassword){
		this.strPassword = strPassword;
	}

	// Statement caching; a cache created afterwards pools prepared statements when it is on.
	public void setImplicitCachingEnabled(boolean blEnabled) throws SQLException{
		blImplicitCaching = blEnabled;
	}

	public void setConnectionCachingEnabled(boolean blEnabled) throws SQLException{
		blCaching = blEnabled;
	}

	public void setConnectionCacheName(String strName) throws SQLException{
		strCacheName = strName;
	}

	public Connection getConnection() throws SQLException{
		BasicDataSource bds = blCaching && strCacheName != null
				? OracleConnectionCacheManager.mapCaches.get(strCacheName) : null;
		return bds != null ? bds.getConnection() : DriverManager.getConnection(strUrl, strUser, strPassword);
	}

	// Closes only the pool built for this data source, so a pool that replaced it under the same
	// name stays open.
	public void close() throws SQLException{
		if (bdsPool != null){
			OracleConnectionCacheManager.mapCaches.values().remove(bdsPool);
			bdsPool.close();
			bdsPool = null;
		}
	}
}
