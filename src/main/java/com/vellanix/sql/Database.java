package com.vellanix.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class Database {

    /**
     * Closes a Connection, Statement or ResultSet. Null, other objects and close errors are
     * ignored.
     */
    public static void closeObject(Object obj) {
        try {
            if (obj instanceof ResultSet) ((ResultSet) obj).close();
            else if (obj instanceof Statement) ((Statement) obj).close();
            else if (obj instanceof Connection) ((Connection) obj).close();
        } catch (Exception e) {}
    }

    /**
     * Reads the remaining rows of rs into a Vector of rows, each a Vector holding the String of
     * every column. SQL NULL is stored as "". The result set is not closed.
     */
    public static Vector convertToVector(ResultSet rs) throws SQLException {
        Vector vtReturn = new Vector();
        int iColumnCount = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            Vector vtRow = new Vector();
            for (int iIndex = 0; iIndex < iColumnCount; iIndex++) {
                String strValue = rs.getString(iIndex + 1);
                vtRow.addElement(strValue == null ? "" : strValue);
            }
            vtReturn.addElement(vtRow);
        }
        return vtReturn;
    }

    public static Connection getConnection(String strUrl, String strUserName, String strPassword) throws SQLException {
        return DriverManager.getConnection(strUrl, strUserName, strPassword);
    }

    /**
     * Runs a query and returns its rows as convertToVector does. The statement is closed.
     */
    public static Vector executeQuery(Connection cn, String strSQL) throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(strSQL);
            return convertToVector(rs);
        } finally {
            closeObject(rs);
            closeObject(stmt);
        }
    }
}
