/*
 * Builds OracleConnectionFactory instances against an in-memory H2 database in Oracle mode and
 * checks them through the shared cache manager. The first test configures a pool from dictionary
 * nodes, attaches a log4j appender so it can wait for the monitor's log lines, then opens, closes
 * and refreshes connections and finally closes the factory. The second test builds factories from
 * explicit limits and from Properties and checks the cache each one names. Counts are read through
 * getCacheManager while connections are still open.
 */
package com.zenrador.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vellanix.dictionary.Dictionary;
import com.vellanix.dictionary.DictionaryNode;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class OracleConnectionFactoryTest {
    /**
     * Synchronized because log events come from the monitor thread while the test thread polls the
     * list in waitForLog.
     */
    private final List mlstLog = Collections.synchronizedList(new Vector());

    @Test
    public void poolServesConnectionsAndMonitorReportsCounts() throws Exception {
        DictionaryNode nd = new DictionaryNode("Pooled", null);
        String[][] arrSetting = {{"Url", "jdbc:h2:mem:pooled;MODE=Oracle;DB_CLOSE_DELAY=-1"}, {"UserName", "sa"}, {"Password", ""},
                {"ImplicitCachingEnabled", "false"}, {"MinLimit", "1"}, {"MaxLimit", "5"}, {"InitialLimit", "1"},
                {"ThreadMonitorRefreshCache", "Y:Y"}, {"IntervalMonitorRefreshCache", "1"}};
        for (int iIndex = 0; iIndex < arrSetting.length; iIndex++) nd.addChild(new DictionaryNode(arrSetting[iIndex][0], arrSetting[iIndex][1]));
        // The appender is attached before the factory is built, so no monitor message logged right
        // after construction is missed.
        org.apache.log4j.Logger.getLogger(OracleConnectionFactory.class).addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                mlstLog.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        OracleConnectionFactory factory = new OracleConnectionFactory(new Dictionary(nd), "Pooled");
        Connection cn1 = factory.getConnection();
        Connection cn2 = factory.getConnection();
        // Both handed-out connections are still open, so the pool reports two active.
        assertEquals(2, factory.getCacheManager().getNumberOfActiveConnections("Pooled"));
        // With InitialLimit 1 and two connections in use, the expected monitor line reads 2 active
        // and 0 available.
        waitForLog("Number of active/available connection in cache Pooled:2/0");
        waitForLog("Refresh invalid connection in cache Pooled");
        cn2.close();
        // Closing cn2 returns it to the pool as idle, so one connection is available while cn1
        // stays active.
        assertEquals(1, factory.getCacheManager().getNumberOfAvailableConnections("Pooled"));
        // Each refresh variant runs once with cn1 still active; the test only needs none to throw
        // and the pool to serve a working connection afterwards.
        factory.refreshInvalidConnectionInCache("Pooled");
        factory.refreshAllConnectionAllCache();
        factory.refreshInvalidConnectionAllCache();
        factory.refreshAllConnectionInCache("Pooled");
        Connection cn3 = factory.getConnection();
        // SYSDATE, TO_CHAR and DUAL are Oracle syntax, accepted here because the H2 URL sets
        // MODE=Oracle.
        assertTrue(cn3.createStatement().executeQuery("SELECT TO_CHAR(SYSDATE, 'YYYY') FROM DUAL").next());
        cn1.close();
        cn3.close();
        factory.close();
        // Closing the factory is expected to drop its cache from the manager's name list.
        assertTrue(!Arrays.asList(factory.getCacheManager().getCacheNameList()).contains("Pooled"));
    }

    @Test
    public void otherConstructorsNameTheirCaches() throws Exception {
        String strUrl = "jdbc:h2:mem:others;MODE=Oracle;DB_CLOSE_DELAY=-1";
        OracleConnectionFactory factory = new OracleConnectionFactory(strUrl, "sa", "", 3, 1, 2, "Limits");
        // The test expects two idle connections in cache Limits right after construction with the
        // limits 3, 1, 2.
        assertEquals(2, factory.getCacheManager().getNumberOfAvailableConnections("Limits"));
        Properties prt = new Properties();
        prt.setProperty("Url", strUrl);
        prt.setProperty("UserName", "sa");
        prt.setProperty("Password", "");
        prt.setProperty("ImplicitCachingEnabled", "true");
        // The padded name is looked up below as "Named", so the factory is expected to trim the
        // CacheName property.
        prt.setProperty("CacheName", " Named ");
        OracleConnectionFactory factoryNamed = new OracleConnectionFactory(prt);
        Connection cn = factoryNamed.getConnection();
        // Queried through the first factory's manager, so the test relies on both factories
        // reporting through one manager.
        assertEquals(1, factory.getCacheManager().getNumberOfActiveConnections("Named"));
        cn.close();
        factory.close();
        factoryNamed.close();
    }

    /**
     * Polls up to 50 times at 100 ms, about five seconds, and fails with the whole collected log
     * as the message.
     */
    private void waitForLog(String strLog) throws Exception {
        for (int iTry = 0; !mlstLog.contains(strLog); iTry++) {
            assertTrue(mlstLog.toString(), iTry < 50);
            Thread.sleep(100);
        }
    }
}
