package com.vellanix.thread;

import com.vellanix.sql.Database;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;

/**
 * Serves one monitor connection. It stays registered with the manager, receiving the requests
 * the manager sends to all monitors, until the peer closes the connection; then it is dropped and
 * its database connection closed.
 */
public class ThreadProcessor extends Thread {
    /**
     * The connection to the peer.
     */
    public static class Channel {
        public Socket msckMain;
    }

    public Object log;
    public Object authenticator;
    public Connection mcnMain;
    public Channel channel = new Channel();
    protected ThreadManager mmgrMain;

    public ThreadProcessor(Socket sck, ThreadManager mgr) {
        channel.msckMain = sck;
        mmgrMain = mgr;
        setName("ThreadProcessor " + sck.getRemoteSocketAddress());
    }

    /**
     * Reads until the peer closes the connection; what the peer sends is not answered.
     */
    public void run() {
        try {
            InputStream is = channel.msckMain.getInputStream();
            byte[] bt = new byte[1024];
            while (is.read(bt) >= 0) {
            }
        } catch (Exception e) {
            // The connection is dropped below whatever broke it.
        } finally {
            close();
        }
    }

    /**
     * Writes a request in its text form to the peer.
     */
    public synchronized void send(String strRequest) throws Exception {
        OutputStream os = channel.msckMain.getOutputStream();
        os.write(strRequest.getBytes("UTF-8"));
        os.flush();
    }

    public void close() {
        mmgrMain.removeProcessor(this);
        try {
            channel.msckMain.close();
        } catch (Exception e) {
        }
        Database.closeObject(mcnMain);
        mcnMain = null;
    }
}
