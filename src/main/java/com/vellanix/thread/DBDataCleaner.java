/*
 * Backs up and deletes rows older than a keeping duration from database tables, one time unit
 * (hour, day, month or year) at a time, handling rows in referencing tables before the table's own
 * rows. Settings arrive as a table of rows: fillParameter copies them, validateParameter checks
 * each row through loadOneCleanSetting, and processSession opens one connection and, for each row,
 * loads that row and then calls processData. processData builds SQL templates with a $DataDate
 * placeholder for the chosen unit, finds the oldest unit older than the cutoff, and walks forward
 * one unit at a time. For each unit it runs the optional hook SQL, exports rows through export and
 * exportFile, deletes them, and saves the unit reached into column 16 of the row. The per-table
 * fields are shared instance state, so loadOneCleanSetting must run before processData for the
 * same row.
 */
package com.vellanix.thread;

import com.vellanix.sql.Database;
import com.vellanix.util.AppException;
import com.vellanix.util.DateUtil;
import com.vellanix.util.FileUtil;
import com.vellanix.util.Global;
import com.vellanix.util.SmartZip;
import com.vellanix.util.StringEscapeUtil;
import com.vellanix.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

/**
 * <b>CLASS: </b><br>
 * DBDataCleaner <br>
 * Backs up and deletes old data in database tables
 * <p><b>In Parameter: </b>
 *  <br>&nbsp;mstrDBUrl              Database URL
 *  <br>&nbsp;mstrDBUserName         Database user name
 *  <br>&nbsp;mstrDBPassword         Database password
 *  <br>&nbsp;mvtCleanSetting        One row per table to clean (table, date field, keeping duration, folders,
 *                                   file name format, backup style, header, symbols, compress method,
 *                                   cleaning method, data style, SQL hooks, references, last cleaning date)
 * <p><b>Out Parameter: none</b>
 */
public class DBDataCleaner extends ManageableThread{

    /**
     * Buffer for the export stream in exportFile: 8 * 1024 * 1024 = 8,388,608 bytes, so a large
     * unit is written in few system writes.
     */
    private static final int BUFFER_SIZE = 8 * 1024 *1024;    
    
    /**
     * Backup folder styles offered in the BackupStyle combobox; the chosen text is passed
     * unchanged to FileUtil.backup by export.
     */
    public static final String BACKUP_TYPE_DIRECTLY = "Directly";
    public static final String BACKUP_TYPE_DAILY = "Daily";
    public static final String BACKUP_TYPE_MONTHLY = "Monthly";
    public static final String BACKUP_TYPE_YEARLY = "Yearly";
    
    /**
     * Cleaning modes compared by exact text in processData: backup runs for MODE_BACKUP and
     * MODE_BACKUP_CLEAN, deletion runs for MODE_CLEAN and MODE_BACKUP_CLEAN.
     */
    public static final String MODE_BACKUP = "Backup data only";
    public static final String MODE_CLEAN = "Cleaning data only";
    public static final String MODE_BACKUP_CLEAN = "Backup and clean";

    /**
     * Compression choices checked in export; any value other than GZIP or ZIP leaves the exported
     * file uncompressed.
     */
    public static final String COMPRESS_METHOD_NOT_COMPRESS = "Do not compress";
    public static final String COMPRESS_METHOD_GZIP = "GZip";
    public static final String COMPRESS_METHOD_ZIP = "Zip";
    
    /**
     * One Vector per table to clean, with columns in the order set by the index argument of each
     * column definition in getParameterDefinition.
     */
    protected Vector mvtCleanSetting;
    protected String mstrDBUrl;
    protected String mstrDBUserName;
    protected String mstrDBPassword;
    
    /**
     * Per-table settings that loadOneCleanSetting overwrites for each row; processData, export,
     * createFileName and exportFile read them, so they always describe the row most recently
     * loaded.
     */
    protected String mstrTableName;
    protected String mstrDateFieldName;
    protected int miKeepingDuration;
    protected String mstrTempFolder;
    protected String mstrBackupFolder;
    protected String mstrFileNameFormat;
    protected String mstrBackupStyle;
    protected boolean mbShowHeader;
    protected String mstrCompressMethod;
    protected String mstrCleaningMethod;
    protected String mstrDataStyle;
    protected String mstrBeforeSQL;
    protected String mstrAfterSQL;
    protected Vector mvtReferenceList;
    /**
     * Field and record separators as bytes, after Java escapes such as \t or \r\n in the setting
     * have been turned into the real characters.
     */
    protected byte[] mbtEOFSymbol;
    protected byte[] mbtEORSymbol;
    /**
     * Data date string of the last unit processed for the current table, in the Java pattern of
     * its data style; empty when the row has none.
     */
    protected String mstrLastCleaningDate;

    /**
     * Loads the settings table and the connection values; a missing or non-Vector CleanSetting
     * gives an empty list, so the thread then has no table to clean.
     */
    public void fillParameter() throws AppException {
        Object obj = getParameter("CleanSetting");
        if (obj != null && obj instanceof Vector){
            // Vector.clone copies only the outer list, so the row Vectors are still shared with
            // the value passed in.
            mvtCleanSetting = (Vector)((Vector)obj).clone();
        }
        else{
            mvtCleanSetting = new Vector();
        }
        // loadMandatory runs before super.fillParameter, so a missing connection value stops
        // loading before the inherited parameters are read.
        mstrDBUrl = this.loadMandatory("DBUrl");
        mstrDBUserName = this.loadMandatory("DBUserName");
        mstrDBPassword = this.loadMandatory("DBPassword");
        super.fillParameter();
        // Set after super.fillParameter so this value is the one left in place; processSession
        // opens its own connection from DBUrl, DBUserName and DBPassword.
        mbAutoConnectDB = false;
    }
    /**
     * <b>FUNCTION: getParameterDefinition </b>
     *  <br>&nbsp;Method get parameter definition for this thread class
     * @return Vector  vtParameterDefinition :Vector parameter definition data
     */
    public Vector getParameterDefinition(){
        // The three connection settings come first, then the CleanSetting table, then the
        // inherited definitions.
        Vector vtReturn = new Vector();
        vtReturn.addElement(ParameterUtil.createParameterDefinition("DBUrl", "", ParameterType.PARAM_TEXTBOX_MAX
                , "256", "Connection url of database"));
        vtReturn.addElement(ParameterUtil.createParameterDefinition("DBUserName", "", ParameterType.PARAM_TEXTBOX_MAX
                , "256", "DBA user name"));
        vtReturn.addElement(ParameterUtil.createParameterDefinition("DBPassword", "", ParameterType.PARAM_PASSWORD
                , "100", "Password of DBA user name"));
        
        // Column definitions of the CleanSetting table; the last argument of each is the column
        // index that loadOneCleanSetting reads with elementAt, so the two must be changed
        // together.
        Vector vtValue = new Vector();
        vtValue.addElement(ParameterUtil.createParameterDefinition("TableName", "", ParameterType.PARAM_TEXTBOX_MAX, "50",
                "Table need to clean", "0"));        
        vtValue.addElement(ParameterUtil.createParameterDefinition("DateFieldName", "", ParameterType.PARAM_TEXTBOX_MAX
                , "50", "Date field name to be compared with current time", "1"));
        // The mask allows whole numbers only; the value is the number of days subtracted from the
        // current time to get the cutoff.
        vtValue.addElement(ParameterUtil.createParameterDefinition("KeepingDuration", "",
                ParameterType.PARAM_TEXTBOX_MASK, "999999990", "The number of day data should be kept in database", "2"));
        vtValue.addElement(ParameterUtil.createParameterDefinition("TempFolder", "", ParameterType.PARAM_TEXTBOX_MAX
                 , "1024", "Temp folder path", "3"));
        vtValue.addElement(ParameterUtil.createParameterDefinition("BackupFolder", "", ParameterType.PARAM_TEXTBOX_MAX
                 , "1024", "Backup folder path", "4"));
        // $DataDate is required by loadOneCleanSetting; createFileName replaces the four
        // placeholders.
        vtValue.addElement(ParameterUtil.createParameterDefinition("FileNameFormat", "", ParameterType.PARAM_TEXTBOX_MAX
                , "256", "Exported file name, can use $TableName, $Date, $Time, $DataDate as parameter", "5"));
        Vector vt = new Vector();
        vt.addElement(BACKUP_TYPE_DIRECTLY);
        vt.addElement(BACKUP_TYPE_DAILY);
        vt.addElement(BACKUP_TYPE_MONTHLY);
        vt.addElement(BACKUP_TYPE_YEARLY);
        vtValue.addElement(ParameterUtil.createParameterDefinition("BackupStyle", "", ParameterType.PARAM_COMBOBOX,
                vt, "Style of backup folder", "6"));
        vt = new Vector();
        vt.addElement("Y");
        vt.addElement("N");        
        vtValue.addElement(ParameterUtil.createParameterDefinition("ShowHeader", "", ParameterType.PARAM_COMBOBOX, 
                vt, "Show header in exported file or not", "7"));
        vtValue.addElement(ParameterUtil.createParameterDefinition("EOFSymbol", "", ParameterType.PARAM_TEXTBOX_MAX, 
                "100", "End of field symbol", "8"));
        vtValue.addElement(ParameterUtil.createParameterDefinition("EORSymbol", "", ParameterType.PARAM_TEXTBOX_MAX
                , "100", "End of record symbol", "9"));
        vt = new Vector();
        vt.addElement(COMPRESS_METHOD_NOT_COMPRESS);
        vt.addElement(COMPRESS_METHOD_GZIP);
        vt.addElement(COMPRESS_METHOD_ZIP);
        vtValue.addElement(ParameterUtil.createParameterDefinition("CompressMethod", "", ParameterType.PARAM_COMBOBOX 
                , vt, "Compress method", "10"));
        vt = new Vector();
        vt.addElement(MODE_BACKUP);
        vt.addElement(MODE_BACKUP_CLEAN);
        vt.addElement(MODE_CLEAN);
        vtValue.addElement(ParameterUtil.createParameterDefinition("CleaningMethod", "", 
                ParameterType.PARAM_COMBOBOX, vt, "Seting cleaning and backup mode", "11"));
        // Only "Hourly", "Monthly" and "Yearly" get their own branch in processData; "Daily" and
        // any other text use the daily templates.
        vt = new Vector();
        vt.addElement("Hourly");
        vt.addElement("Daily");
        vt.addElement("Monthly");
        vt.addElement("Yearly");
        vtValue.addElement(ParameterUtil.createParameterDefinition("DataStyle", "", 
                ParameterType.PARAM_COMBOBOX, vt, 
                "Style of datafile, can be Hourly (data file contain data of an hour), Daily (data file contain data of a day), Monthly, Yearly"
                , "12"));
        // The text is run through prepareCall once per unit, with $DataDate replaced by the unit
        // string.
        vtValue.addElement(ParameterUtil.createParameterDefinition("BeforeCleaningSQL", "", ParameterType.PARAM_TEXTAREA_MAX
                , "8192", "SQL to be executed before cleaning an unit. Can use $DataDate as parameter.", "13"));
        vtValue.addElement(ParameterUtil.createParameterDefinition("AfterCleaningSQL", "", ParameterType.PARAM_TEXTAREA_MAX
                , "8192", "SQL to be executed after cleaning an unit. Can use $DataDate as parameter.", "14"));
        // Nested reference table; columns 0 to 3 are read by index in loadOneCleanSetting and
        // processData.
        vt = new Vector();
        vt.addElement(ParameterUtil.createParameterDefinition("ForeignTable", "", 
                ParameterType.PARAM_TEXTBOX_MAX, "50", "Table have foreign key refer to table to be cleaned", "0"));
        vt.addElement(ParameterUtil.createParameterDefinition("ForeignField", "", 
                ParameterType.PARAM_TEXTBOX_MAX, "50", "Field in foreign table refer to primary key of primary table", "1"));
        vt.addElement(ParameterUtil.createParameterDefinition("PrimaryField", "", 
                ParameterType.PARAM_TEXTBOX_MAX, "50", "Field in primary table which be refered by foreign field", "2"));
        vt.addElement(ParameterUtil.createParameterDefinition("DateFieldName", "", 
                ParameterType.PARAM_TEXTBOX_MAX, "50", "Date field name to be compared with current time, may be empty if not available", "3"));
        vtValue.addElement(ParameterUtil.createParameterDefinition("ReferenceList", "", 
                ParameterType.PARAM_TABLE, vt, "List of reference need to be cleaned", "15"));        
        // processData writes this column after every unit, so editing it by hand moves the point
        // where the next run resumes.
        vtValue.addElement(ParameterUtil.createParameterDefinition("LastCleaningDate", "",
                ParameterType.PARAM_TEXTBOX_MAX, "8192", "Last date when data was cleaned", "16"));
        
        vtReturn.addElement(ParameterUtil.createParameterDefinition("CleanSetting", "", ParameterType.PARAM_TABLE
                , vtValue, ""));
        vtReturn.addAll(super.getParameterDefinition());
        // Connection handling is done inside processSession, so the inherited ConnectDB option is
        // taken off the list.
        ManageableThread.removeParameterDefinition(vtReturn, "ConnectDB");
        return vtReturn;
    }
    
    /**
     * Checks every settings row by loading it; an empty list passes, and afterwards the shared
     * fields hold the last row's values.
     */
    public void validateParameter() throws Exception{
        super.validateParameter();
        Vector vtUnique = new Vector();
        for (int i = 0; i < mvtCleanSetting.size(); i++){
            Vector vtRow = (Vector)mvtCleanSetting.elementAt(i);
            // Vector.indexOf compares with equals, so two rows whose table names are equal strings
            // fail validation; names differing only in case pass.
            if (vtUnique.indexOf(vtRow.elementAt(0)) >= 0){
                throw new AppException("FSS-10019", "DBDataCleaner.validateParameter", "CleanSetting.TableName");
            }
            // Loading the row is the validation itself: each loadMandatory, loadInteger and
            // loadDirectory call throws on a bad value.
            loadOneCleanSetting(vtRow);
            vtUnique.addElement(vtRow.elementAt(0));
        }
    }
    
    /**
     * Copies one settings row into the shared fields, checking each value; processSession calls it
     * right before processData for the same row, and validateParameter calls it for every row.
     */
    public void loadOneCleanSetting(Vector vtRow) throws Exception{
        mstrTableName = ParameterUtil.loadMandatory("CleanSetting.TableName", vtRow.elementAt(0).toString());
        mstrDateFieldName = ParameterUtil.loadMandatory("CleanSetting.DateFieldName", vtRow.elementAt(1).toString());
        miKeepingDuration = ParameterUtil.loadInteger("CleanSetting.KeepingDuration", vtRow.elementAt(2).toString());
        mstrTempFolder = ParameterUtil.loadDirectory("CleanSetting.TempFolder", vtRow.elementAt(3).toString(), true, true);
        mstrBackupFolder= ParameterUtil.loadDirectory("CleanSetting.BackupFolder", vtRow.elementAt(4).toString(), true, true);
        mstrFileNameFormat = ParameterUtil.loadMandatory("CleanSetting.FileNameFormat", vtRow.elementAt(5).toString());
        
        // createFileName puts the unit string where $DataDate stands, so each unit of a table gets
        // its own file name rather than sharing one.
        if (mstrFileNameFormat.indexOf("$DataDate") < 0){
            throw new AppException("$DataDate have to be included in file name", "validateParameter", "FileNameFormat");
        }
        
        mstrBackupStyle = ParameterUtil.loadMandatory("CleanSetting.BackupStyle", vtRow.elementAt(6).toString());
        // Any value other than exactly "Y" turns the header line off.
        mbShowHeader = ParameterUtil.loadMandatory("CleanSetting.ShowHeader", vtRow.elementAt(7).toString()).equals("Y");
        // Once unescaped, the symbol text is encoded with the platform default charset, the same
        // one exportFile uses for field values.
        mbtEOFSymbol = StringEscapeUtil.unescapeJava(ParameterUtil.loadMandatory("CleanSetting.EOFSymbol", vtRow.elementAt(8).toString())).getBytes();
        mbtEORSymbol = StringEscapeUtil.unescapeJava(ParameterUtil.loadMandatory("CleanSetting.EORSymbol", vtRow.elementAt(9).toString())).getBytes();
        mstrCompressMethod = ParameterUtil.loadMandatory("CleanSetting.CompressMethod", vtRow.elementAt(10).toString());
        mstrCleaningMethod = ParameterUtil.loadMandatory("CleanSetting.CleaningMethod", vtRow.elementAt(11).toString());
        mstrDataStyle = ParameterUtil.loadMandatory("CleanSetting.DataStyle", vtRow.elementAt(12).toString());
        // The hook SQL columns are optional; a null cell becomes an empty string, which
        // processData treats as "no hook".
        mstrBeforeSQL = StringUtil.nvl(vtRow.elementAt(13), "");
        mstrAfterSQL = StringUtil.nvl(vtRow.elementAt(14), "");
        
        if (vtRow.elementAt(15) != null && (vtRow.elementAt(15) instanceof Vector)){
            // The reference table is used as stored in the row, without a copy.
            mvtReferenceList = (Vector)vtRow.elementAt(15);
        
            Vector vtUnique = new Vector();
            for (int iIndex = 0; iIndex < mvtReferenceList.size(); iIndex++){
                Vector vtReference = (Vector)mvtReferenceList.elementAt(iIndex);
                String strForeignTable = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignTable", (String)vtReference.elementAt(0));
                String strForeignField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignField", (String)vtReference.elementAt(1));
                // PrimaryField is checked here but not kept; processData reads it again from the
                // row.
                ParameterUtil.loadMandatory("CleanSetting.ReferenceList.PrimaryField", (String)vtReference.elementAt(2));
                // Pairs are keyed as "table|field", so one foreign table may appear more than once
                // only with different foreign fields.
                String strUnique = new StringBuffer().append(strForeignTable).append("|").append(strForeignField).toString();
                if (vtUnique.indexOf(strUnique) >= 0){
                    throw new AppException("FSS-00010", "DBDataCleaner.validateParameter", "CleanSetting.ReferenceList.ForeignTable");
                }
                vtUnique.addElement(strUnique);
            }
        }
        else {
            mvtReferenceList = new Vector();
        }
        // A null cell becomes "", which processData treats as no previous cleaning.
        mstrLastCleaningDate = StringUtil.nvl(vtRow.elementAt(16), "");
    }
    
    /**
     * <b>FUNCTION: processSession </b>
     *  <br>&nbsp;Cleaning database
     */
    protected void processSession() throws Exception {
        // One connection is shared by all rows and closed in the finally block even when a row
        // throws.
        logMonitor("Start cleaning database");
        Connection cn = null;
        try{
            cn = Database.getConnection(mstrDBUrl, mstrDBUserName, mstrDBPassword);
            // The loop stops before the next row once miThreadCommand equals 2; a row in progress
            // checks the same value between units in processData.
            for (int i = 0; i < mvtCleanSetting.size() && miThreadCommand != 2; i++){
                Vector vtRow = (Vector)mvtCleanSetting.elementAt(i);
                loadOneCleanSetting(vtRow);
                processData(cn, vtRow);
            }            
        }
        finally{            
            Database.closeObject(cn);            
        }
        logMonitor("Cleaning database completed");
    }
    
    /**
     * Backs up and/or deletes the current table's old rows one unit at a time; it relies on the
     * fields set by loadOneCleanSetting and writes progress back into vtRow.
     */
    public void processData(Connection cn, Vector vtRow) throws Exception
    {
        String strDBDateFormat = null, strJavaDateFormat = null,
                strSQLGetNextDate = null, strCondition = null, strForeignCondition = null;
        // Each branch builds three templates with $DataDate: the query for the next unit that has
        // rows, the condition that selects one unit, and the same condition on a foreign date
        // field.
        if (mstrDataStyle.equals("Hourly"))
        {
            // 1/24 added to an Oracle DATE is one hour, so the condition covers [unit hour, unit
            // hour + 1 hour) and the next-date query starts one hour later.
            strDBDateFormat = "YYYYMMDDHH24";
            strJavaDateFormat = "yyyyMMddHH";
            strSQLGetNextDate = new StringBuffer().append("SELECT TO_CHAR(MIN(").append(mstrDateFieldName).append("),'")
                .append(strDBDateFormat).append("') FROM ").append(mstrTableName).append(" WHERE ")
                .append(mstrDateFieldName).append(" >= TO_DATE($DataDate,'").append(strDBDateFormat)
                .append("') + 1/24").append(" AND ").append(mstrDateFieldName)
                .append(" < SYSDATE-").append(miKeepingDuration).toString();
            strCondition = new StringBuffer().append(mstrDateFieldName).append(" >= TO_DATE($DataDate,'").append(strDBDateFormat)
                .append("') AND ").append(mstrDateFieldName).append(" < TO_DATE($DataDate,'")
                .append(strDBDateFormat).append("') + 1/24").toString();
            strForeignCondition = new StringBuffer().append("$ForeignDateField >= TO_DATE($DataDate,'").append(strDBDateFormat)
                .append("') AND ").append("$ForeignDateField < TO_DATE($DataDate,'")
                .append(strDBDateFormat).append("') + 1/24").toString();
        }
        else if (mstrDataStyle.equals("Monthly"))
        {
            // ADD_MONTHS(...,1) gives the first moment of the following month, so a unit is one
            // calendar month.
            strDBDateFormat = "YYYYMM";
            strJavaDateFormat = "yyyyMM";
            strSQLGetNextDate = new StringBuffer().append("SELECT TO_CHAR(MIN(").append(mstrDateFieldName).append("),'")
                .append(strDBDateFormat).append("') FROM ").append(mstrTableName).append(" WHERE ")
                .append(mstrDateFieldName).append(" >= ADD_MONTHS(TO_DATE($DataDate,'").append(strDBDateFormat)
                .append("'),1)").append(" AND ").append(mstrDateFieldName)
                .append(" < SYSDATE-").append(miKeepingDuration).toString();
            strCondition = new StringBuffer().append(mstrDateFieldName).append(" >= TO_DATE($DataDate,'").append(strDBDateFormat)
                .append("') AND ").append(mstrDateFieldName).append(" < ADD_MONTHS(TO_DATE($DataDate,'")
                .append(strDBDateFormat).append("'),1)").toString();
            strForeignCondition = new StringBuffer().append("$ForeignDateField >= TO_DATE($DataDate,'").append(strDBDateFormat)
                .append("') AND ").append("$ForeignDateField < ADD_MONTHS(TO_DATE($DataDate,'")
                .append(strDBDateFormat).append("'),1)").toString();
        }
        else if (mstrDataStyle.equals("Yearly"))
        {
            strDBDateFormat = "YYYY";
            strJavaDateFormat = "yyyy";
            // TO_DATE with 'YYYY' alone gives the first day of the current month of that year, so
            // the unit is read with month 01 to start on 1 January.
            strSQLGetNextDate = new StringBuffer().append("SELECT TO_CHAR(MIN(").append(mstrDateFieldName).append("),'")
                .append(strDBDateFormat).append("') FROM ").append(mstrTableName).append(" WHERE ")
                .append(mstrDateFieldName).append(" >= ADD_MONTHS(TO_DATE('01'||$DataDate,'MM").append(strDBDateFormat)
                .append("'),12)").append(" AND ").append(mstrDateFieldName)
                .append(" < SYSDATE-").append(miKeepingDuration).toString();
            strCondition = new StringBuffer().append(mstrDateFieldName).append(" >= TO_DATE('01'||$DataDate,'MM").append(strDBDateFormat)
                .append("') AND ").append(mstrDateFieldName).append(" < ADD_MONTHS(TO_DATE('01'||$DataDate,'MM")
                .append(strDBDateFormat).append("'),12)").toString();
            strForeignCondition = new StringBuffer().append("$ForeignDateField >= TO_DATE('01'||$DataDate,'MM").append(strDBDateFormat)
                .append("') AND ").append("$ForeignDateField < ADD_MONTHS(TO_DATE('01'||$DataDate,'MM")
                .append(strDBDateFormat).append("'),12)").toString();
        }
        else
        {
            // Daily templates: adding 1 to a DATE moves one day, so a unit is [day start, next day
            // start).
            strDBDateFormat = "YYYYMMDD";
            strJavaDateFormat = "yyyyMMdd";
            strSQLGetNextDate = new StringBuffer().append("SELECT TO_CHAR(MIN(").append(mstrDateFieldName).append("),'")
                .append(strDBDateFormat).append("') FROM ").append(mstrTableName).append(" WHERE ")
                .append(mstrDateFieldName).append(" >= TO_DATE($DataDate,'").append(strDBDateFormat)
                .append("') + 1").append(" AND ").append(mstrDateFieldName)
                .append(" < SYSDATE-").append(miKeepingDuration).toString();
            strCondition = new StringBuffer().append(mstrDateFieldName).append(" >= TO_DATE($DataDate,'").append(strDBDateFormat)
                .append("') AND ").append(mstrDateFieldName).append(" < TO_DATE($DataDate,'")
                .append(strDBDateFormat).append("') + 1").toString();
            strForeignCondition = new StringBuffer().append("$ForeignDateField >= TO_DATE($DataDate,'").append(strDBDateFormat)
                .append("') AND ").append("$ForeignDateField < TO_DATE($DataDate,'")
                .append(strDBDateFormat).append("') + 1").toString();
        }
        // SELECT * keeps every column, so the export's columns follow the table's order.
        String strSQLGetData = new StringBuffer().append("SELECT * FROM ").append(mstrTableName).append(" WHERE ")
                .append(strCondition).toString();
        // Oracle accepts DELETE without FROM; the statement removes exactly the rows the unit
        // condition selects.
        String strSQLCleanData = new StringBuffer().append("DELETE ").append(mstrTableName).append(" WHERE ").append(strCondition).toString();
        
        // The cutoff string is in the same fixed-width pattern as the unit strings, so comparing
        // strings gives time order; with a keeping duration of 30 it is 30 days before now,
        // formatted as yyyyMMdd under the Daily style.
        String strMinKeepingDate = StringUtil.format(DateUtil.addDay(new Date(), -miKeepingDuration), strJavaDateFormat);
        // A valid last cleaning date at or after the cutoff means every unit before the cutoff is
        // already done, so the table is skipped without opening a statement.
        if (mstrLastCleaningDate != null && !mstrLastCleaningDate.equals("")
            && DateUtil.isDate(mstrLastCleaningDate, strJavaDateFormat) && mstrLastCleaningDate.compareTo(strMinKeepingDate) >= 0)
            return;
        
        Statement stmt = null;
        try {
            logMonitor("Start cleaning table '" + mstrTableName + "'");
            stmt = cn.createStatement();
            String strMinDataDate = null;
            
            // With no valid LastCleaningDate the walk starts at the oldest unit that has any row
            // older than SYSDATE minus the keeping duration.
            String strSQL = new StringBuffer().append("SELECT TO_CHAR(MIN(").append(mstrDateFieldName).append("),'")
                .append(strDBDateFormat).append("') FROM ").append(mstrTableName).append(" WHERE ")
                .append(mstrDateFieldName).append(" < SYSDATE-").append(miKeepingDuration).toString();
            // After a valid LastCleaningDate the walk starts at the next unit that holds rows.
            if (DateUtil.isDate(mstrLastCleaningDate, strJavaDateFormat)) strSQL = StringUtil.replaceAll(strSQLGetNextDate, "$DataDate", mstrLastCleaningDate);
            try
            {
                // Database.executeQuery returns rows as Vectors; MIN over no rows gives a NULL
                // cell, and the code ends the table when there is no row or the text is empty.
                Vector vt = Database.executeQuery(cn, strSQL);
                if (vt == null || vt.size() == 0)
                    return;
                strMinDataDate = ((Vector)vt.elementAt(0)).elementAt(0).toString();
                if (strMinDataDate == null || strMinDataDate.equals(""))
                    return;
            }
            catch (Exception ex)
            {
                // Oracle errors are matched by code in the message and replaced with messages
                // naming the field or table; any other error is rethrown with its text only.
                if (ex.toString().indexOf("ORA-01481") >= 0)
                    throw new Exception(new StringBuffer().append("Field: ").append(mstrDateFieldName)
                                .append(" is not valid, you must enter field of Date").toString());
                if (ex.toString().indexOf("ORA-00904") >= 0)
                    throw new Exception(new StringBuffer().append(mstrDateFieldName).append(" does not belong to ")
                                .append(mstrTableName).append(" table").toString());
                if (ex.toString().indexOf("ORA-00942") >= 0)
                    throw new Exception(new StringBuffer().append("Table: ").append(mstrTableName).append(" does not exist").toString());
                throw new Exception(ex.toString());
            }
            
            // Only units whose string sorts before the cutoff are processed; the unit that holds
            // the cutoff itself stays untouched.
            if (strMinKeepingDate.compareTo(strMinDataDate) > 0)
            {
                while (strMinKeepingDate.compareTo(strMinDataDate) > 0 && miThreadCommand != 2){
                                        
                    // The before hook runs for every unit, before backup or delete, through a
                    // callable statement that is closed even when it fails.
                    if (mstrBeforeSQL != null && !mstrBeforeSQL.equals(""))                       
                    {
                        String str = mstrBeforeSQL;
                        str = StringUtil.replaceAll(str, "$DataDate", strMinDataDate);
                        CallableStatement cstmt = null;
                        try {
                            cstmt = cn.prepareCall(str);
                            cstmt.execute();
                        } finally {                            
                            Database.closeObject(cstmt);
                        }
                    }
                    
                    if (mstrCleaningMethod.equals(DBDataCleaner.MODE_BACKUP) || mstrCleaningMethod.equals(DBDataCleaner.MODE_BACKUP_CLEAN)) 
                    {
                        logMonitor(new StringBuffer().append("Start backing up data within date ").append(strMinDataDate).toString());
                        
                        // Referencing tables are exported before the main table, each to its own
                        // file named with the foreign table.
                        for (int iIndex = 0; iIndex < mvtReferenceList.size(); iIndex++){
                            Vector vtReference = (Vector)mvtReferenceList.elementAt(iIndex);
                            String strForeignTable = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignTable", (String)vtReference.elementAt(0));
                            String strForeignField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignField", (String)vtReference.elementAt(1));
                            String strPrimaryField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.PrimaryField", (String)vtReference.elementAt(2));
                            // The date field of a reference is optional and is read without a
                            // check; empty or null means the foreign rows are chosen only by key.
                            String strDateFieldName = (String)vtReference.elementAt(3);
                            
                            ResultSet rs = null;
                            String strSQLGetForeignData = null;
                            try
                            {
                                // Foreign rows are found through their key values among the main
                                // table's rows in this unit, so this must run while those rows
                                // still exist.
                                strSQLGetForeignData = new StringBuffer().append("SELECT * FROM ").append(strForeignTable).append(" WHERE ").append(strForeignField)
                                            .append(" IN (SELECT ").append(strPrimaryField).append(" FROM ").append(mstrTableName).append(" WHERE ").append(strCondition).append(")").toString();
                                strSQLGetForeignData = StringUtil.replaceAll(strSQLGetForeignData, "$DataDate", strMinDataDate);
                                // With a foreign date field the rows must also fall in the same
                                // unit window, using the template built for the data style.
                                if (strDateFieldName != null && !strDateFieldName.equals(""))
                                {
                                    String str = strForeignCondition;
                                    str = StringUtil.replaceAll(str, "$ForeignDateField", strDateFieldName);
                                    str = StringUtil.replaceAll(str, "$DataDate", strMinDataDate);
                                    strSQLGetForeignData = new StringBuffer().append(strSQLGetForeignData).append(" AND ").append(str).toString();
                                }
                                rs = stmt.executeQuery(strSQLGetForeignData);
                                export(rs, createFileName(strMinDataDate, strForeignTable));
                            }
                            catch (Exception e)
                            {
                                // The failing SQL is printed to standard output before the error
                                // is passed on.
                                System.out.println(strSQLGetForeignData);
                                throw e;
                            }
                            finally
                            {
                                Database.closeObject(rs);
                            }
                        }
                        
                        ResultSet rs = null;
                        try
                        {
                            String str = strSQLGetData;
                            str = StringUtil.replaceAll(str, "$DataDate", strMinDataDate);
                            // Executing on stmt again closes any earlier ResultSet from it, which
                            // is why each ResultSet is used fully before the next query.
                            rs = stmt.executeQuery(str);
                            export(rs, createFileName(strMinDataDate, mstrTableName));
                        }
                        finally
                        {
                            Database.closeObject(rs);
                        }
                        
                        logMonitor(new StringBuffer().append("Backing up data within date ").append(strMinDataDate).append(" completed").toString());
                    }
                    // Deletion uses the same unit condition as the export, so in MODE_BACKUP_CLEAN
                    // the rows deleted are the rows just written out.
                    if (mstrCleaningMethod.equals(DBDataCleaner.MODE_CLEAN) || mstrCleaningMethod.equals(DBDataCleaner.MODE_BACKUP_CLEAN)) 
                    {
                        logMonitor(new StringBuffer().append("Start deleting data within date ").append(strMinDataDate).toString());
                        
                        // Foreign rows are deleted first because their IN subquery reads the main
                        // table's rows in this unit; deleting the main rows first would leave the
                        // subquery empty.
                        for (int iIndex = 0; iIndex < mvtReferenceList.size(); iIndex++)                       
                        {
                            Vector vtReference = (Vector)mvtReferenceList.elementAt(iIndex);
                            String strForeignTable = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignTable", (String)vtReference.elementAt(0));
                            String strForeignField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignField", (String)vtReference.elementAt(1));
                            String strPrimaryField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.PrimaryField", (String)vtReference.elementAt(2));
                            logMonitor(new StringBuffer().append("Start deleting old data in table '").append(strForeignTable).append("'").toString());
                            // Unlike the backup query, this delete does not add the foreign date
                            // field, so every foreign row whose key matches is removed.
                            String strSQLGetForeignData = new StringBuffer().append("DELETE ").append(strForeignTable).append(" WHERE ").append(strForeignField)
                                            .append(" IN (SELECT ").append(strPrimaryField).append(" FROM ").append(mstrTableName).append(" WHERE ").append(strCondition).append(")").toString();
                            strSQLGetForeignData = StringUtil.replaceAll(strSQLGetForeignData, "$DataDate", strMinDataDate);
                            // executeUpdate returns the number of rows removed, which is only
                            // logged.
                            int iCount = stmt.executeUpdate(strSQLGetForeignData);
                            logMonitor(new StringBuffer().append("Deleting old data in table '").append(strForeignTable).append("' completed")
                                .append("\r\n\t").append(String.valueOf(iCount)).append(" records was deleted").toString());
                        }
                        logMonitor(new StringBuffer().append("Start deleting old data in table '").append(mstrTableName).append("'").toString());
                        String str = strSQLCleanData;
                        str = StringUtil.replaceAll(str, "$DataDate", strMinDataDate);
                        int iCount = stmt.executeUpdate(str);
                        logMonitor(new StringBuffer().append("Deleting old data in table '").append(mstrTableName)
                            .append("' completed").append("\r\n\t").append(String.valueOf(iCount)).append(" records was deleted").toString());
                        
                        logMonitor(new StringBuffer().append("Deleting data within date ").append(strMinDataDate).append(" completed").toString());                        
                    }
                    
                    // Progress is saved after every unit and before AfterCleaningSQL. A later run
                    // resumes from the unit after this one, even if AfterCleaningSQL then fails.
                    mstrLastCleaningDate = strMinDataDate;
                    // vtRow is the same Vector object held in mvtCleanSetting, so this change is
                    // part of the list passed to setParameter; in MODE_BACKUP it also moves
                    // forward, so a unit is not exported twice.
                    vtRow.setElementAt(mstrLastCleaningDate, 16);
                    setParameter("CleanSetting", mvtCleanSetting);
                    storeConfig();
                    
                    // The after hook runs once per unit, after progress is stored and before the
                    // next unit is looked up.
                    if (mstrAfterSQL != null && !mstrAfterSQL.equals(""))                       
                    {
                        String str = mstrAfterSQL;
                        str = StringUtil.replaceAll(str, "$DataDate", strMinDataDate);
                        CallableStatement cstmt = null;
                        try {
                            cstmt = cn.prepareCall(str);
                            cstmt.execute();
                        } finally {                            
                            Database.closeObject(cstmt);
                        }
                    }
                    
                    // The next unit is the earliest row at or after the end of this unit and older
                    // than SYSDATE minus the keeping duration; a NULL result ends the walk, and
                    // otherwise the while test checks it against the cutoff again.
                    String str = strSQLGetNextDate;
                    str = StringUtil.replaceAll(str, "$DataDate", strMinDataDate);
                    
                    ResultSet rs = null;
                    try {
                        rs = stmt.executeQuery(str);
                        if (rs.next() && rs.getString(1) != null)
                            strMinDataDate = rs.getString(1);
                        else
                            break;
                    } finally {
                        Database.closeObject(rs);
                    }
                }
            }
            
            // Logged both when units were processed and when the oldest data was already at or
            // after the cutoff.
            logMonitor(new StringBuffer().append("Cleaning table '").append(mstrTableName).append("' completed").toString());
        } finally {
            Database.closeObject(stmt);
        }
    }
    /**
     * <b>FUNCTION: export </b>
     *  <br>&nbsp;Export resultset data to file
     * @param ResultSet rs
     * @param String strFileName
     * @throw Exception
     */
    private void export(ResultSet rs, String strFileName) throws Exception 
    {        
        // Writes the ResultSet to a file in the temp folder, compresses it if asked, and hands the
        // final name to FileUtil.backup with the backup style.
        logMonitor("Start exporting data to file '" + strFileName + "'");        
        // The folder and name are joined with no separator added, so the temp folder value must
        // already end in one.
        String strTempFilePath = new StringBuffer().append(mstrTempFolder).append(strFileName).toString();
        int iCount = exportFile(rs, rs.getMetaData(), strTempFilePath);
        String strBackupFileName = strFileName; 
        if (mstrCompressMethod.equals(COMPRESS_METHOD_GZIP)) {
            strBackupFileName = new StringBuffer().append(strBackupFileName).append(".gz").toString();
            // The compressed copy is written next to the plain file, and the plain file is then
            // deleted, so only the .gz file is left for FileUtil.backup.
            SmartZip.GZip(strTempFilePath, new StringBuffer().append(strTempFilePath).append(".gz").toString());
            FileUtil.deleteFile(strTempFilePath);
        } else if (mstrCompressMethod.equals(COMPRESS_METHOD_ZIP)) {
            strBackupFileName = new StringBuffer().append(strBackupFileName).append(".zip").toString();
            // Same pattern as GZip: a .zip file is created beside the plain file and the plain
            // file is deleted.
            SmartZip.Zip(strTempFilePath, new StringBuffer().append(strTempFilePath).append(".zip").toString(), false);
            FileUtil.deleteFile(strTempFilePath);
        }
        // The returned path is used only in the log message; the record count comes from
        // exportFile.
        String strBackupPath = FileUtil.backup(mstrTempFolder, mstrBackupFolder, strBackupFileName, strBackupFileName, mstrBackupStyle, false);
        logMonitor(new StringBuffer().append("Exporting data to file '").append(strBackupPath).append("' completed")
            .append("\r\n\t").append(String.valueOf(iCount)).append(" records was exported").toString());
    }    
    /**
     * <b>FUNCTION: createFileName </b>
     *  <br>&nbsp;Create export file name follow format string
     * @param String strDataDate
     * @param String strTableName
     * @return String 
     */
    public String createFileName(String strDataDate, String strTableName)
    {
        // Placeholders are replaced in a fixed order: table name, unit string, current date,
        // current time; with format "$TableName_$DataDate.txt", table ORDERS and the Monthly
        // style, the result is "ORDERS_" followed by the six-digit yyyyMM unit and ".txt".
        String strReturn = mstrFileNameFormat;
        Date dtCurrent = new Date();
        strReturn = StringUtil.replaceAll(strReturn, "$TableName", strTableName);      
        strReturn = StringUtil.replaceAll(strReturn, "$DataDate", strDataDate);         
        // $Date and $Time come from new Date() taken once, so both describe the same moment of the
        // export, not the data.
        strReturn = StringUtil.replaceAll(strReturn, "$Date", Global.FORMAT_DATE.format(dtCurrent));
        strReturn = StringUtil.replaceAll(strReturn, "$Time", Global.FORMAT_DATE_TIME.format(dtCurrent));
        return strReturn;
    }
    /**
     * <b>FUNCTION: exportFile </b>
     *  <br>&nbsp;Write export data to file
     * @param ResultSet rs, 
     * @param ResultSetMetaData metadata
     * @param String strFileName
     * @return int: number of records have written
     * @throws Exception 
     */
    public int exportFile(ResultSet rs, ResultSetMetaData metadata, String strFileName) throws Exception {

        // Writes a header line if asked, then one record per row, and returns how many data rows
        // were written; the header is not counted.
        FileOutputStream os = null;
        BufferedOutputStream bos = null;
        
        try {

            //Store data to file
            File fl = new File(strFileName);
            // The parent folder is created when missing, so a file name containing sub-folders
            // from the format still opens.
            FileUtil.forceFolderExist(fl.getParent());
            fl = new File(strFileName);
            
            os = new FileOutputStream(fl);
            bos = new BufferedOutputStream(os, BUFFER_SIZE);

            String strFieldValue;
            int iFieldIndex;
            int iFieldCount = metadata.getColumnCount();

            //Lay ten cot
            if (mbShowHeader) {
                for (iFieldIndex = 0; iFieldIndex < iFieldCount; iFieldIndex++) {
                    // Column names are escaped the same way as values, so the header uses the same
                    // rules as the data.
                    bos.write(StringEscapeUtil.escapeJava(metadata.getColumnName(iFieldIndex + 1)).getBytes());
                    // The field symbol goes only between fields, never after the last one; the
                    // record symbol ends each line, so a table with 3 columns gives 2 field
                    // symbols and 1 record symbol per line.
                    if (iFieldIndex < iFieldCount - 1) {
                        bos.write(mbtEOFSymbol);
                    }
                }
                bos.write(mbtEORSymbol);
            }

            //Lay gia tri
            int iCount = 0;
            while (rs.next()) {
                for (iFieldIndex = 0; iFieldIndex < iFieldCount; iFieldIndex++) {
                    // NULL columns are written as empty text; escapeJava writes a tab or newline
                    // inside a value as a backslash sequence, so it cannot be mistaken for a tab
                    // or newline used as a symbol.
                    strFieldValue = StringEscapeUtil.escapeJava(StringUtil.nvl(rs.getString(iFieldIndex + 1), ""));
                    bos.write(strFieldValue.getBytes());
                    if (iFieldIndex < iFieldCount - 1) {
                        bos.write(mbtEOFSymbol);
                    }
                }
                bos.write(mbtEORSymbol);
                iCount++;
            }

            // Closing the buffered stream here flushes it, so a write error is thrown before the
            // count is returned; closing it also closes os.
            bos.close();
            os.close();
            return iCount;
        } finally {            
            // These closes only matter when an exception skipped the explicit closes above; on the
            // normal path the streams are already closed.
            FileUtil.safeClose(bos);
            FileUtil.safeClose(os);
        }
    }
}
