/*
 * Runs a DiskCleaner thread through TestManager over a LocationList of folders and checks which
 * files it deletes or gzips by wildcard, age and recursion. It also checks how a missing folder is
 * logged and that duplicate rows are refused. file writes a file, creating its parent folders, and
 * backdates its modification time by whole days; row builds one LocationList entry, and manager
 * wraps entries in a thread configuration.
 */
package com.vellanix.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskCleanerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One day in milliseconds; being a long makes iAgeDays * DAY a long product.
     */
    private static final long DAY = 24L * 3600L * 1000L;

    private static String row(String strName, File flFolder, String strWildcard, String strType, String strRecursive, int iDays) {
        return "\t\t" + strName + "\n\t\t\tFolderPath=" + flFolder.getPath() + "\n\t\t\tWildcard=" + strWildcard
            + "\n\t\t\tCleanType=" + strType + "\n\t\t\tRecursive=" + strRecursive + "\n\t\t\tKeepingDuration=" + iDays + "\n";
    }

    private static TestManager manager(File flDir, String strRows) throws Exception {
        return new TestManager(flDir, "Cleaner\n\tClassName=com.vellanix.thread.DiskCleaner\n\tThreadName=Cleaner\n"
            + "\tDelayTime=0\n\tLogLevel=0\n\tLocationList\n" + strRows, "jdbc:h2:mem:unused");
    }

    private static File file(File flDir, String strName, String strText, int iAgeDays) throws Exception {
        File fl = new File(flDir, strName);
        fl.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(fl);
        os.write(strText.getBytes("UTF-8"));
        os.close();
        // Files are aged 10 days or 1 day against a KeepingDuration of 5, so only the 10-day ones
        // are old enough to clean.
        fl.setLastModified(System.currentTimeMillis() - iAgeDays * DAY);
        return fl;
    }

    private static String gunzip(File fl) throws Exception {
        GZIPInputStream is = new GZIPInputStream(new FileInputStream(fl));
        byte[] bt = new byte[100];
        // A single read of up to 100 bytes; the contents checked here are only a few bytes.
        int iLength = is.read(bt);
        is.close();
        return new String(bt, 0, iLength, "UTF-8");
    }

    @Test
    public void deletesAndCompressesOldFilesByWildcardAndRecursion() throws Exception {
        File flDelete = tmp.newFolder("del");
        File flOldLog = file(flDelete, "old.log", "x", 10);
        File flNewLog = file(flDelete, "new.log", "x", 1);
        File flOldTxt = file(flDelete, "old.txt", "x", 10);
        File flSubLog = file(flDelete, "sub/deep/old.log", "x", 10);
        File flZip = tmp.newFolder("zip");
        File flNoExt = file(flZip, "noext", "payload", 10);
        File flZipSub = file(flZip, "sub/old.dat", "x", 10);
        File flAll = tmp.newFolder("all");
        File flAllOld = file(flAll, "a.bin", "x", 10);
        File flMissing = new File(tmp.getRoot(), "missing");

        // Row1 deletes *.log under del and its sub-folders, Row2 compresses *.* in zip only, Row3
        // deletes with an empty wildcard, and Row4 points at a folder that does not exist.
        TestManager mgr = manager(tmp.newFolder("cfg"), row("Row1", flDelete, "*.log", "Delete", "Y", 5)
            + row("Row2", flZip, "*.*", "Compress", "N", 5) + row("Row3", flAll, "", "Delete", "N", 5)
            + row("Row4", flMissing, "", "Delete", "N", 5));
        mgr.thread(0).runSession();

        assertFalse(flOldLog.exists());
        assertTrue(flNewLog.exists());
        // old.txt is old but does not match *.log.
        assertTrue(flOldTxt.exists());
        assertFalse("Recursive Y reaches sub-folders", flSubLog.exists());
        // *.* also takes a name with no dot: noext is replaced by noext.gz holding its contents.
        assertFalse(flNoExt.exists());
        assertEquals("payload", gunzip(new File(flZip, "noext.gz")));
        assertTrue("Recursive N stays in the folder", flZipSub.exists());
        assertFalse(new File(flZipSub.getPath() + ".gz").exists());
        // Row3's empty wildcard still removed a.bin.
        assertFalse(flAllOld.exists());
        String strLog = mgr.read("action.log");
        // A missing folder is logged at INFO and does not stop the other rows or count as an
        // error.
        assertTrue(strLog, strLog.contains("INFO Cleaner: folder '" + flMissing.getPath() + "' not exists"));
        assertTrue(strLog, strLog.contains("Cleaning completed"));
        assertFalse(strLog, strLog.contains("ERROR"));
    }

    @Test
    public void refusesDuplicateRows() throws Exception {
        File flFolder = tmp.newFolder("data");
        File flOld = file(flFolder, "old.log", "x", 10);
        // Recursive and KeepingDuration are not part of the key.
        TestManager mgr = manager(tmp.newFolder("cfg"), row("Row1", flFolder, "*.log", "Delete", "N", 5)
            + row("Row2", flFolder, "*.log", "Delete", "Y", 3));
        // The duplicate is caught in validateParameter before any cleaning, so old.log survives.
        mgr.thread(0).runSession();
        String strLog = mgr.read("action.log");
        assertTrue(strLog, strLog.contains(" ERROR Cleaner: Error occured: FSS-00010 at DiskCleaner.validateParameter (LocationList.FolderPath)"));
        assertTrue("nothing cleaned", flOld.exists());

        // An empty wildcard is taken as *.*.
        mgr = manager(tmp.newFolder("cfg3"), row("Row1", flFolder, "", "Delete", "N", 5) + row("Row2", flFolder, "*.*", "Delete", "N", 5));
        mgr.thread(0).runSession();
        // Refused with the same FSS-00010 code as the first pair.
        assertTrue(mgr.read("action.log").contains("Error occured: FSS-00010"));
        assertTrue(flOld.exists());

        // Same folder and wildcard with another clean type is allowed.
        mgr = manager(tmp.newFolder("cfg2"), row("Row1", flFolder, "*.log", "Delete", "N", 5)
            + row("Row2", flFolder, "*.log", "Compress", "N", 5));
        // The rows differ only in CleanType, so their keys differ and the run goes through; the
        // Delete row removes old.log.
        mgr.thread(0).runSession();
        assertFalse(mgr.read("action.log").contains("ERROR"));
        assertFalse(flOld.exists());
    }
}
