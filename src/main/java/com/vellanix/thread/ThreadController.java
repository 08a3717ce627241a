package com.vellanix.thread;

/**
 * Starts the threads that the manager loads, once they are loaded, and waits for them to end.
 */
public class ThreadController extends Thread {
    private ThreadManager mmgrMain;

    public ThreadController(ThreadManager mgr) {
        super("ThreadController");
        mmgrMain = mgr;
    }

    public void run() {
        try {
            ManageableThread[] arrThread = mmgrMain.waitForThreadList();
            for (int iIndex = 0; iIndex < arrThread.length; iIndex++) arrThread[iIndex].start();
            for (int iIndex = 0; iIndex < arrThread.length; iIndex++) arrThread[iIndex].join();
        } catch (InterruptedException e) {
        }
    }
}
