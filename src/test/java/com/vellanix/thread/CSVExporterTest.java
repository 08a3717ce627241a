/*
 * Runs one CSVExporter session through TestManager on a fresh in-memory H2 database and checks the
 * exported files, THREAD_LOG rows, the AUDIT rows its pre and post commands write, and zipping.
 * load writes the template into a temporary resource folder and points the shared static
 * Global.RESOURCE_DIR at it, so saveResourceDir and restore must bracket every test to put it
 * back.
 */
package com.vellanix.thread;

import static org.junit.Assert.*;

import com.vellanix.util.Global;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVExporterTest {
    /**
     * Numbers the in-memory databases so each load gets a fresh one; DB_CLOSE_DELAY=-1 keeps
     * earlier ones alive.
     */
    private static int siDatabase = 0;
    /**
     * Content of head.csv; every exported file is expected to start with it unchanged.
     */
    private static final String HEAD = "# export\nID;NAME\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String mstrResourceDir;
    private TestManager mmgr;
    private Connection mcn;

    @Before
    public void saveResourceDir() {
        mstrResourceDir = Global.RESOURCE_DIR;
    }

    @After
    public void restore() throws Exception {
        Global.RESOURCE_DIR = mstrResourceDir;
        if (mcn != null) mcn.close();
    }

    /**
     * An exporter thread with the template head.csv in Global.RESOURCE_DIR, over tables T1 and
     * T2 (files named after their tables) and the list of file names FILES.
     */
    private void load(String strCompressFile, String... arrFile) throws Exception {
        File flResource = tmp.newFolder("res");
        FileOutputStream os = new FileOutputStream(new File(flResource, "head.csv"));
        os.write(HEAD.getBytes("UTF-8"));
        os.close();
        Global.RESOURCE_DIR = flResource.getPath() + "/";
        // INIT runs resource/sql/ThreadLog.sql, a path relative to the working directory, when the
        // database is first opened; the tests read THREAD_LOG and THREAD_LOG_DETAIL from this
        // database.
        String strUrl = "jdbc:h2:mem:csv" + (++siDatabase) + ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'resource/sql/ThreadLog.sql'";
        // Fields are split by ';' and records end with \r\n, as in "1;one\r\n"; $ThreadID becomes
        // EXP, which keeps T1's row owned by X out, and $FileName takes each name from
        // SQLNameCommand.
        mmgr = new TestManager(tmp.getRoot(), "EXP\n\tClassName=com.vellanix.thread.CSVExporter\n\tThreadName=Exporter\n\tDelayTime=0\n\tLogLevel=2\n"
                + "\tEOFSymbol=;\n\tEORSymbol=\\r\\n\n"
                + "\tExportDir=" + new File(tmp.getRoot(), "out") + "\n\tTempDir=" + new File(tmp.getRoot(), "tmp") + "\n"
                + "\tCSVTemplate=head.csv\n\tFieldList=ID, NAME\n"
                + "\tSQLNameCommand=SELECT NAME FROM FILES WHERE THREAD_ID = '$ThreadID' ORDER BY NAME\n"
                + "\tSQLCommand=SELECT ID, NAME FROM $FileName WHERE OWNER = '$ThreadID' ORDER BY ID\n"
                + "\tPreCommand=INSERT INTO AUDIT VALUES('pre', '$ThreadID', '$FileName', $LogID, $RecordCount)\n"
                + "\tPstCommand=INSERT INTO AUDIT VALUES('pst', '$ThreadID', '$FileName', $LogID, $RecordCount)\n"
                + "\tCompressFile=" + strCompressFile + "\n", strUrl);
        mcn = mmgr.getConnection();
        // T9 belongs to thread X and the NULL name to EXP; neither shows up in THREAD_LOG in the
        // first test. T1's row 2 has a NULL NAME to check empty fields.
        TestManager.execute(mcn, "CREATE TABLE FILES(NAME VARCHAR2(30), THREAD_ID VARCHAR2(10))",
                "CREATE TABLE AUDIT(STEP VARCHAR2(3), THREAD_ID VARCHAR2(10), FILE_NAME VARCHAR2(30), LOG_ID NUMBER, RECORD_COUNT NUMBER)",
                "CREATE TABLE T1(ID NUMBER, NAME VARCHAR2(10), OWNER VARCHAR2(10))",
                "INSERT INTO T1 VALUES(2, NULL, 'EXP')", "INSERT INTO T1 VALUES(1, 'one', 'EXP')", "INSERT INTO T1 VALUES(3, 'other', 'X')",
                "CREATE TABLE T2(ID NUMBER, NAME VARCHAR2(10), OWNER VARCHAR2(10))", "INSERT INTO T2 VALUES(7, 'seven', 'EXP')",
                "INSERT INTO FILES VALUES('T9', 'X')", "INSERT INTO FILES VALUES(NULL, 'EXP')");
        // Names are inserted in call order, but SQLNameCommand sorts them, so load("N", "T2",
        // "T1") still exports T1 first.
        for (String strFile : arrFile) TestManager.execute(mcn, "INSERT INTO FILES VALUES('" + strFile + "', 'EXP')");
    }



    private String read(String strPath) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), strPath).toPath()), "UTF-8");
    }

    @Test
    public void exportsOneFilePerNameAfterTemplateWithCommandsAndCommittedLog() throws Exception {
        load("N", "T2", "T1");
        mmgr.thread(0).runSession();

        // Rows come ordered by ID, and the NULL name is written as an empty field after ';'.
        assertEquals(HEAD + "1;one\r\n2;\r\n", read("out/T1"));
        assertEquals(HEAD + "7;seven\r\n", read("out/T2"));
        assertEquals(0, new File(tmp.getRoot(), "tmp").list().length);
        // one session row per file, read through another connection, so committed
        assertEquals("EXP,T1,2,2,0,S|EXP,T2,1,1,0,S",
                TestManager.query(mcn, "SELECT THREAD_ID, FILE_NAME, TOTAL_RECORD, SUCCESS_RECORD, ERROR_RECORD, STATUS FROM THREAD_LOG ORDER BY LOG_ID"));
        // Joining on LOG_ID and FILE_NAME checks that $LogID is the log row of that very file;
        // $RecordCount is 0 in the pre command and the exported row count in the post command.
        assertEquals("pre,EXP,T1,0|pst,EXP,T1,2|pre,EXP,T2,0|pst,EXP,T2,1",
                TestManager.query(mcn, "SELECT A.STEP, A.THREAD_ID, A.FILE_NAME, A.RECORD_COUNT FROM AUDIT A JOIN THREAD_LOG L ON L.LOG_ID = A.LOG_ID"
                        + " AND L.FILE_NAME = A.FILE_NAME ORDER BY A.LOG_ID, A.STEP"));
        // The whole log is the failure message, so an unexpected ERROR is shown with its context.
        assertFalse(mmgr.read("action.log"), mmgr.read("action.log").contains("ERROR"));
    }

    @Test
    public void failedFileIsLoggedAndNextFileIsZipped() throws Exception {
        // NOPE is no table, so its SQLCommand fails; sorted first, it shows that a failed file
        // does not stop the next one.
        load("Y", "NOPE", "T1");
        mmgr.thread(0).runSession();

        // The failed file is logged with status F and zero counts, the next one as S.
        assertEquals("NOPE,0,0,0,F|T1,2,2,0,S", TestManager.query(mcn, "SELECT FILE_NAME, TOTAL_RECORD, SUCCESS_RECORD, ERROR_RECORD, STATUS FROM THREAD_LOG ORDER BY LOG_ID"));
        String strDetail = TestManager.query(mcn, "SELECT D.DESCRIPTION FROM THREAD_LOG_DETAIL D JOIN THREAD_LOG L ON L.LOG_ID = D.LOG_ID WHERE L.FILE_NAME = 'NOPE'");
        assertTrue(strDetail, strDetail.contains("NOPE"));
        // the failure commits what the pre command did
        assertEquals("1", TestManager.query(mcn, "SELECT COUNT(*) FROM AUDIT WHERE STEP = 'pre' AND FILE_NAME = 'NOPE'"));
        assertTrue(mmgr.read("action.log").contains("Export file NOPE failed"));

        assertFalse(new File(tmp.getRoot(), "out/T1").exists());
        ZipFile zip = new ZipFile(new File(tmp.getRoot(), "out/T1.zip"));
        try {
            ZipEntry entry = zip.getEntry("T1");
            // getSize is the uncompressed size, and readFully fills the buffer even when a single
            // read returns less.
            byte[] bt = new byte[(int) entry.getSize()];
            new DataInputStream(zip.getInputStream(entry)).readFully(bt);
            assertEquals(HEAD + "1;one\r\n2;\r\n", new String(bt, "UTF-8"));
        } finally {
            zip.close();
        }
    }
}
