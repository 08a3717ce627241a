/*
 * Starts DefaultManager or ManagerProbe as a child Java process, the way users run the service, in
 * a temporary folder that setUp fills with copies of the shipped configuration. In those copies
 * PortID is a free port and the thread file uses DelayTime=1. Tests talk to the child as a monitor
 * over that port, read its output, or inspect the files it writes under log. start launches it
 * with this JVM's class path and merged output; run waits up to 30 seconds and returns the output;
 * connect retries until the port accepts.
 */
package com.vellanix.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the service in its own JVM, as its users do, in a folder holding a copy of the shipped
 * configuration.
 */
public class ServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File mflDir;
    private int miPort;
    private String mstrServerConfig;

    @Before
    public void setUp() throws Exception {
        mflDir = tmp.getRoot();
        // Binding port 0 and closing the socket finds a free port; the replace below only takes
        // effect if the shipped file contains exactly PortID=8338.
        ServerSocket srv = new ServerSocket(0);
        miPort = srv.getLocalPort();
        srv.close();
        mstrServerConfig = read(new File("resource/com/vellanix/thread/ServerConfig.txt")).replace("PortID=8338", "PortID=" + miPort);
        new File(mflDir, "resource/sql").mkdirs();
        Files.copy(new File("resource/sql/ThreadLog.sql").toPath(), new File(mflDir, "resource/sql/ThreadLog.sql").toPath());
        // DelayTime=60 becomes 1 so the shipped threads come round again within the test.
        write("resource/com/vellanix/thread/ThreadConfig.txt", read(new File("resource/com/vellanix/thread/ThreadConfig.txt")).replace("DelayTime=60", "DelayTime=1"));
    }

    @Test
    public void serviceRunsThreadsAndFeedsMonitors() throws Exception {
        write("resource/com/vellanix/thread/ServerConfig.txt", mstrServerConfig);
        File flOld = new File(mflDir, "temp/old.tmp");
        flOld.getParentFile().mkdirs();
        flOld.createNewFile();
        // Backdated 40 days; the asserts expect the temp cleaner from the shipped thread file to
        // delete it and to log that it did.
        flOld.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
        Process prc = start(DefaultManager.class);
        try {
            Socket sck = connect();
            BufferedReader rd = new BufferedReader(new InputStreamReader(sck.getInputStream(), "UTF-8"));
            assertEquals("ClassName=MonitorProcessor", rd.readLine());
            assertEquals("FunctionName=logMonitor", rd.readLine());
            assertEquals("ThreadID=TempCleaner", rd.readLine());
            assertTrue(rd.readLine().matches("LogResult=\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d INFO Temp cleaner: .*\\\\r\\\\n"));
            // Reads until the cleaner reports completion; if the stream ends first, readLine
            // returns null and contains throws, which fails the test.
            while (!rd.readLine().contains("Cleaning completed")) {
            }
            sck.close();
            assertFalse(flOld.exists());
            String strAction = read(new File(mflDir, "log/action.log"));
            assertTrue(strAction, strAction.contains("INFO Temp cleaner: Start deleting file 'temp/old.tmp'"));
            assertTrue(read(new File(mflDir, "log/error.log")).contains("Number of active/available connection in cache Main:"));
        } finally {
            // Runs in finally so that a failing assert does not leave the child process running.
            prc.destroy();
            prc.waitFor();
        }
    }

    @Test
    public void startStopsOnMissingNames() throws Exception {
        // Renaming the key AppName= to Name= makes startup stop with a message on the output; the
        // DefaultDatabase case below is reported in log/error.log instead.
        write("resource/com/vellanix/thread/ServerConfig.txt", mstrServerConfig.replace("AppName=", "Name="));
        assertTrue(run(DefaultManager.class).contains("AppName is not specidied in config file"));
        write("resource/com/vellanix/thread/ServerConfig.txt", mstrServerConfig.replace("DefaultDatabase=", "Default="));
        run(DefaultManager.class);
        assertTrue(read(new File(mflDir, "log/error.log")).contains("DefaultDatabase node must be exist"));
    }

    @Test
    public void startsWithoutDatabaseExistAndLoadingMethod() throws Exception {
        write("resource/com/vellanix/thread/ServerConfig.txt", mstrServerConfig.replace("DatabaseExist=Y\n", "").replace("LoadingMethod=File", ""));
        Process prc = start(DefaultManager.class);
        try {
            // Passes as soon as the service opens its monitor port.
            connect().close();
        } finally {
            prc.destroy();
            prc.waitFor();
        }
    }

    @Test
    public void managerAnswersCalls() throws Exception {
        // Adds Second to DatabaseList and inserts its node, one tab deep with an in-memory H2 URL,
        // just before the LoadingMethod line.
        write("resource/com/vellanix/thread/ServerConfig.txt", mstrServerConfig.replace("DatabaseList=Main", "DatabaseList=Main,Second")
                .replace("LoadingMethod", "\tSecond\n\t\tUrl=jdbc:h2:mem:second\n\t\tUserName=sa\n\t\tPassword=\n\t\tImplicitCachingEnabled=false\nLoadingMethod"));
        String strOut = run(ManagerProbe.class);
        assertTrue(strOut, strOut.contains("connection=jdbc:h2:./data/vellanix"));
        assertTrue(strOut.contains("named=jdbc:h2:mem:second"));
        assertTrue(strOut.contains("undeclared=FSS-10019: Database Nope you have selected not exist in DatabaseList"));
        assertTrue(strOut.contains("default=Database 'Nope' was not declared. Available database is: Main,Second"));
        assertTrue(strOut.contains("unknown=Parameter 'Nope' not found"));
        assertTrue(strOut.contains("set=0"));
        assertTrue(strOut.contains("list=AppName,PortID,ErrorLog,ActionLog,AlertLog,ResourceDir,TimeZone,TimeZone.Offset,TimeZone.Description,"
                + "DatabaseExist,DatabaseList,DefaultDatabase,Connection,Connection.Main,Connection.Main.Url,"));
        // While the probe's socket is open it counts as a monitor and holds one more active Main
        // connection; after close both are released.
        assertTrue(strOut.contains("monitor=true,1"));
        assertTrue(strOut.contains("closed=false,0"));
    }

    private Process start(Class cls) throws Exception {
        // Uses the same java binary and class path as this JVM; the working directory makes the
        // relative paths resource/ and log/ resolve inside the temporary folder.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), cls.getName())
                .directory(mflDir).redirectErrorStream(true).start();
    }

    private String run(Class cls) throws Exception {
        Process prc = start(cls);
        // Output is read to its end before waitFor, so the child cannot block on a full pipe; the
        // 30 second limit then only covers its exit.
        String strOut = read(prc);
        assertTrue(prc.waitFor(30, TimeUnit.SECONDS));
        return strOut;
    }

    private Socket connect() throws Exception {
        // Up to 102 attempts 100 ms apart, about ten seconds, while the child starts listening;
        // the last failure is rethrown.
        for (int iTry = 0; ; iTry++) {
            try {
                return new Socket("127.0.0.1", miPort);
            } catch (Exception e) {
                if (iTry > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    private void write(String strFile, String strText) throws Exception {
        File fl = new File(mflDir, strFile);
        fl.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(fl);
        os.write(strText.getBytes("UTF-8"));
        os.close();
    }

    private static String read(File fl) throws Exception {
        return new String(Files.readAllBytes(fl.toPath()), "UTF-8");
    }

    private static String read(Process prc) throws Exception {
        BufferedReader rd = new BufferedReader(new InputStreamReader(prc.getInputStream(), "UTF-8"));
        StringBuffer strReturn = new StringBuffer();
        // Lines are rejoined with '\n' whatever separator the child used.
        for (String strLine; (strLine = rd.readLine()) != null;) strReturn.append(strLine).append('\n');
        return strReturn.toString();
    }
}
