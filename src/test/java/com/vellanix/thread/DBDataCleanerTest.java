/*
 * Runs DBDataCleaner threads through TestManager on a per-test in-memory H2 database. It checks
 * the backup files, what is deleted, the before and after SQL, the LastCleaningDate written back
 * to ThreadConfig.txt, and parameter validation. thread builds a thread's configuration text with
 * a CleanSetting table, and row builds one row of it from 17 positional cells, turning the folder
 * cells into paths under the temporary root and cell 15 into a nested ReferenceList. Old rows are
 * handled per data unit of a day, month or year, each unit getting its own file.
 */
package com.vellanix.thread;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import com.vellanix.util.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBDataCleanerTest {
    private static int siDatabase = 0;
    /** CleanSetting columns in the order of loadOneCleanSetting; ReferenceList is column 15. */
    private static final String[] COLUMN = {"TableName", "DateFieldName", "KeepingDuration", "TempFolder", "BackupFolder", "FileNameFormat",
            "BackupStyle", "ShowHeader", "EOFSymbol", "EORSymbol", "CompressMethod", "CleaningMethod", "DataStyle", "BeforeCleaningSQL",
            "AfterCleaningSQL", "ReferenceList", "LastCleaningDate"};
    /**
     * The four cells of a ReferenceList row, in the order row expects them between the '|'
     * separators.
     */
    private static final String[] REFERENCE = {"ForeignTable", "ForeignField", "PrimaryField", "DateFieldName"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String mstrUrl;
    private Connection mcn;

    @Before
    public void open() throws Exception {
        // The thread configuration reuses this URL with sa/pw, so the cleaner's own connection
        // sees the tables made through mcn.
        mstrUrl = "jdbc:h2:mem:clean" + (++siDatabase) + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
        mcn = DriverManager.getConnection(mstrUrl, "sa", "pw");
    }

    @After
    public void close() throws Exception {
        // SHUTDOWN closes the in-memory database and drops its contents, which DB_CLOSE_DELAY=-1
        // would otherwise keep.
        mcn.createStatement().execute("SHUTDOWN");
    }

    /** A DBDataCleaner thread on the test database with the given CleanSetting rows. */
    private String thread(String strID, String... arrRow) {
        StringBuffer sb = new StringBuffer(strID).append("\n\tClassName=com.vellanix.thread.DBDataCleaner\n\tThreadName=").append(strID)
                .append("\n\tDelayTime=0\n\tLogLevel=2\n\tDBUrl=").append(mstrUrl).append("\n\tDBUserName=sa\n\tDBPassword=pw\n\tCleanSetting\n");
        for (String strRow : arrRow) sb.append(strRow);
        return sb.toString();
    }

    /**
     * A CleanSetting row of 17 cells; "tmp" and "back..." cells are folders of the test; cell 15
     * is "" or the four reference cells joined by '|'.
     */
    private String row(String... arrValue) {
        StringBuffer sb = new StringBuffer("\t\tRow\n");
        for (int i = 0; i < COLUMN.length; i++) {
            String strValue = arrValue[i];
            // TempFolder and BackupFolder become paths under the temporary root, so "back" becomes
            // <root>/back.
            if (i == 3 || i == 4) strValue = new File(tmp.getRoot(), strValue).getPath();
            if (i != 15) sb.append("\t\t\t").append(COLUMN[i]).append('=').append(strValue).append('\n');
            else if (strValue.length() == 0) sb.append("\t\t\tReferenceList\n");
            else {
                sb.append("\t\t\tReferenceList\n\t\t\t\tRow\n");
                // The -1 limit keeps trailing empty cells, so "A|B|C|" still gives four; fewer
                // than four cells fail on the index below. Example:
                // "ORDER_ITEM|ORDER_ID|ID|ITEM_DATE" gives ForeignTable=ORDER_ITEM,
                // ForeignField=ORDER_ID, PrimaryField=ID, DateFieldName=ITEM_DATE.
                String[] arrReference = strValue.split("\\|", -1);
                for (int j = 0; j < REFERENCE.length; j++) sb.append("\t\t\t\t\t").append(REFERENCE[j]).append('=').append(arrReference[j]).append('\n');
            }
        }
        return sb.toString();
    }



    private static String date(String strDate) {
        // Oracle date literal for the Oracle-mode database; for example, date("2020-01-05 10:00")
        // gives TO_DATE('2020-01-05 10:00', 'YYYY-MM-DD HH24:MI').
        return "TO_DATE('" + strDate + "', 'YYYY-MM-DD HH24:MI')";
    }

    private String[] list(String strFolder) {
        // File.list gives no order, so names are sorted before comparison; a missing folder yields
        // null, and the sort then throws NullPointerException.
        String[] arrName = new File(tmp.getRoot(), strFolder).list();
        Arrays.sort(arrName);
        return arrName;
    }

    private static String read(InputStream is) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] bt = new byte[1024];
        for (int iRead; (iRead = is.read(bt)) >= 0; ) os.write(bt, 0, iRead);
        is.close();
        return os.toString("UTF-8");
    }

    private String read(String strPath) throws Exception {
        return read(new FileInputStream(new File(tmp.getRoot(), strPath)));
    }

    @Test
    public void backsUpThenCleansDailyUnitsReferencesFirst() throws Exception {
        // Orders 1 and 2 share the day 2020-01-05 (23:59 still counts), order 3 is on 2020-01-07
        // and order 4 is current; item 11 belongs to order 1 but is dated 2020-01-09.
        TestManager.execute(mcn, "CREATE TABLE ORDERS(ID NUMBER(10) PRIMARY KEY, CREATED DATE, NOTE VARCHAR2(20))",
                "CREATE TABLE ORDER_ITEM(ID NUMBER(10) PRIMARY KEY, ORDER_ID NUMBER(10) REFERENCES ORDERS(ID), ITEM_DATE DATE)",
                "CREATE TABLE CLEAN_LOG(STEP VARCHAR2(10), DATA_DATE VARCHAR2(10))",
                "INSERT INTO ORDERS VALUES(1, " + date("2020-01-05 10:00") + ", 'a')",
                "INSERT INTO ORDERS VALUES(2, " + date("2020-01-05 23:59") + ", NULL)",
                "INSERT INTO ORDERS VALUES(3, " + date("2020-01-07 00:00") + ", 'c')",
                "INSERT INTO ORDERS VALUES(4, SYSDATE, 'new')",
                "INSERT INTO ORDER_ITEM VALUES(10, 1, " + date("2020-01-05 08:00") + ")",
                "INSERT INTO ORDER_ITEM VALUES(11, 1, " + date("2020-01-09 08:00") + ")",
                "INSERT INTO ORDER_ITEM VALUES(12, 3, " + date("2020-01-07 08:00") + ")",
                "INSERT INTO ORDER_ITEM VALUES(13, 4, SYSDATE)");
        // KeepingDuration 10, direct backup with header, comma and \n, no compression, Backup and
        // clean in Daily units, before and after SQL that record $DataDate, and ORDER_ITEM as a
        // reference through ORDER_ID to ORDERS.ID dated by ITEM_DATE; LastCleaningDate starts
        // empty.
        TestManager mgr = new TestManager(tmp.getRoot(), thread("Cleaner",
                row("ORDERS", "CREATED", "10", "tmp", "back", "$TableName_$DataDate.csv", "Directly", "Y", ",", "\\n", "Do not compress",
                        "Backup and clean", "Daily", "INSERT INTO CLEAN_LOG VALUES('before', '$DataDate')",
                        "INSERT INTO CLEAN_LOG VALUES('after', '$DataDate')", "ORDER_ITEM|ORDER_ID|ID|ITEM_DATE", "")), mstrUrl);
        mgr.thread(0).runSession();

        assertFalse(mgr.read("action.log"), mgr.read("action.log").contains("ERROR"));
        // One file per table and per day that has rows: 2020-01-06 had none, and the current rows
        // are kept, so no later file appears.
        assertEquals(Arrays.asList("ORDERS_20200105.csv", "ORDERS_20200107.csv", "ORDER_ITEM_20200105.csv", "ORDER_ITEM_20200107.csv"),
                Arrays.asList(list("back")));
        assertEquals(0, list("tmp").length);
        // The header lists the column names, dates are written as yyyy-MM-dd HH:mm:ss, and the
        // NULL note is an empty field.
        assertEquals("ID,CREATED,NOTE\n1,2020-01-05 10:00:00,a\n2,2020-01-05 23:59:00,\n", read("back/ORDERS_20200105.csv"));
        // a reference's backup keeps to the unit by its own date field
        assertEquals("ID,ORDER_ID,ITEM_DATE\n10,1,2020-01-05 08:00:00\n", read("back/ORDER_ITEM_20200105.csv"));
        assertEquals("ID,ORDER_ID,ITEM_DATE\n12,3,2020-01-07 08:00:00\n", read("back/ORDER_ITEM_20200107.csv"));
        // the delete goes through the foreign key, so referencing rows went first (item 11 too)
        assertEquals("4", TestManager.query(mcn, "SELECT ID FROM ORDERS"));
        assertEquals("13", TestManager.query(mcn, "SELECT ID FROM ORDER_ITEM"));
        // The SQL runs once per unit with that unit's $DataDate; STEP DESC puts before ahead of
        // after within a date.
        assertEquals("before 20200105|after 20200105|before 20200107|after 20200107",
                TestManager.query(mcn, "SELECT STEP || ' ' || DATA_DATE FROM CLEAN_LOG ORDER BY DATA_DATE, STEP DESC"));
        // The last unit done is written back to the thread file in the unit's format, yyyyMMdd for
        // Daily.
        assertTrue(mgr.read("ThreadConfig.txt").contains("LastCleaningDate=20200107\n"));
    }

    @Test
    public void monthlyYearlyUnitsCompressionMethodsAndResumeAfterLastCleaningDate() throws Exception {
        // M_LOG has rows in January, February and March 2020, Y_LOG two in 2019 and one in 2020,
        // and D_LOG one in 2020; each also has a current row that KeepingDuration 10 keeps.
        TestManager.execute(mcn, "CREATE TABLE M_LOG(ID NUMBER(10), LOGGED DATE)", "CREATE TABLE Y_LOG(ID NUMBER(10), LOGGED DATE)", "CREATE TABLE D_LOG(ID NUMBER(10), LOGGED DATE)",
                "INSERT INTO M_LOG VALUES(1, " + date("2020-01-05 00:00") + ")", "INSERT INTO M_LOG VALUES(2, " + date("2020-02-10 00:00") + ")",
                "INSERT INTO M_LOG VALUES(3, " + date("2020-03-31 23:00") + ")", "INSERT INTO M_LOG VALUES(4, SYSDATE)",
                "INSERT INTO Y_LOG VALUES(1, " + date("2019-01-01 00:00") + ")", "INSERT INTO Y_LOG VALUES(2, " + date("2019-12-31 12:00") + ")",
                "INSERT INTO Y_LOG VALUES(3, " + date("2020-06-15 00:00") + ")", "INSERT INTO Y_LOG VALUES(4, SYSDATE)",
                "INSERT INTO D_LOG VALUES(1, " + date("2020-01-01 00:00") + ")", "INSERT INTO D_LOG VALUES(2, SYSDATE)");
        // M_LOG only backs up monthly units, tab separated, without header, with GZip and
        // BackupStyle Daily; Y_LOG backs up and cleans yearly units into zips with BackupStyle
        // Yearly; D_LOG only cleans.
        String strConfig = thread("Cleaner",
                row("M_LOG", "LOGGED", "10", "tmp", "backM", "$TableName-$DataDate-$Date-$Time.txt", "Daily", "N", "\\t", "\\n", "GZip",
                        "Backup data only", "Monthly", "", "", "", ""),
                row("Y_LOG", "LOGGED", "10", "tmp", "backY", "$TableName_$DataDate.csv", "Yearly", "Y", ",", "\\n", "Zip",
                        "Backup and clean", "Yearly", "", "", "", ""),
                row("D_LOG", "LOGGED", "10", "tmp", "backD", "$DataDate.csv", "Directly", "Y", ",", "\\n", "Do not compress",
                        "Cleaning data only", "Daily", "", "", "", ""));
        TestManager mgr = new TestManager(tmp.getRoot(), strConfig, mstrUrl);
        mgr.thread(0).runSession();
        assertFalse(mgr.read("action.log"), mgr.read("action.log").contains("ERROR"));

        // Monthly, backup only: a file per month in today's folder, GZip, no header, rows kept
        String strToday = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // With BackupStyle Daily the files land in a folder named by today's yyyyMMdd. Each name
        // holds $DataDate as yyyyMM, today as $Date and six digits of $Time, then .gz; for i = 0
        // that is M_LOG-202001-<today>-<hhmmss>.txt.gz.
        String[] arrName = list("backM/" + strToday);
        assertEquals(3, arrName.length);
        for (int i = 0; i < 3; i++) assertTrue(arrName[i], arrName[i].matches("M_LOG-20200" + (i + 1) + "-" + strToday + "-\\d{6}\\.txt\\.gz"));
        // No header line and a tab between fields; the March file holds only row 3.
        assertEquals("3\t2020-03-31 23:00:00\n", read(new GZIPInputStream(new FileInputStream(new File(tmp.getRoot(), "backM/" + strToday + "/" + arrName[2])))));
        // Backup data only leaves every row in place.
        assertEquals("1|2|3|4", TestManager.query(mcn, "SELECT ID FROM M_LOG ORDER BY ID"));
        // Yearly: calendar years, zipped into this year's folder, then deleted
        String strYear = strToday.substring(0, 4);
        // BackupStyle Yearly uses a folder named by the current year; yearly units name files by
        // yyyy, and Zip adds .zip.
        assertEquals(Arrays.asList("Y_LOG_2019.csv.zip", "Y_LOG_2020.csv.zip"), Arrays.asList(list("backY/" + strYear)));
        ZipFile zip = new ZipFile(new File(tmp.getRoot(), "backY/" + strYear + "/Y_LOG_2019.csv.zip"));
        // The zip entry is named like the file without .zip.
        assertEquals("ID,LOGGED\n1,2019-01-01 00:00:00\n2,2019-12-31 12:00:00\n", read(zip.getInputStream(zip.getEntry("Y_LOG_2019.csv"))));
        zip.close();
        assertEquals("4", TestManager.query(mcn, "SELECT ID FROM Y_LOG"));
        // cleaning only: no file
        assertEquals(0, list("backD").length);
        // Row 1 is deleted although no file is written for it.
        assertEquals("2", TestManager.query(mcn, "SELECT ID FROM D_LOG"));

        // a restart from the stored thread file backs up only the unit after LastCleaningDate
        String strStored = mgr.read("ThreadConfig.txt");
        // Each row keeps its own LastCleaningDate in its unit's format: 202003 for the monthly
        // row, 2020 for the yearly one.
        assertTrue(strStored, strStored.contains("LastCleaningDate=202003\n") && strStored.contains("LastCleaningDate=2020\n"));
        // Clears the first run's files so that only the second run's output is counted.
        for (String strName : arrName) Files.delete(new File(tmp.getRoot(), "backM/" + strToday + "/" + strName).toPath());
        TestManager.execute(mcn, "INSERT INTO M_LOG VALUES(5, " + date("2020-04-02 00:00") + ")");
        // The restart uses the same temporary root, so it rewrites the ThreadConfig.txt that mgr
        // reads below. January to March are not backed up again, since they are not after 202003,
        // and only the new April row forms a unit.
        new TestManager(tmp.getRoot(), strStored, mstrUrl).thread(0).runSession();
        arrName = list("backM/" + strToday);
        assertEquals(1, arrName.length);
        assertTrue(arrName[0], arrName[0].startsWith("M_LOG-202004-"));
        assertTrue(mgr.read("ThreadConfig.txt").contains("LastCleaningDate=202004\n"));
    }

    @Test
    public void refusesFileNameWithoutDataDateAndTwoRowsOfOneTable() throws Exception {
        TestManager.execute(mcn, "CREATE TABLE T_OLD(ID NUMBER(10), LOGGED DATE)", "INSERT INTO T_OLD VALUES(1, " + date("2020-01-01 00:00") + ")");
        String strRow = row("T_OLD", "LOGGED", "10", "tmp", "back", "$TableName_$DataDate.csv", "Directly", "Y", ",", "\\n", "Do not compress",
                "Backup and clean", "Daily", "", "", "", "");
        // Two threads in one configuration: NoDataDate's FileNameFormat loses _$DataDate and
        // becomes $TableName.csv, and Twice has the same T_OLD row two times.
        TestManager mgr = new TestManager(tmp.getRoot(), thread("NoDataDate", strRow.replace("_$DataDate", "")) + thread("Twice", strRow, strRow), mstrUrl);
        mgr.thread(0).runSession();
        mgr.thread(1).runSession();

        String strLog = mgr.read("action.log");
        // Both threads fail in validateParameter and log the error under their own names.
        assertTrue(strLog, strLog.contains(" ERROR NoDataDate: Error occured: $DataDate have to be included in file name at validateParameter (FileNameFormat)"));
        assertTrue(strLog, strLog.contains(" ERROR Twice: Error occured: FSS-10019 at DBDataCleaner.validateParameter (CleanSetting.TableName)"));
        // Neither thread removed the old row.
        assertEquals("1", TestManager.query(mcn, "SELECT ID FROM T_OLD"));
    }

    @Test
    public void fileNameFormatTakesSubfoldersAndTheServiceTimeZone() throws Exception {
        TestManager.execute(mcn, "CREATE TABLE T_OLD(ID NUMBER(10), LOGGED DATE)", "INSERT INTO T_OLD VALUES(1, " + date("2020-01-01 00:00") + ")");
        // As under DefaultManager, the zone is set after Global is loaded; its date is not UTC's.
        Global.FORMAT_DATE.format(new Date());
        TimeZone tzMachine = TimeZone.getDefault();
        // Chooses a zone twelve hours off UTC on the side where the local date differs from UTC's:
        // at 09:00 UTC, GMT-12:00 is 21:00 the day before; at 15:00 UTC, GMT+12:00 is 03:00 the
        // next day.
        boolean bMorning = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) < 12;
        TimeZone.setDefault(TimeZone.getTimeZone(bMorning ? "GMT-12:00" : "GMT+12:00"));
        try {
            // Today in the new default zone; the $Date in the file name has to match this, not the
            // UTC date.
            String strToday = new SimpleDateFormat("yyyyMMdd").format(new Date());
            TestManager mgr = new TestManager(tmp.getRoot(), thread("Cleaner", row("T_OLD", "LOGGED", "10", "tmp", "back", "arch/$TableName_$DataDate_$Date.csv",
                    "Directly", "Y", ",", "\\n", "Do not compress", "Backup and clean", "Daily", "", "", "", "")), mstrUrl);
            mgr.thread(0).runSession();
            assertFalse(mgr.read("action.log"), mgr.read("action.log").contains("ERROR"));
            // The arch/ prefix in FileNameFormat becomes a sub-folder of the backup folder.
            assertEquals(Arrays.asList("T_OLD_20200101_" + strToday + ".csv"), Arrays.asList(list("back/arch")));
            assertEquals("", TestManager.query(mcn, "SELECT ID FROM T_OLD"));
        } finally {
            // TimeZone.setDefault is JVM-wide, so the machine zone is put back even when an
            // assertion fails.
            TimeZone.setDefault(tzMachine);
        }
    }
}
