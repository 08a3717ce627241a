/*
 * A ThreadManager subclass for the tests. The constructor writes the given thread configuration to
 * ThreadConfig.txt in the folder, points the action and alert logs there and loads the threads. A
 * test can then reach each thread by index and read any file in the folder back as text.
 * getConnection opens a new H2 connection on every call, and execute and query are static SQL
 * helpers over any connection.
 */
package com.vellanix.thread;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Manager for tests: loads the threads of a thread file written into a folder, keeps its logs
 * there and gives connections to an H2 URL.
 */
public class TestManager extends ThreadManager {
    public final File mflDir;
    private final String mstrUrl;

    public TestManager(File flDir, String strThreadConfig, String strUrl) throws Exception {
        mflDir = flDir;
        mstrUrl = strUrl;
        // The file must be set and written before loadThread, which reads the thread definitions
        // from it.
        mstrThreadFile = new File(flDir, "ThreadConfig.txt").getPath();
        FileOutputStream os = new FileOutputStream(mstrThreadFile);
        os.write(strThreadConfig.getBytes("UTF-8"));
        os.close();
        setActionLogFile(new File(flDir, "action.log").getPath());
        setAlertLogFile(new File(flDir, "alert.log"));
        loadThread();
    }

    public String getAppName() {
        return "TestApp";
    }

    /**
     * Opens a new connection as sa with an empty password on every call, so each session gets its
     * own.
     */
    public Connection getConnection() throws Exception {
        return DriverManager.getConnection(mstrUrl, "sa", "");
    }

    public ManageableThread thread(int iIndex) {
        // The index follows the order of the nodes in the thread file.
        return marrThread[iIndex];
    }

    public String read(String strFile) throws Exception {
        File fl = new File(mflDir, strFile);
        // A missing file reads as an empty string, so a log that was never written compares equal
        // to "".
        return fl.exists() ? new String(Files.readAllBytes(fl.toPath()), "UTF-8") : "";
    }

    public static void execute(Connection cn, String... arrSQL) throws Exception {
        Statement stmt = cn.createStatement();
        for (String strSQL : arrSQL) stmt.execute(strSQL);
        stmt.close();
    }

    /**
     * @return the rows as "a,b|c,d"
     */
    public static String query(Connection cn, String strSQL) throws Exception {
        Statement stmt = cn.createStatement();
        ResultSet rs = stmt.executeQuery(strSQL);
        StringBuffer sb = new StringBuffer();
        while (rs.next()) {
            if (sb.length() > 0) sb.append('|');
            // Columns are joined by commas and rows by '|': rows (1,a) and (2,b) give "1,a|2,b"; a
            // SQL NULL appears as the text null.
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "," : "").append(rs.getString(i));
        }
        stmt.close();
        return sb.toString();
    }
}
