package com.vellanix.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class StringUtil {

    /**
     * Returns strDefault when obj is null or its text is empty, otherwise obj.toString().
     */
    public static String nvl(Object obj, String strDefault) {
        if (obj == null || obj.toString().length() == 0) return strDefault;
        return obj.toString();
    }

    /**
     * Splits a comma separated list. Items are trimmed and empty items are kept, so "a,,b" gives
     * "a", "" and "b". A null or empty string gives an empty Vector.
     */
    public static Vector toStringVector(String strSource) {
        return toStringVector(strSource, ",");
    }

    /**
     * Splits strSource at each occurrence of the literal separator strSeparator. Items are
     * trimmed and empty items are kept. A null or empty string gives an empty Vector.
     */
    public static Vector toStringVector(String strSource, String strSeparator) {
        Vector vtReturn = new Vector();
        if (strSource == null || strSource.length() == 0) return vtReturn;
        int iStart = 0;
        int iPosition;
        while ((iPosition = strSource.indexOf(strSeparator, iStart)) >= 0) {
            vtReturn.addElement(strSource.substring(iStart, iPosition).trim());
            iStart = iPosition + strSeparator.length();
        }
        vtReturn.addElement(strSource.substring(iStart).trim());
        return vtReturn;
    }

    /**
     * Replaces every occurrence of strFind with strReplace, both taken literally (no regular
     * expression, so "$DataDate" is found as written). A null source gives null; an empty
     * strFind leaves the source unchanged.
     */
    public static String replaceAll(String strSource, String strFind, String strReplace) {
        if (strSource == null || strFind == null || strFind.length() == 0) return strSource;
        StringBuffer strReturn = new StringBuffer();
        int iStart = 0;
        int iPosition;
        while ((iPosition = strSource.indexOf(strFind, iStart)) >= 0) {
            strReturn.append(strSource.substring(iStart, iPosition));
            strReturn.append(strReplace);
            iStart = iPosition + strFind.length();
        }
        strReturn.append(strSource.substring(iStart));
        return strReturn.toString();
    }

    /**
     * Same as replaceAll but strFind is matched without regard to case.
     */
    public static String replaceAllIgnoreCase(String strSource, String strFind, String strReplace) {
        if (strSource == null || strFind == null || strFind.length() == 0) return strSource;
        StringBuffer strReturn = new StringBuffer();
        int iFindLength = strFind.length();
        int iIndex = 0;
        while (iIndex < strSource.length()) {
            if (strSource.regionMatches(true, iIndex, strFind, 0, iFindLength)) {
                strReturn.append(strReplace);
                iIndex += iFindLength;
            } else {
                strReturn.append(strSource.charAt(iIndex));
                iIndex++;
            }
        }
        return strReturn.toString();
    }

    /**
     * Formats dt with the SimpleDateFormat pattern strPattern.
     */
    public static String format(Date dt, String strPattern) {
        return new SimpleDateFormat(strPattern).format(dt);
    }
}
