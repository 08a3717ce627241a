package com.vellanix.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;

public class FileUtil {

    private static final String BACKUP_STYLE_DAILY = "Daily";
    private static final String BACKUP_STYLE_MONTHLY = "Monthly";
    private static final String BACKUP_STYLE_YEARLY = "Yearly";
    private static final String BACKUP_STYLE_DELETE = "Delete file";

    /**
     * Copies a resource to strTarget, replacing its content. The file Global.RESOURCE_DIR +
     * strName is used when it exists, else the class path resource cls.getResourceAsStream(strName).
     * An empty name makes an empty target file.
     * @throws IOException when the resource is found in neither place
     */
    public static void copyResource(Class cls, String strName, String strTarget) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            if (strName != null && strName.length() > 0) {
                File fl = new File(Global.RESOURCE_DIR + strName);
                if (fl.isFile()) is = new FileInputStream(fl);
                else is = cls.getResourceAsStream(strName);
                if (is == null) throw new IOException("Resource " + strName + " not found");
            }
            os = new FileOutputStream(strTarget);
            if (is != null) copy(is, os);
            os.close();
        } finally {
            safeClose(is);
            safeClose(os);
        }
    }

    /**
     * Copies the rest of is into os; neither is closed.
     */
    static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] bt = new byte[8192];
        int iByteRead;
        while ((iByteRead = is.read(bt)) >= 0) os.write(bt, 0, iByteRead);
    }

    /**
     * Moves strSource to strDest, replacing an existing strDest.
     */
    public static void renameFile(String strSource, String strDest) throws IOException {
        Files.move(Paths.get(strSource), Paths.get(strDest), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes the file. A missing file is not an error.
     * @throws IOException when the file exists and cannot be deleted
     */
    public static void deleteFile(String strPath) throws IOException {
        File fl = new File(strPath);
        if (fl.exists() && !fl.delete()) throw new IOException("Cannot delete file " + strPath);
    }

    /**
     * Creates the folder and its missing parents. A null path does nothing.
     * @throws IOException when the folder still does not exist afterwards
     */
    public static void forceFolderExist(String strPath) throws IOException {
        if (strPath == null) return;
        File fl = new File(strPath);
        fl.mkdirs();
        if (!fl.isDirectory()) throw new IOException("Cannot create folder " + strPath);
    }

    /**
     * Closes a stream, ignoring null and any error.
     */
    public static void safeClose(Closeable obj) {
        if (obj == null) return;
        try {
            obj.close();
        } catch (Exception e) {}
    }

    /**
     * Builds a file name from strFormat: $FileName is the whole name, $BaseFileName the part
     * before the last dot and $FileExtension the part after it (empty when there is no dot). A
     * null or empty format keeps the name.
     */
    public static String formatFileName(String strFileName, String strFormat) {
        if (strFormat == null || strFormat.length() == 0) return strFileName;
        String strBaseFileName = strFileName;
        String strFileExtension = "";
        int iPosition = strFileName.lastIndexOf('.');
        if (iPosition >= 0) {
            strBaseFileName = strFileName.substring(0, iPosition);
            strFileExtension = strFileName.substring(iPosition + 1);
        }
        String strReturn = StringUtil.replaceAll(strFormat, "$FileName", strFileName);
        strReturn = StringUtil.replaceAll(strReturn, "$BaseFileName", strBaseFileName);
        strReturn = StringUtil.replaceAll(strReturn, "$FileExtension", strFileExtension);
        return strReturn;
    }

    public static String backup(String strSourceDir, String strDestDir, String strSourceName, String strDestName, String strStyle) throws IOException {
        return backup(strSourceDir, strDestDir, strSourceName, strDestName, strStyle, "", false);
    }

    public static String backup(String strSourceDir, String strDestDir, String strSourceName, String strDestName, String strStyle, String strAdditionPath) throws IOException {
        return backup(strSourceDir, strDestDir, strSourceName, strDestName, strStyle, strAdditionPath, false);
    }

    public static String backup(String strSourceDir, String strDestDir, String strSourceName, String strDestName, String strStyle, boolean bKeepSource) throws IOException {
        return backup(strSourceDir, strDestDir, strSourceName, strDestName, strStyle, "", bKeepSource);
    }

    /**
     * Moves strSourceDir + strSourceName to strDestDir + dated folder + strAdditionPath +
     * strDestName and returns that path. Both folders must end with a separator. The dated
     * folder is today's yyyyMMdd for Daily, yyyyMM for Monthly, yyyy for Yearly and none for
     * Directly or any other style. Missing folders, those that strDestName holds too, are created
     * and an existing target is replaced. Style "Delete file" deletes the source and returns "".
     * With bKeepSource the file is copied instead of moved.
     */
    private static String backup(String strSourceDir, String strDestDir, String strSourceName, String strDestName, String strStyle, String strAdditionPath, boolean bKeepSource) throws IOException {
        String strSourcePath = strSourceDir + strSourceName;
        if (BACKUP_STYLE_DELETE.equals(strStyle)) {
            deleteFile(strSourcePath);
            return "";
        }
        StringBuffer strFolder = new StringBuffer().append(StringUtil.nvl(strDestDir, ""));
        if (BACKUP_STYLE_DAILY.equals(strStyle)) strFolder.append(StringUtil.format(new Date(), "yyyyMMdd")).append('/');
        else if (BACKUP_STYLE_MONTHLY.equals(strStyle)) strFolder.append(StringUtil.format(new Date(), "yyyyMM")).append('/');
        else if (BACKUP_STYLE_YEARLY.equals(strStyle)) strFolder.append(StringUtil.format(new Date(), "yyyy")).append('/');
        strFolder.append(StringUtil.nvl(strAdditionPath, ""));
        String strDestPath = strFolder.append(strDestName).toString();
        // The destination name may hold subfolders of its own.
        forceFolderExist(new File(strDestPath).getParent());
        if (bKeepSource) {
            Files.copy(Paths.get(strSourcePath), Paths.get(strDestPath), StandardCopyOption.REPLACE_EXISTING);
        } else {
            renameFile(strSourcePath, strDestPath);
        }
        return strDestPath;
    }
}
