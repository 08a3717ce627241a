package com.vellanix.thread;

import com.vellanix.ddtp.DDTP;
import com.vellanix.dictionary.DictionaryNode;
import com.vellanix.sql.Database;
import com.vellanix.util.AppException;
import com.vellanix.util.DBTableLogUtil;
import com.vellanix.util.StringUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * A thread of the service, created by ThreadManager from its node in the thread file.<br>
 * Until miThreadCommand is 2 it runs sessions: fillParameter, validateParameter, beforeSession
 * (which takes a connection from the manager when ConnectDB is Y), processSession, afterSession
 * (always, closing that connection), then sleeps DelayTime seconds. An error ends the session; it
 * is logged at error level, alerted when AlertByMail is Y, and the next session tries again after
 * DelayTime seconds (DEFAULT_DELAY_TIME when DelayTime cannot be read).<br>
 * A value parameter is a String. A table parameter is a node whose children are its rows, each
 * row's children being its cells in column order; it is given as a Vector of row Vectors, a cell
 * with children being a nested table.
 */
public abstract class ManageableThread extends Thread {
    private static final String[] LOG_TYPE = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
    /**
     * Seconds slept after a failed session when DelayTime itself cannot be read.
     */
    private static final int DEFAULT_DELAY_TIME = 60;
    private final SimpleDateFormat fmtLog = new SimpleDateFormat("dd/MM HH:mm:ss");

    public String mstrThreadID;
    public String mstrLogID;
    /**
     * 2 = stop.
     */
    public int miThreadCommand = 0;
    /**
     * 1 while a session runs, 0 otherwise.
     */
    public int miThreadStatus = 0;
    public Connection mcnMain;
    public boolean mbAutoConnectDB = false;
    public int miLogLevel = 0;
    public ThreadManager mmgrMain;
    protected int miDelayTime;
    protected boolean mbAlertByMail = false;
    protected DictionaryNode mndConfig;

    /**
     * Joins the thread to its manager and to its node in the thread file.
     */
    public void init(ThreadManager mgr, DictionaryNode ndConfig) {
        mmgrMain = mgr;
        mndConfig = ndConfig;
        mstrThreadID = ndConfig.mstrName;
        setName(getThreadName());
    }

    public void run() {
        while (miThreadCommand != 2) {
            runSession();
            try {
                if (miThreadCommand != 2) Thread.sleep(miDelayTime * 1000L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runs one session; its error is logged, not thrown.
     */
    public void runSession() {
        miThreadStatus = 1;
        try {
            fillParameter();
            validateParameter();
            try {
                beforeSession();
                processSession();
            } finally {
                afterSession();
            }
        } catch (Exception e) {
            e.printStackTrace();
            log("Error occured: " + e.getMessage(), 4, shouldAlertByMail());
            // A thread's own parameter may fail before the base fillParameter has read DelayTime.
            try {
                miDelayTime = loadUnsignedInteger("DelayTime");
            } catch (AppException eDelay) {
                miDelayTime = DEFAULT_DELAY_TIME;
            }
        } finally {
            miThreadStatus = 0;
        }
    }

    public void fillParameter() throws AppException {
        miDelayTime = loadUnsignedInteger("DelayTime");
        mbAutoConnectDB = loadYesNo("ConnectDB").equals("Y");
        int iLogLevel = loadUnsignedInteger("LogLevel");
        // Checked before it is kept, so the error is not dropped by the level it names.
        if (iLogLevel >= LOG_TYPE.length) throw new AppException("LogLevel must be from 0 to " + (LOG_TYPE.length - 1), "ManageableThread.fillParameter", "LogLevel");
        miLogLevel = iLogLevel;
        mbAlertByMail = loadYesNo("AlertByMail").equals("Y");
    }

    public Vector getParameterDefinition() {
        Vector vtReturn = new Vector();
        Vector vtYesNo = new Vector();
        vtYesNo.addElement("Y");
        vtYesNo.addElement("N");
        vtReturn.addElement(ParameterUtil.createParameterDefinition("DelayTime", "", ParameterType.PARAM_TEXTBOX_MASK, "99999990", "Seconds to sleep between two sessions"));
        vtReturn.addElement(ParameterUtil.createParameterDefinition("ConnectDB", "", ParameterType.PARAM_COMBOBOX, vtYesNo, "Take a database connection for each session"));
        Vector vtLogLevel = new Vector();
        for (int iIndex = 0; iIndex < LOG_TYPE.length; iIndex++) vtLogLevel.addElement(String.valueOf(iIndex));
        vtReturn.addElement(ParameterUtil.createParameterDefinition("LogLevel", "", ParameterType.PARAM_COMBOBOX, vtLogLevel, "Lowest level logged: 0 trace, 1 debug, 2 info, 3 warn, 4 error, 5 fatal"));
        vtReturn.addElement(ParameterUtil.createParameterDefinition("AlertByMail", "", ParameterType.PARAM_COMBOBOX, vtYesNo, "Write errors to the alert log"));
        return vtReturn;
    }

    public static void removeParameterDefinition(Vector vtDefinition, String strName) {
        for (int iIndex = vtDefinition.size() - 1; iIndex >= 0; iIndex--) {
            if (strName.equals(((Vector) vtDefinition.elementAt(iIndex)).elementAt(0))) vtDefinition.removeElementAt(iIndex);
        }
    }

    /**
     * Checks the loaded parameters; the base ones are checked as fillParameter loads them.
     */
    public void validateParameter() throws Exception {
    }

    /**
     * Takes a connection from the manager when ConnectDB is Y.
     */
    public void beforeSession() throws Exception {
        if (mbAutoConnectDB) mcnMain = mmgrMain.getConnection();
    }

    protected abstract void processSession() throws Exception;

    /**
     * Closes the session's connection.
     */
    public void afterSession() throws Exception {
        Database.closeObject(mcnMain);
        mcnMain = null;
    }

    // parameters

    public Object getParameter(String strName) {
        DictionaryNode nd = mndConfig.getChild(strName);
        return nd == null ? null : toParameter(nd);
    }

    private static Object toParameter(DictionaryNode nd) {
        Vector vtRowNode = nd.getChildList();
        if (vtRowNode == null) return nd.mstrValue;
        Vector vtReturn = new Vector();
        for (int iRow = 0; iRow < vtRowNode.size(); iRow++) {
            Vector vtCellNode = ((DictionaryNode) vtRowNode.elementAt(iRow)).getChildList();
            Vector vtRow = new Vector();
            for (int iCell = 0; vtCellNode != null && iCell < vtCellNode.size(); iCell++) vtRow.addElement(toParameter((DictionaryNode) vtCellNode.elementAt(iCell)));
            vtReturn.addElement(vtRow);
        }
        return vtReturn;
    }

    /**
     * Sets a parameter in memory, creating it when missing; storeConfig writes it to the file.
     * @param objValue a String, or a Vector of row Vectors for a table
     */
    public void setParameter(String strName, Object objValue) {
        DictionaryNode nd = mndConfig.getChild(strName);
        if (nd == null) {
            nd = new DictionaryNode(strName, null);
            mndConfig.addChild(nd);
        }
        fromParameter(nd, objValue);
    }

    private static void fromParameter(DictionaryNode nd, Object objValue) {
        if (!(objValue instanceof Vector)) {
            nd.mstrValue = (String) objValue;
            nd.mvtChild = null;
            return;
        }
        Vector vtRow = (Vector) objValue;
        // Existing row and cell names are kept; new ones are numbered.
        Vector vtRowNode = nd.getChildList() == null ? new Vector() : nd.getChildList();
        nd.mvtChild = new Vector();
        nd.mstrValue = null;
        for (int iRow = 0; iRow < vtRow.size(); iRow++) {
            DictionaryNode ndRow = iRow < vtRowNode.size() ? (DictionaryNode) vtRowNode.elementAt(iRow) : new DictionaryNode("Row" + (iRow + 1), null);
            Vector vtCell = (Vector) vtRow.elementAt(iRow);
            Vector vtCellNode = ndRow.getChildList() == null ? new Vector() : ndRow.getChildList();
            ndRow.mvtChild = null;
            for (int iCell = 0; iCell < vtCell.size(); iCell++) {
                DictionaryNode ndCell = iCell < vtCellNode.size() ? (DictionaryNode) vtCellNode.elementAt(iCell) : new DictionaryNode("Column" + (iCell + 1), null);
                fromParameter(ndCell, vtCell.elementAt(iCell));
                ndRow.addChild(ndCell);
            }
            nd.addChild(ndRow);
        }
    }

    /**
     * Writes this thread's parameters back to the thread file.
     */
    public void storeConfig() throws Exception {
        mmgrMain.storeThreadConfig();
    }

    public String loadMandatory(String strName) throws AppException {
        return ParameterUtil.loadMandatory(strName, StringUtil.nvl(getParameter(strName), ""));
    }

    /**
     * @throws AppException when the value is not an integer of 0 or more
     */
    public int loadUnsignedInteger(String strName) throws AppException {
        int iReturn = ParameterUtil.loadInteger(strName, StringUtil.nvl(getParameter(strName), ""));
        if (iReturn < 0) throw new AppException("Value of '" + strName + "' must not be negative", "ManageableThread.loadUnsignedInteger", strName);
        return iReturn;
    }

    /**
     * @return "Y" or "N"; an empty or missing value gives "N"
     * @throws AppException for any other value
     */
    public String loadYesNo(String strName) throws AppException {
        String strValue = StringUtil.nvl(getParameter(strName), "");
        if (strValue.equals("")) return "N";
        if (!strValue.equals("Y") && !strValue.equals("N")) throw new AppException("Value of '" + strName + "' must be Y or N", "ManageableThread.loadYesNo", strName);
        return strValue;
    }

    public String loadDirectory(String strName, boolean bMandatory, boolean bCreate) throws AppException {
        return ParameterUtil.loadDirectory(strName, StringUtil.nvl(getParameter(strName), ""), bMandatory, bCreate);
    }

    public String getThreadID() {
        return mstrThreadID;
    }

    public String getThreadName() {
        return StringUtil.nvl(getParameter("ThreadName"), mstrThreadID);
    }

    // logs

    public static String getLogType(int iLogType) {
        return LOG_TYPE[iLogType];
    }

    public boolean shouldAlertByMail() {
        return mbAlertByMail;
    }

    public void logMonitor(String strLog) {
        log(strLog, 2, false);
    }

    public void logMonitor(String strLog, boolean bSendMail) {
        log(strLog, 2, bSendMail);
    }

    /**
     * Writes a line "dd/MM HH:mm:ss TYPE ThreadName: text" to the action log and to the
     * monitors, and to the alert log when bSendMail; levels below LogLevel are dropped.
     */
    private void log(String strLog, int iLogType, boolean bSendMail) {
        if (iLogType < miLogLevel) return;
        String strLine = fmtLog.format(new Date()) + " " + getLogType(iLogType) + " " + getThreadName() + ": " + strLog + "\r\n";
        if (bSendMail) alertByMail(strLog, iLogType);
        logToFile(strLine);
        if (mmgrMain == null || !mmgrMain.isConnected()) return;
        DDTP request = new DDTP();
        request.setString("ThreadID", mstrThreadID);
        request.setString("LogResult", strLine);
        request.setString("LogType", String.valueOf(iLogType));
        request.setString("ThreadStatus", String.valueOf(miThreadStatus));
        try {
            mmgrMain.sendRequestToAll(request, "logMonitor", "MonitorProcessor");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the manager's action log; without a manager, to standard output.
     */
    public void logToFile(String strLog) {
        try {
            if (mmgrMain == null) System.out.print(strLog);
            else mmgrMain.logAction(strLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a line to the manager's alert log, which a MailSender thread can mail out.
     */
    public void alertByMail(String strLog, int iLogType) {
        try {
            mmgrMain.logAlert(fmtLog.format(new Date()) + " " + getLogType(iLogType) + " " + getThreadName() + ": " + strLog + "\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // session log rows, on the session's connection

    public void logStart(String strFileName) throws Exception {
        mstrLogID = createLogUtil().logStart(mstrThreadID, strFileName);
    }

    public void logDetail(String strDescription, String strRecordNo, String strRecordContent) throws Exception {
        createLogUtil().logDetail(mstrLogID, strDescription, strRecordNo, strRecordContent);
    }

    public void logComplete(String strTotal, String strSuccess, String strError, String strStatus) throws Exception {
        createLogUtil().logComplete(mstrLogID, strTotal, strSuccess, strError, strStatus);
    }

    private DBTableLogUtil createLogUtil() {
        DBTableLogUtil log = new DBTableLogUtil();
        log.setConnection(mcnMain);
        return log;
    }
}
