package com.vellanix.util;

import com.vellanix.sql.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

/**
 * Writes session log rows into the tables of resource/sql/ThreadLog.sql: one THREAD_LOG row per
 * session and THREAD_LOG_DETAIL rows under it. Rows are written on the given connection and are
 * committed with its transaction.
 */
public class DBTableLogUtil {
    protected Connection mcnMain;
    protected String mstrIPAddress;

    public void setConnection(Connection cn) {
        mcnMain = cn;
    }

    public void setIPAddress(String strIPAddress) {
        mstrIPAddress = strIPAddress;
    }

    /**
     * Opens a session row.
     * @return the id of the new row
     */
    public String logStart(String strThreadID, String strFileName) throws Exception {
        Vector vtRow = (Vector) Database.executeQuery(mcnMain, "SELECT THREAD_LOG_SEQ.NEXTVAL FROM DUAL").elementAt(0);
        String strLogID = (String) vtRow.elementAt(0);
        execute("INSERT INTO THREAD_LOG(LOG_ID, THREAD_ID, FILE_NAME, IP_ADDRESS, START_TIME) VALUES(?, ?, ?, ?, SYSDATE)",
                new String[] {strLogID, strThreadID, strFileName, mstrIPAddress});
        return strLogID;
    }

    public void logDetail(String strLogID, String strDescription, String strRecordNo, String strRecordContent) throws Exception {
        execute("INSERT INTO THREAD_LOG_DETAIL(LOG_ID, LOG_TIME, DESCRIPTION, RECORD_NO, RECORD_CONTENT) VALUES(?, SYSDATE, ?, ?, ?)",
                new String[] {strLogID, strDescription, strRecordNo, strRecordContent});
    }

    public void logComplete(String strLogID, String strTotal, String strSuccess, String strError, String strStatus) throws Exception {
        execute("UPDATE THREAD_LOG SET END_TIME = SYSDATE, TOTAL_RECORD = ?, SUCCESS_RECORD = ?, ERROR_RECORD = ?, STATUS = ? WHERE LOG_ID = ?",
                new String[] {strTotal, strSuccess, strError, strStatus, strLogID});
    }

    private void execute(String strSQL, String[] arrValue) throws Exception {
        PreparedStatement stmt = mcnMain.prepareStatement(strSQL);
        try {
            for (int iIndex = 0; iIndex < arrValue.length; iIndex++) stmt.setString(iIndex + 1, arrValue[iIndex]);
            stmt.executeUpdate();
        } finally {
            Database.closeObject(stmt);
        }
    }
}
