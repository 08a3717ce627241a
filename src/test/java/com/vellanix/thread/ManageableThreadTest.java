/*
 * Exercises the ManageableThread session frame through two small subclasses. CountingThread edits
 * a counter and a nested table, writes them back with storeConfig and can throw; StepThread, an
 * AnchorThread, logs at trace, info and error level. Tests either call runSession directly, or
 * start the thread and end it by setting miThreadCommand to 2 and interrupting it. They then read
 * the thread file, action.log and alert.log that TestManager keeps in the temporary folder. The
 * cases cover parameter checks, the per-session database connection, error logging and alerts, and
 * anchor lines reaching a monitor socket.
 */
package com.vellanix.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManageableThreadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stores a counter back to its thread file each session and fails when told to.
     */
    public static class CountingThread extends ManageableThread {
        /**
         * Keeps the session's mcnMain, so the test can check afterwards that it was closed and
         * that the field was cleared.
         */
        Connection mcnSession;

        protected void processSession() throws Exception {
            mcnSession = mcnMain;
            // Table arrives as nested Vectors; setting element 1 of row 0 to 'b' shows up in the
            // stored file as Value=b under Row1.
            Vector vtTable = (Vector) getParameter("Table");
            ((Vector) vtTable.elementAt(0)).setElementAt("b", 1);
            setParameter("Table", vtTable);
            // Count is kept as a string; each session adds one, so two sessions store Count=2.
            setParameter("Count", String.valueOf(Integer.parseInt((String) getParameter("Count")) + 1));
            // storeConfig runs before the optional failure, so the stored values survive the
            // exception.
            storeConfig();
            if ("Y".equals(getParameter("Fail"))) throw new Exception("told to fail");
        }
    }

    public static class StepThread extends AnchorThread {
        protected void processSession() throws Exception {
            // Under LogLevel=2 from BASE this trace line does not reach action.log; the test's
            // regex allows exactly two lines there.
            logAnchorTrace("Trace ", "0");
            logAnchor("Step ", "1");
            logAnchorError("Step ", "2");
        }
    }

    /**
     * The per-thread switches the sessions check: ConnectDB=Y opens mcnMain, and the tests show
     * AlertByMail=Y copies errors to alert.log.
     */
    private static final String BASE = "\tDelayTime=0\n\tLogLevel=2\n\tConnectDB=Y\n\tAlertByMail=Y\n";

    @Test
    public void sessionStoresParametersAndLogsErrors() throws Exception {
        TestManager mgr = new TestManager(tmp.getRoot(), "Counter\n\tClassName=" + CountingThread.class.getName() + "\n\tThreadName=Counter\n" + BASE
                + "\tCount=0\n\tFail=Y\n\tTable\n\t\tRow1\n\t\t\tName=a\n\t\t\tValue=a\n", "jdbc:h2:mem:frame;MODE=Oracle");
        CountingThread thread = (CountingThread) mgr.thread(0);
        thread.runSession();
        thread.runSession();
        assertTrue(thread.mcnSession.isClosed());
        assertNull(thread.mcnMain);
        assertTrue(mgr.read("ThreadConfig.txt").contains("\tCount=2\n\tFail=Y\n\tTable\n\t\tRow1\n\t\t\tName=a\n\t\t\tValue=b\n"));
        String strError = "ERROR Counter: Error occured: told to fail\r\n";
        // split with -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of occurrences, even when a log ends with the error.
        assertEquals(2, mgr.read("action.log").split(strError, -1).length - 1);
        assertEquals(2, mgr.read("alert.log").split(strError, -1).length - 1);
    }

    @Test
    public void parameterErrorsEndTheSession() throws Exception {
        // Each thread has one bad base parameter: a negative DelayTime, LogLevel 6 outside 0..5,
        // and ConnectDB=Yes instead of Y or N; none sets AlertByMail, and alert.log stays empty.
        TestManager mgr = new TestManager(tmp.getRoot(), "Counter\n\tClassName=" + CountingThread.class.getName() + "\n\tDelayTime=-1\n"
                + "Level\n\tClassName=" + CountingThread.class.getName() + "\n\tDelayTime=0\n\tLogLevel=6\n"
                + "YesNo\n\tClassName=" + CountingThread.class.getName() + "\n\tDelayTime=0\n\tLogLevel=0\n\tConnectDB=Yes\n", "jdbc:h2:mem:frame");
        for (int iIndex = 0; iIndex < 3; iIndex++) mgr.thread(iIndex).runSession();
        String strLog = mgr.read("action.log");
        assertTrue(strLog, strLog.contains("ERROR Counter: Error occured: Value of 'DelayTime' must not be negative"));
        assertTrue(strLog.contains("ERROR Level: Error occured: LogLevel must be from 0 to 5"));
        assertTrue(strLog.contains("ERROR YesNo: Error occured: Value of 'ConnectDB' must be Y or N"));
        assertEquals("", mgr.read("alert.log"));
    }

    @Test
    public void aFailedSessionWaitsBeforeTheNext() throws Exception {
        // MailSender loads its own parameters before the base ones; Counter's DelayTime is unreadable.
        TestManager mgr = new TestManager(tmp.getRoot(), "Mailer\n\tClassName=com.vellanix.thread.MailSender\n\tDelayTime=3600\n\tHost=h\n\tPort=25\n"
                + "\tSender=s\n\tRecipient=r\n\tSubjectFormat=s\n\tContentFormat=c\n\tLocalDir=" + tmp.newFolder("out").getPath() + "\n\tWildcard=\n"
                + "Counter\n\tClassName=" + CountingThread.class.getName() + "\n\tDelayTime=x\n", "jdbc:h2:mem:frame");
        // Both threads fail during parameter loading; after half a second the log must hold
        // exactly two lines, one per thread, so neither retried at once.
        for (int iIndex = 0; iIndex < 2; iIndex++) mgr.thread(iIndex).start();
        Thread.sleep(500);
        for (int iIndex = 0; iIndex < 2; iIndex++) {
            // Command 2 plus an interrupt wakes the waiting thread and ends its loop; join waits
            // at most two seconds.
            mgr.thread(iIndex).miThreadCommand = 2;
            mgr.thread(iIndex).interrupt();
            mgr.thread(iIndex).join(2000);
        }
        String strLog = mgr.read("action.log");
        assertEquals(strLog, 2, strLog.split("\r\n", -1).length - 1);
        assertTrue(strLog.contains("ERROR Mailer: Error occured: Value of 'Wildcard' is mandatory"));
        assertTrue(strLog.contains("ERROR Counter: Error occured: Value of 'DelayTime' must be an integer"));
    }

    @Test
    public void stopCommandEndsTheLoop() throws Exception {
        // With DelayTime 3600 the thread sleeps after its first session, and only the stop command
        // ends it; Count=1 shows that exactly one session ran.
        TestManager mgr = new TestManager(tmp.getRoot(), "Counter\n\tClassName=" + CountingThread.class.getName() + "\n" + BASE.replace("DelayTime=0", "DelayTime=3600")
                + "\tCount=0\n\tTable\n\t\tRow1\n\t\t\tName=a\n\t\t\tValue=a\n", "jdbc:h2:mem:frame");
        ManageableThread thread = mgr.thread(0);
        thread.start();
        Thread.sleep(300);
        thread.miThreadCommand = 2;
        thread.interrupt();
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertTrue(mgr.read("ThreadConfig.txt").contains("\tCount=1\n"));
    }

    @Test
    public void anchorLinesReachLogAndMonitors() throws Exception {
        TestManager mgr = new TestManager(tmp.getRoot(), "Steps\n\tClassName=" + StepThread.class.getName() + "\n\tThreadName=Steps\n\tAnchor=Y\n" + BASE, "jdbc:h2:mem:frame");
        // The accepted end of this local socket pair is served by a ThreadProcessor registered
        // with the manager, while sckMonitor reads what the manager forwards.
        ServerSocket srv = new ServerSocket(0);
        Socket sckMonitor = new Socket("127.0.0.1", srv.getLocalPort());
        ThreadProcessor processor = new ThreadProcessor(srv.accept(), mgr);
        mgr.addProcessor(processor);
        processor.start();
        mgr.thread(0).runSession();
        String strLog = mgr.read("action.log");
        assertTrue(strLog, strLog.matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d INFO Step 1\r\n\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d ERROR Step 2\r\n"));
        BufferedReader rd = new BufferedReader(new InputStreamReader(sckMonitor.getInputStream(), "UTF-8"));
        String strRequest = "";
        // Each forwarded request is a block of key=value lines ended by a blank line; 16 lines
        // cover two 8-line blocks, and the CRLF inside LogResult arrives escaped as \r\n.
        for (int iLine = 0; iLine < 16; iLine++) strRequest += rd.readLine() + "\n";
        assertTrue(strRequest, strRequest.matches("(?s)ClassName=MonitorProcessor\nFunctionName=logMonitor\nThreadID=Steps\nLogResult=.* INFO Step 1\\\\r\\\\n\n"
                + "AnchorUpdate=1\nLogType=2\nThreadStatus=1\n\n.*LogResult=.* ERROR Step 2\\\\r\\\\n\n.*"));
        sckMonitor.close();
        processor.join(2000);
        // Closing sckMonitor ends the processor, after which the manager reports no connected
        // monitor.
        assertFalse(mgr.isConnected());
        srv.close();
    }
}
