package com.vellanix.thread;

import java.net.ServerSocket;

/**
 * Accepts monitor connections on the manager's port and gives each one a ThreadProcessor.
 */
public class ThreadServer extends Thread {
    private ServerSocket msrvMain;
    private ThreadManager mmgrMain;

    public ThreadServer(ServerSocket srv, ThreadManager mgr) {
        super("ThreadServer");
        msrvMain = srv;
        mmgrMain = mgr;
    }

    public void run() {
        while (!msrvMain.isClosed()) {
            ThreadProcessor processor;
            try {
                processor = new ThreadProcessor(msrvMain.accept(), mmgrMain);
            } catch (Exception e) {
                if (!msrvMain.isClosed()) e.printStackTrace();
                continue;
            }
            try {
                if (mmgrMain.mlsnProcessor != null) mmgrMain.mlsnProcessor.onCreate(processor);
                mmgrMain.addProcessor(processor);
                if (mmgrMain.mlsnProcessor != null) mmgrMain.mlsnProcessor.onOpen(processor);
                processor.start();
            } catch (Exception e) {
                // A connection that could not be opened is not kept.
                e.printStackTrace();
                processor.close();
            }
        }
    }
}
