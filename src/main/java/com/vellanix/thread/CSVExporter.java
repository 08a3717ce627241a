package com.vellanix.thread;

import com.vellanix.csv.CSVUtil;
import com.vellanix.util.AppException;
import com.vellanix.util.FileUtil;
import com.vellanix.util.SmartZip;
import com.vellanix.util.StringEscapeUtil;
import com.vellanix.util.StringUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * CSVExporter exports data from a database to CSV files and optionally compresses the exported files with zip. <br>
 **/
public class CSVExporter extends ManageableThread {
    /**
     * For each selected query column, in order, the index of the CSV column it is written to.
     * Filled by buildFieldList.
     */
    protected int[] miFieldList;
    protected int miFieldCount;
    protected boolean mbCompressFile; // Compress the export file with zip type ?
    protected String mstrExportDir; // Directory to store exported files
    protected String mstrTempDir; // Directory to store files while they are being written
    protected String mstrCSVTemplate;
    protected String mstrFieldList;
    protected String mstrSQLNameCommand;
    protected String mstrSQLCommand; // SQL statement to execute when exporting
    protected String mstrPreCommand; // SQL statement to execute before exporting
    protected String mstrPstCommand; // SQL statement to execute after exporting
    protected int miTotalFile;
    /**
     * the definition of EOR (end of record).
     */
    protected String mstrEORSymbol = "\n";
    /**
     * the definition of EOF (end of field).
     */
    protected String mstrEOFSymbol = "\t";
    /**
     * Rows written to the current file. exportFile resets it, and the pre and pst commands read
     * it.
     */
    protected int miRecordCount = 0;

    /**
     * unescapeJava turns a configured "\t" or "\n" into the real tab or newline. Both symbols are
     * mandatory.
     */
    public void fillParameter() throws AppException {
        super.fillParameter();
        mstrEOFSymbol = StringEscapeUtil.unescapeJava(loadMandatory("EOFSymbol"));
        mstrEORSymbol = StringEscapeUtil.unescapeJava(loadMandatory("EORSymbol"));
        mstrExportDir = loadDirectory("ExportDir", true, true);
        mstrTempDir = loadDirectory("TempDir", true, true);
        mstrCSVTemplate = StringUtil.nvl(getParameter("CSVTemplate"), "");
        mstrFieldList = loadMandatory("FieldList");
        mstrSQLNameCommand = loadMandatory("SQLNameCommand");
        mstrSQLCommand = loadMandatory("SQLCommand");
        mstrPreCommand = StringUtil.nvl(getParameter("PreCommand"), "");
        mstrPstCommand = StringUtil.nvl(getParameter("PstCommand"), "");
        mbCompressFile = loadYesNo("CompressFile").equals("Y");
        // The connection is always forced on here, which is why ConnectDB is removed from the
        // parameter definitions.
        mbAutoConnectDB = true;
    }

    public Vector getParameterDefinition() {
        Vector vtReturn = super.getParameterDefinition();
        vtReturn.addElement(ParameterUtil.createParameterDefinition("EOFSymbol", "", ParameterType.PARAM_TEXTBOX_MAX, "100"));
        vtReturn.addElement(ParameterUtil.createParameterDefinition("EORSymbol", "", ParameterType.PARAM_TEXTBOX_MAX, "100"));
        vtReturn.addElement(ParameterUtil.createParameterDefinition("ExportDir", "", ParameterType.PARAM_TEXTBOX_MAX, "256"));
        vtReturn.addElement(ParameterUtil.createParameterDefinition("TempDir", "", ParameterType.PARAM_TEXTBOX_MAX, "256"));
        vtReturn.addElement(ParameterUtil.createParameterDefinition("CSVTemplate", "", ParameterType.PARAM_TEXTBOX_MAX, "256"));
        vtReturn.addElement(ParameterUtil.createParameterDefinition("FieldList", "", ParameterType.PARAM_TEXTBOX_MAX, "1024"));
        vtReturn.addElement(ParameterUtil.createParameterDefinition("SQLNameCommand", "", ParameterType.PARAM_TEXTAREA_MAX, "8192"));
        vtReturn.addElement(ParameterUtil.createParameterDefinition("SQLCommand", "", ParameterType.PARAM_TEXTAREA_MAX, "8192"));
        vtReturn.addElement(ParameterUtil.createParameterDefinition("PreCommand", "", ParameterType.PARAM_TEXTAREA_MAX, "8192"));
        vtReturn.addElement(ParameterUtil.createParameterDefinition("PstCommand", "", ParameterType.PARAM_TEXTAREA_MAX, "8192"));
        Vector vtYesNo = new Vector();
        vtYesNo.addElement("Y");
        vtYesNo.addElement("N");
        vtReturn.addElement(ParameterUtil.createParameterDefinition("CompressFile", "", ParameterType.PARAM_COMBOBOX, vtYesNo));
        removeParameterDefinition(vtReturn, "ConnectDB");
        return vtReturn;
    }

    /**
     * Splits mstrFieldList on commas and maps each name to its CSV column. "A, B ,C" gives A, B
     * and C. A list of null or empty gives zero fields, so no values are written. A comma at
     * position 0 stops the split, so "A,,B" yields A and ",B". A name with no CSV column throws
     * IOException.
     */
    public void buildFieldList(CSVUtil flCSV) throws Exception {
        String strFieldList = StringUtil.nvl(mstrFieldList, "");
        Vector vtFieldList = new Vector();
        int iPosition;
        while ((iPosition = strFieldList.indexOf(',')) > 0) {
            vtFieldList.add(strFieldList.substring(0, iPosition).trim());
            strFieldList = strFieldList.substring(iPosition + 1, strFieldList.length()).trim();
        }
        if (strFieldList.length() > 0) vtFieldList.add(strFieldList);
        miFieldCount = vtFieldList.size();
        miFieldList = new int[miFieldCount];
        for (int iFieldIndex = 0; iFieldIndex < miFieldList.length; iFieldIndex++) {
            // Query column i+1 is written to CSV column miFieldList[i].
            miFieldList[iFieldIndex] = flCSV.getFieldIndex((String) vtFieldList.elementAt(iFieldIndex));
            if (miFieldList[iFieldIndex] < 0) throw new IOException("Field with name " + (String) vtFieldList.elementAt(iFieldIndex) + " does not exist in CSV file");
        }
    }

    /**
     * Implements Processor interface.<br>
     * Starts process to export data, one file per row returned by the file name query. Log information into this.log
     */
    public void processSession() throws Exception {
        ResultSet rs;
        String strSQL = StringUtil.nvl(this.mstrSQLNameCommand, "");
        strSQL = StringUtil.replaceAll(strSQL, "$ThreadID", this.mstrThreadID);
        Statement stmt = this.mcnMain.createStatement();
        rs = stmt.executeQuery(strSQL); // execute
        this.miTotalFile = 0;
        while (rs.next()) {
            // 2 is the stop command
            if ((miThreadCommand == 2)) break;
            String strCSVFileName = rs.getString(1);
            // Null or empty names are skipped and not counted.
            if (strCSVFileName != null && strCSVFileName.length() > 0) {
                // exportFile catches its own errors, so a failed file does not stop the loop.
                // miTotalFile counts attempted files, not successful ones.
                this.exportFile(strCSVFileName);
                this.miTotalFile++;// export data to file
            }
        }
        rs.close();
        stmt.close();
    }

    /**
     * Export data row by row.
     */
    public void exportData(ResultSet rsSrc, CSVUtil flDst) throws IOException, SQLException {
        // One CSV row per result row. The query must return at least miFieldCount columns, in
        // field list order.
        flDst.addRow();
        for (int iFieldIndex = 0; iFieldIndex < miFieldCount; iFieldIndex++) {
            String strVal = rsSrc.getString(iFieldIndex + 1);
            // SQL NULL is written as an empty field.
            if (strVal == null) strVal = "";
            flDst.setFieldValue(strVal, miFieldList[iFieldIndex]);
        }
    }

    /**
     * Execute pre Command before exporting
     */
    public void executePreCommand(String strFileName) throws Exception {
        // Runs right after exportFile resets miRecordCount, so $RecordCount and $CommitCount are
        // always 0 here.
        if (mstrPreCommand != null && mstrPreCommand.length() > 0) {
            String strSQL = mstrPreCommand;
            strSQL = StringUtil.replaceAll(strSQL, "$ThreadID", mstrThreadID);
            strSQL = StringUtil.replaceAll(strSQL, "$FileName", strFileName);
            strSQL = StringUtil.replaceAll(strSQL, "$LogID", mstrLogID);
            strSQL = StringUtil.replaceAll(strSQL, "$RecordCount", String.valueOf(miRecordCount));
            // Every exported row counts as committed, so $CommitCount equals $RecordCount and
            // $ErrorCount is always 0.
            strSQL = StringUtil.replaceAll(strSQL, "$CommitCount", String.valueOf(miRecordCount));
            strSQL = StringUtil.replaceAll(strSQL, "$ErrorCount", String.valueOf(0));
            Statement stmt = this.mcnMain.createStatement();
            try {
                stmt.executeUpdate(strSQL);
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * Execute pst Command after exporting data
     */
    public void executePstCommand(String strFileName) throws Exception {
        if (mstrPstCommand != null && mstrPstCommand.length() > 0) {
            String strSQL = mstrPstCommand;
            strSQL = StringUtil.replaceAll(strSQL, "$ThreadID", mstrThreadID);
            strSQL = StringUtil.replaceAll(strSQL, "$FileName", strFileName);
            strSQL = StringUtil.replaceAll(strSQL, "$LogID", mstrLogID);
            // Runs after all rows are written, so $RecordCount is the final row count.
            strSQL = StringUtil.replaceAll(strSQL, "$RecordCount", String.valueOf(miRecordCount));
            strSQL = StringUtil.replaceAll(strSQL, "$CommitCount", String.valueOf(miRecordCount));
            strSQL = StringUtil.replaceAll(strSQL, "$ErrorCount", String.valueOf(0));
            Statement stmt = this.mcnMain.createStatement();
            try {
                stmt.executeUpdate(strSQL);
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * Export records to a file. <br>
     * - Execute the pre command <br>
     * - Query the data and write it to a temporary CSV file <br>
     * - Move the file to the export directory and optionally compress it with zip <br>
     * - Execute the pst command <br>
     * - Commit all the changes to database after exporting one file successfully.<br>
     * - Log all messages into this.log.<br>
     * In case of any error, the failure is logged and committed. <br>
     * @param strFileName
     *            name of file to export data to
     * @return true if export success and false otherwise
     */
    public boolean exportFile(String strFileName) {
        logMonitor("Start exporting data to file " + strFileName);
        this.miRecordCount = 0;
        CSVUtil flCSV = null;
        try {
            // With autocommit off, the pre command, pst command and log rows are committed
            // together further down. The failure path also commits instead of rolling back, so
            // work done before the error is kept.
            this.mcnMain.setAutoCommit(false);
            logStart(strFileName);
            this.executePreCommand(strFileName);
            // Directory and name are joined with no separator, so the directory must end with one.
            // "out/" + "a.csv" gives "out/a.csv", but "out" gives "outa.csv". A null directory
            // puts the file under "/".
            String strFilePath = new StringBuffer().append(StringUtil.nvl(mstrExportDir, "/")).append(strFileName).toString();
            String strTmpFile = new StringBuffer().append(StringUtil.nvl(mstrTempDir, "/")).append(strFileName).toString();
            FileUtil.copyResource(getClass(), StringUtil.nvl(mstrCSVTemplate, ""), strTmpFile);
            flCSV = new CSVUtil(mstrEOFSymbol, mstrEORSymbol);
            // Registers the field names as the CSV columns so that buildFieldList can resolve each
            // of them.
            flCSV.setColumnList(StringUtil.toStringVector(mstrFieldList));
            this.buildFieldList(flCSV);
            String strSQL = StringUtil.nvl(this.mstrSQLCommand, "");
            strSQL = StringUtil.replaceAll(strSQL, "$ThreadID", this.mstrThreadID);
            strSQL = StringUtil.replaceAll(strSQL, "$FileName", strFileName);
            Statement stmt = this.mcnMain.createStatement();
            try {
                ResultSet rs = stmt.executeQuery(strSQL);
                while (rs.next()) {
                    // A stop request is checked before each row. The check below then turns it into a
                    // failure, so a partial file is never moved to the export directory.
                    if ((miThreadCommand == 2)) break;
                    this.exportData(rs, flCSV);
                    this.miRecordCount++;
                }

                if (this.miThreadCommand == 2) throw new SQLException("Thread interrupted");
                rs.close();
            } finally {
                // Closing the statement closes its result set too, also on a stop or a read error.
                stmt.close();
            }
            // The file is written to the temp directory first, so only complete files appear in
            // the export directory.
            flCSV.store(strTmpFile);
            //------Override by user-------
            this.afterSaveFile(strFileName);
            // If afterSaveFile throws, this rename is skipped and the export fails.
            FileUtil.renameFile(strTmpFile, strFilePath);
            //-----------------------------
            if (mbCompressFile) {
                // The zip is named after the file plus ".zip". Only the zip remains afterwards.
                SmartZip.Zip(strFilePath, new StringBuffer().append(strFilePath).append(".zip").toString(), false);
                FileUtil.deleteFile(strFilePath);
            }
            // Runs after the file is already in place. If it fails, the file stays but the export
            // is logged as failed.
            this.executePstCommand(strFileName);
            logComplete(String.valueOf(this.miRecordCount), String.valueOf(this.miRecordCount), String.valueOf(0), "S");
            // Commits the pre and pst command changes together with the success log row.
            this.mcnMain.commit();
            this.mcnMain.setAutoCommit(true);
            String strLog = "\r\n\tExport file " + strFileName + " completed" + "\r\n\tResult:";
            strLog += "\r\n\t\tTotal records:\t\t" + String.valueOf(this.miRecordCount);
            strLog += "\r\n\t\tSuccess records:\t" + String.valueOf(this.miRecordCount);
            strLog += "\r\n\t\tError records:\t\t" + String.valueOf(0);
            logMonitor(strLog);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Errors while logging the failure are only printed, so the method still returns
            // false.
            try {
                String strLog = "Error occured" + "\n\t" + e.getLocalizedMessage();
                strLog += "\n\tExport file " + strFileName + " failed" + "\n\t";
                logMonitor(strLog, shouldAlertByMail());
                logDetail(e.getLocalizedMessage(), "", "");
                // Total and success are 0, and the error count is the number of rows read before
                // the failure.
                logComplete(String.valueOf(0), String.valueOf(0), String.valueOf(this.miRecordCount), "F");
                this.mcnMain.commit();
                this.mcnMain.setAutoCommit(true);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Called after the CSV file is saved to the temporary directory and before it is moved to the export directory. <br>
     * Override to adjust the file or run any custom action. <br>
     */
    public void afterSaveFile(String strFileName) throws Exception {}
}
