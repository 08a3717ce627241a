package com.vellanix.thread;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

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

    public Connection getConnection() throws Exception {
        return DriverManager.getConnection(mstrUrl, "sa", "");
    }

    public ManageableThread thread(int iIndex) {
        return marrThread[iIndex];
    }

    public String read(String strFile) throws Exception {
        File fl = new File(mflDir, strFile);
        return fl.exists() ? new String(Files.readAllBytes(fl.toPath()), "UTF-8") : "";
    }
}
