/*
 * Cleans out old files in each configured folder, either gzip-compressing them or deleting them.
 * fillParameter loads the LocationList table, whose rows are Vectors holding the folder (0),
 * wildcard (1), clean type (2), recursive flag (3) and keeping duration in days (4).
 * validateParameter checks every row, and processSession then walks the rows, calling cleanFolder
 * for each folder that exists. cleanFolder chooses the files that are old enough and hands each
 * one to cleanFile. The row loop and the recursion stop early once miThreadCommand becomes 2.
 */
package com.vellanix.thread;

import com.vellanix.util.AppException;
import com.vellanix.util.FileUtil;
import com.vellanix.util.SmartZip;
import com.vellanix.util.StringUtil;
import com.vellanix.util.WildcardFilter;

import java.io.File;
import java.util.Date;
import java.util.Vector;

public class DiskCleaner extends ManageableThread {
	/**
	 * Compared against the CleanType column; any other value, such as "Delete", makes cleanFile
	 * delete the file.
	 */
	private static final String CLEAN_COMPRESS = "Compress";
	//folder, wildcard, cleantype, recursive, keepingduration
	protected Vector mvtLocationList = null;

	/**
	 * If the parameter is missing or is not a Vector, an empty list is used, so validation and
	 * cleaning loop zero times. mbAutoConnectDB is set after super.fillParameter so that false is
	 * the value left in place.
	 */
	public void fillParameter() throws AppException {				
		Object obj = getParameter("LocationList");
		if (obj != null && obj instanceof Vector) {
			mvtLocationList = (Vector)obj;
		} else {
			mvtLocationList = new Vector();
		}
		super.fillParameter();
		mbAutoConnectDB = false;
	}

	public Vector getParameterDefinition() {
		Vector vtReturn = new Vector();
		
		Vector vtDefinition = new Vector();
		//folder, wildcard, cleantype, recursive, keepingduration
		vtDefinition.addElement(ParameterUtil.createParameterDefinition("FolderPath", "", ParameterType.PARAM_TEXTBOX_MAX, "1024", "Path to folder need to clean", "0"));
		vtDefinition.addElement(ParameterUtil.createParameterDefinition("Wildcard", "", ParameterType.PARAM_TEXTBOX_MAX, "256", "Wildcard", "1"));
		Vector vtValue = new Vector();
		vtValue.addElement(DiskCleaner.CLEAN_COMPRESS);
		vtValue.addElement("Delete");
		vtDefinition.addElement(ParameterUtil.createParameterDefinition("CleanType", "", ParameterType.PARAM_COMBOBOX, vtValue, "The file will be clean allow type", "2"));
		vtValue = new Vector();
		vtValue.addElement("Y");
		vtValue.addElement("N");
		vtDefinition.addElement(ParameterUtil.createParameterDefinition("Recursive", "", ParameterType.PARAM_COMBOBOX, vtValue, "Have process sub folder? ", "3"));
		vtDefinition.addElement(ParameterUtil.createParameterDefinition("KeepingDuration", "", ParameterType.PARAM_TEXTBOX_MASK, "99999990", "Number of day the file will be kept in disk", "4"));
		vtReturn.addElement(ParameterUtil.createParameterDefinition("LocationList", "", ParameterType.PARAM_TABLE, vtDefinition, "Contain location information"));
		
		vtReturn.addAll(super.getParameterDefinition());

		// ConnectDB is hidden because fillParameter turns automatic database connection off.
		ManageableThread.removeParameterDefinition(vtReturn, "ConnectDB");
		return vtReturn;		
	}

	public void validateParameter() throws Exception {
		super.validateParameter();

		// Rows are keyed by path, wildcard and clean type; Recursive and KeepingDuration are not
		// part of the key. For example, a second "/var/log|*.log|Delete" row throws FSS-00010.
		Vector vtUnique = new Vector();
		for (int i = 0; i < mvtLocationList.size(); i++) {
			Vector vtRow = (Vector)mvtLocationList.elementAt(i);
						
			String strPath = ParameterUtil.loadMandatory("LocationList.FolderPath", (String)vtRow.elementAt(0));
		
			// A null wildcard counts as "*.*" in the duplicate key.
			String strWildcard = StringUtil.nvl(vtRow.elementAt(1), "*.*");
			
			String strCleanType = ParameterUtil.loadMandatory("LocationList.CleanType", (String)vtRow.elementAt(2));
			
			ParameterUtil.loadMandatory("LocationList.Recursive", (String)vtRow.elementAt(3));			
			ParameterUtil.loadInteger("LocationList.KeepingDuration", (String)vtRow.elementAt(4));
			
			String strUnique = strPath + "|" + strWildcard + "|" + strCleanType;
			if (vtUnique.indexOf(strUnique) >= 0) {
				throw new AppException("FSS-00010", "DiskCleaner.validateParameter", "LocationList.FolderPath");
			}
			vtUnique.addElement(strUnique);						
		}
	}

	public void processSession() throws Exception {
		logMonitor("Start cleaning");
		for (int i = 0; i < mvtLocationList.size() && miThreadCommand != 2; i++) {
			Vector vtRow = (Vector)mvtLocationList.elementAt(i);
			// Converts days to milliseconds; 7 becomes 7*24*3600*1000 = 604800000. The L suffixes
			// keep the multiplication in long.
			long lKeepingDuration = Long.parseLong(vtRow.elementAt(4).toString())*24L*3600L*1000L;
			File flFolder = new File(vtRow.elementAt(0).toString());
			if (!flFolder.exists()) {
				logMonitor("folder '" + flFolder.getPath() + "' not exists");
			} else {
				logMonitor("Start cleaning folder '" + flFolder.getPath() + "'");
				// Only an exact "Y" turns on recursion; any other value cleans just the top
				// folder.
				int iCount = cleanFolder(flFolder, vtRow.elementAt(1).toString(), vtRow.elementAt(3).equals("Y"), vtRow.elementAt(2).toString(), lKeepingDuration);
				logMonitor("Cleaning folder '" + flFolder.getPath() + "' completed" + "\r\n\t" + iCount + " files was cleaned");				
			}
		}
		logMonitor("Cleaning completed");
	}

	//return number of files will be cleaned
	public int cleanFolder(File flFolder, String strWildcard, boolean bRecursive, String strCleanType, long lKeepingDuration) throws Exception {
		String strWC = strWildcard.trim();
		File[] flList;
		// An empty or "*.*" wildcard lists every entry without a filter.
		if ("".equals(strWC) || "*.*".equals(strWC)) {
			flList = flFolder.listFiles();
		} else {
			flList = flFolder.listFiles(new WildcardFilter(strWC));
		}
		// not a directory or not readable
		if (flList == null) {
			return 0;
		}
		int iCount = 0;
		for (int i = 0; i < flList.length; i++) {
			// isFile skips directories that match the wildcard; they are only reached through
			// recursion. Compress skips the .gz files it made, so they are not compressed again.
			if (flList[i].isFile() && canProcess(flList[i], lKeepingDuration)
					&& !(strCleanType.equals(DiskCleaner.CLEAN_COMPRESS) && flList[i].getName().endsWith(".gz"))) {
				cleanFile(flList[i], strCleanType);				
				iCount++;
			}
		}

		if (bRecursive) {
			// Subfolders are listed again without the wildcard, so recursion reaches every
			// subdirectory, even one whose name does not match. Each subfolder's count is added to
			// this folder's total.
			File[] flDirList = flFolder.listFiles();
			for (int i = 0; flDirList != null && i < flDirList.length && miThreadCommand != 2; i++) {
				if (flDirList[i].isDirectory()) {
					iCount += cleanFolder(flDirList[i], strWildcard, bRecursive, strCleanType, lKeepingDuration);
				}
			}
		}
		return iCount;
	}

	public void cleanFile(File f, String strCleanType) throws Exception {
		if (strCleanType.equals(DiskCleaner.CLEAN_COMPRESS)) {
			logMonitor("Start compressing file '" + f.getPath() + "'");
			// The compressed copy is written beside the original as name.gz before the original is
			// deleted.
			SmartZip.GZip(f.getPath(), f.getPath() + ".gz");
			FileUtil.deleteFile(f.getPath());
			logMonitor("Compressing file '" + f.getPath() + "' completed");
		} else {
			logMonitor("Start deleting file '" + f.getPath() + "'");
			FileUtil.deleteFile(f.getPath());
			logMonitor("Deleting file '" + f.getPath() + "' completed");
		}		
	}

	private static boolean canProcess(File f, long lKeepingDuration) {
		long lNow = (new Date()).getTime();
		// A file qualifies only when its age is strictly greater than the duration, so a duration
		// of 0 takes any file modified before now. A lastModified of 0 makes the age huge, so that
		// file qualifies too.
		return (lNow - f.lastModified() > lKeepingDuration);
	}
}
