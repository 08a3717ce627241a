package com.vellanix.thread;

import com.vellanix.util.AppException;

import java.io.File;
import java.util.Vector;

/**
 * Builds parameter definitions and checks parameter values.<br>
 * A definition is a Vector of name, default value, type (see ParameterType), limit (a length or
 * mask String, the Vector of values of a combobox, or the Vector of column definitions of a
 * table), description and, for a table column, its column index.
 */
public class ParameterUtil {
    public static Vector createParameterDefinition(String strName, String strValue, String strType, Object objLimit) {
        return createParameterDefinition(strName, strValue, strType, objLimit, "", "");
    }

    public static Vector createParameterDefinition(String strName, String strValue, String strType, Object objLimit, String strDescription) {
        return createParameterDefinition(strName, strValue, strType, objLimit, strDescription, "");
    }

    public static Vector createParameterDefinition(String strName, String strValue, String strType, Object objLimit, String strDescription, String strColumnIndex) {
        Vector vtReturn = new Vector();
        vtReturn.addElement(strName);
        vtReturn.addElement(strValue);
        vtReturn.addElement(strType);
        vtReturn.addElement(objLimit);
        vtReturn.addElement(strDescription);
        vtReturn.addElement(strColumnIndex);
        return vtReturn;
    }

    /**
     * @throws AppException when the value is null or empty
     */
    public static String loadMandatory(String strName, String strValue) throws AppException {
        if (strValue == null || strValue.length() == 0) throw new AppException("Value of '" + strName + "' is mandatory", "ParameterUtil.loadMandatory", strName);
        return strValue;
    }

    /**
     * @throws AppException when the value is not an integer
     */
    public static int loadInteger(String strName, String strValue) throws AppException {
        try {
            return Integer.parseInt(loadMandatory(strName, strValue).trim());
        } catch (NumberFormatException e) {
            throw new AppException("Value of '" + strName + "' must be an integer", "ParameterUtil.loadInteger", strName);
        }
    }

    /**
     * Loads a directory path that ends with a separator, so file names can be appended to it.
     * @param bMandatory an empty value throws AppException; otherwise an empty value gives ""
     * @param bCreate the directory is created when missing
     */
    public static String loadDirectory(String strName, String strValue, boolean bMandatory, boolean bCreate) throws AppException {
        if (bMandatory) loadMandatory(strName, strValue);
        if (strValue == null || strValue.length() == 0) return "";
        if (!strValue.endsWith("/") && !strValue.endsWith(File.separator)) strValue += "/";
        if (bCreate) new File(strValue).mkdirs();
        return strValue;
    }
}
