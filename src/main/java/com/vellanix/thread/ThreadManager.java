package com.vellanix.thread;

import com.vellanix.ddtp.DDTP;
import com.vellanix.dictionary.Dictionary;
import com.vellanix.dictionary.DictionaryNode;
import com.vellanix.util.AppException;
import com.vellanix.util.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.sql.Connection;
import java.util.Vector;

/**
 * Loads the service's threads, keeps its logs and the list of connected monitors.<br>
 * The thread file holds one node per thread, named by its ThreadID, with ClassName, ThreadName
 * and the thread's parameters as children.
 */
public abstract class ThreadManager {
    protected ServerSocket serverSocket;
    protected ThreadServer threadServer;
    protected ThreadController threadController;
    protected String mstrThreadFile = "resource/com/vellanix/thread/ThreadConfig.txt";
    protected Dictionary mdicThread;
    /**
     * Loaded threads, null until run() has loaded them.
     */
    protected ManageableThread[] marrThread;
    /**
     * Connected monitors, each a ThreadProcessor.
     */
    protected Vector mvtProcessor = new Vector();
    protected ProcessorListener mlsnProcessor;
    private String mstrActionLogFile;
    private File mflAlertLogFile;
    private int miLoadingMethod = 1;

    public abstract String getAppName();

    /**
     * @return a connection for threads with ConnectDB
     */
    public abstract Connection getConnection() throws Exception;

    /**
     * Loads the threads, hands them to the controller and waits while the service runs.
     */
    public void run() throws Exception {
        Global.APP_NAME = getAppName();
        loadThread();
        if (threadController != null) threadController.join();
        if (threadServer != null) threadServer.join();
    }

    /**
     * Creates each thread of the thread file by its class name. Only loading method 1 (from the
     * file) is written.
     */
    public synchronized void loadThread() throws Exception {
        if (miLoadingMethod != 1) throw new AppException("Loading method " + miLoadingMethod + " is not supported", "ThreadManager.loadThread", "LoadingMethod");
        mdicThread = new Dictionary(mstrThreadFile);
        Vector vtNode = mdicThread.mndRoot.getChildList();
        ManageableThread[] arrThread = new ManageableThread[vtNode == null ? 0 : vtNode.size()];
        for (int iIndex = 0; iIndex < arrThread.length; iIndex++) {
            DictionaryNode nd = (DictionaryNode) vtNode.elementAt(iIndex);
            String strClassName = ParameterUtil.loadMandatory(nd.mstrName + ".ClassName", nd.getStringIgnoreCase("ClassName"));
            arrThread[iIndex] = (ManageableThread) Class.forName(strClassName).newInstance();
            arrThread[iIndex].init(this, nd);
        }
        marrThread = arrThread;
        notifyAll();
    }

    /**
     * @return the loaded threads, waiting until they are loaded
     */
    public synchronized ManageableThread[] waitForThreadList() throws InterruptedException {
        while (marrThread == null) wait();
        return marrThread;
    }

    /**
     * Writes the thread file back with the parameters the threads hold now.
     */
    public synchronized void storeThreadConfig() throws Exception {
        mdicThread.store(mstrThreadFile);
    }

    public void setActionLogFile(String strActionLogFile) {
        mstrActionLogFile = strActionLogFile;
    }

    public void setAlertLogFile(File flAlertLogFile) {
        mflAlertLogFile = flAlertLogFile;
    }

    public void setLoadingMethod(int iLoadingMethod) {
        miLoadingMethod = iLoadingMethod;
    }

    public void setProcessorListener(ProcessorListener lsn) {
        mlsnProcessor = lsn;
    }

    public void logAction(String strLog) throws Exception {
        appendLog(new File(mstrActionLogFile), strLog);
    }

    public void logAlert(String strLog) throws Exception {
        appendLog(mflAlertLogFile, strLog);
    }

    private synchronized void appendLog(File fl, String strLog) throws Exception {
        Writer wr = new OutputStreamWriter(new FileOutputStream(fl, true), "UTF-8");
        try {
            wr.write(strLog);
        } finally {
            wr.close();
        }
    }

    void addProcessor(ThreadProcessor processor) {
        mvtProcessor.addElement(processor);
    }

    void removeProcessor(ThreadProcessor processor) {
        mvtProcessor.removeElement(processor);
    }

    /**
     * @return true while a monitor is connected
     */
    public boolean isConnected() {
        return !mvtProcessor.isEmpty();
    }

    /**
     * Sends a request, in its text form with ClassName and FunctionName first, to every connected
     * monitor. A monitor that cannot be written to is dropped.
     */
    public void sendRequestToAll(DDTP request, String strFunction, String strClassName) throws Exception {
        String strRequest = "ClassName=" + strClassName + "\r\nFunctionName=" + strFunction + "\r\n" + request.toString();
        Object[] arrProcessor = mvtProcessor.toArray();
        for (int iIndex = 0; iIndex < arrProcessor.length; iIndex++) {
            ThreadProcessor processor = (ThreadProcessor) arrProcessor[iIndex];
            try {
                processor.send(strRequest);
            } catch (Exception e) {
                processor.close();
            }
        }
    }
}
