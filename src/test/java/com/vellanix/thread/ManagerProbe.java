/*
 * Runs as its own program in a prepared service folder and prints key=value lines to standard
 * output for ServiceTest to match. It reports the default and a named connection URL, the messages
 * of three refused calls, a parameter set and read back, and the parameter names. It then opens a
 * socket to the manager's PortID and prints whether a monitor is connected, with the change in
 * active Main cache connections, both before and after closing that socket.
 */
package com.vellanix.thread;

import java.io.PrintStream;
import java.net.Socket;
import java.util.Vector;

import oracle.jdbc.pool.OracleConnectionCacheManager;

/**
 * Started by ServiceTest in the folder of a service configuration: makes the DefaultManager as
 * its main does, calls it and prints what it answers to the standard output it was started with.
 */
public class ManagerProbe {
    public static void main(String[] args) throws Exception {
        PrintStream out = System.out;
        DefaultManager mgr = new DefaultManager();
        out.println("connection=" + mgr.getConnection().getMetaData().getURL());
        out.println("named=" + mgr.getConnection("Second").getMetaData().getURL());
        try {
            mgr.getConnection("Nope");
        } catch (Exception e) {
            out.println("undeclared=" + e.getMessage());
        }
        try {
            mgr.setParameter("DefaultDatabase", "Nope");
        } catch (Exception e) {
            out.println("default=" + e.getMessage());
        }
        try {
            mgr.setParameter("Nope", "x");
        } catch (Exception e) {
            out.println("unknown=" + e.getMessage());
        }
        mgr.setParameter("TimeZone.Offset", "0");
        out.println("set=" + mgr.getParameter("TimeZone.Offset"));
        Vector vtList = mgr.getParameterList();
        String strNames = "";
        for (int iIndex = 0; iIndex < vtList.size(); iIndex++) strNames += ((Vector) vtList.elementAt(iIndex)).elementAt(0) + ",";
        out.println("list=" + strNames);
        // The Main count is taken before the socket opens, so the later lines print only the
        // change the monitor connection causes; ServiceTest expects 1 while connected and 0 after
        // close.
        OracleConnectionCacheManager cache = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
        int iActive = cache.getNumberOfActiveConnections("Main");
        Socket sck = new Socket("127.0.0.1", Integer.parseInt(mgr.getParameter("PortID")));
        // The sleeps give the manager time to accept the socket, and later to notice that it
        // closed.
        Thread.sleep(500);
        out.println("monitor=" + mgr.isConnected() + "," + (cache.getNumberOfActiveConnections("Main") - iActive));
        sck.close();
        Thread.sleep(500);
        out.println("closed=" + mgr.isConnected() + "," + (cache.getNumberOfActiveConnections("Main") - iActive));
        out.flush();
        // Ends the JVM even if the manager's own threads are still running.
        System.exit(0);
    }
}
