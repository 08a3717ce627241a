package com.vellanix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SmartZip {

    /**
     * Writes strSource as the single entry of the zip file strDestZip. With bFullPath the entry
     * is named by the source path as given (separators as "/", no leading "/"), otherwise by the
     * source file name only.
     */
    public static void Zip(String strSource, String strDestZip, boolean bFullPath) throws IOException {
        File fl = new File(strSource);
        String strEntryName = fl.getName();
        if (bFullPath) {
            strEntryName = fl.getPath().replace('\\', '/');
            while (strEntryName.startsWith("/")) strEntryName = strEntryName.substring(1);
        }
        InputStream is = null;
        ZipOutputStream zos = null;
        try {
            is = new FileInputStream(fl);
            zos = new ZipOutputStream(new FileOutputStream(strDestZip));
            ZipEntry entry = new ZipEntry(strEntryName);
            entry.setTime(fl.lastModified());
            zos.putNextEntry(entry);
            FileUtil.copy(is, zos);
            zos.closeEntry();
            zos.close();
        } finally {
            FileUtil.safeClose(is);
            FileUtil.safeClose(zos);
        }
    }

    /**
     * Compresses strSource into the gzip file strDestGz.
     */
    public static void GZip(String strSource, String strDestGz) throws IOException {
        InputStream is = null;
        GZIPOutputStream gos = null;
        try {
            is = new FileInputStream(strSource);
            gos = new GZIPOutputStream(new FileOutputStream(strDestGz));
            FileUtil.copy(is, gos);
            gos.close();
        } finally {
            FileUtil.safeClose(is);
            FileUtil.safeClose(gos);
        }
    }
}
