package com.vellanix.csv;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Collects rows of named columns and writes them as text: fields joined by the field symbol,
 * each row ended by the record symbol. Values are written as they are, without quoting.
 */
public class CSVUtil {
    private String mstrFieldSymbol;
    private String mstrRecordSymbol;
    private Vector mvtColumnList = new Vector();
    private Vector mvtRow = new Vector();

    public CSVUtil(String strFieldSymbol, String strRecordSymbol) {
        mstrFieldSymbol = strFieldSymbol;
        mstrRecordSymbol = strRecordSymbol;
    }

    /**
     * Sets the column names, in file order.
     */
    public void setColumnList(Vector vtColumnList) {
        mvtColumnList = vtColumnList;
    }

    /**
     * @return the index of the named column, -1 when there is none
     */
    public int getFieldIndex(String strName) {
        return mvtColumnList.indexOf(strName);
    }

    /**
     * Adds a row with every field empty; setFieldValue fills this row.
     */
    public void addRow() {
        String[] strRow = new String[mvtColumnList.size()];
        for (int iIndex = 0; iIndex < strRow.length; iIndex++) strRow[iIndex] = "";
        mvtRow.addElement(strRow);
    }

    /**
     * Sets a field of the last added row.
     */
    public void setFieldValue(String strValue, int iIndex) {
        String[] strRow = (String[]) mvtRow.lastElement();
        strRow[iIndex] = strValue;
    }

    /**
     * Appends the rows to the file, keeping what it already holds (such as a template head). The
     * file is created when missing.
     */
    public void store(String strPath) throws IOException {
        OutputStream os = new FileOutputStream(strPath, true);
        try {
            StringBuffer strRecord = new StringBuffer();
            for (int iRowIndex = 0; iRowIndex < mvtRow.size(); iRowIndex++) {
                String[] strRow = (String[]) mvtRow.elementAt(iRowIndex);
                strRecord.setLength(0);
                for (int iIndex = 0; iIndex < strRow.length; iIndex++) {
                    if (iIndex > 0) strRecord.append(mstrFieldSymbol);
                    strRecord.append(strRow[iIndex]);
                }
                strRecord.append(mstrRecordSymbol);
                os.write(strRecord.toString().getBytes());
            }
        } finally {
            os.close();
        }
    }
}
