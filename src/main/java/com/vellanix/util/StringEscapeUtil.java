package com.vellanix.util;

public class StringEscapeUtil {

    /**
     * Escapes a string with Java string rules: backslash, double quote, \b \t \n \f \r, and every
     * other character below 0x20 or above 0x7E as \\uXXXX. Null gives null.
     */
    public static String escapeJava(String str) {
        if (str == null) return null;
        StringBuffer strReturn = new StringBuffer(str.length() + 16);
        for (int iIndex = 0; iIndex < str.length(); iIndex++) {
            char ch = str.charAt(iIndex);
            switch (ch) {
                case '\\': strReturn.append("\\\\"); break;
                case '"': strReturn.append("\\\""); break;
                case '\b': strReturn.append("\\b"); break;
                case '\t': strReturn.append("\\t"); break;
                case '\n': strReturn.append("\\n"); break;
                case '\f': strReturn.append("\\f"); break;
                case '\r': strReturn.append("\\r"); break;
                default:
                    if (ch < 0x20 || ch > 0x7E) {
                        String strHex = Integer.toHexString(ch).toUpperCase();
                        strReturn.append("\\u");
                        for (int iPad = strHex.length(); iPad < 4; iPad++) strReturn.append('0');
                        strReturn.append(strHex);
                    } else {
                        strReturn.append(ch);
                    }
            }
        }
        return strReturn.toString();
    }

    /**
     * Turns \t \n \r \b \f \\ \" \' and \\uXXXX back into the characters they stand for. Any
     * other backslash is kept as it is. Null gives null.
     */
    public static String unescapeJava(String str) {
        if (str == null) return null;
        StringBuffer strReturn = new StringBuffer(str.length());
        int iIndex = 0;
        while (iIndex < str.length()) {
            char ch = str.charAt(iIndex);
            if (ch != '\\' || iIndex + 1 >= str.length()) {
                strReturn.append(ch);
                iIndex++;
                continue;
            }
            char chNext = str.charAt(iIndex + 1);
            switch (chNext) {
                case 't': strReturn.append('\t'); break;
                case 'n': strReturn.append('\n'); break;
                case 'r': strReturn.append('\r'); break;
                case 'b': strReturn.append('\b'); break;
                case 'f': strReturn.append('\f'); break;
                case '\\': strReturn.append('\\'); break;
                case '"': strReturn.append('"'); break;
                case '\'': strReturn.append('\''); break;
                case 'u':
                    strReturn.append((char) Integer.parseInt(str.substring(iIndex + 2, iIndex + 6), 16));
                    iIndex += 4;
                    break;
                default:
                    strReturn.append(ch).append(chNext);
            }
            iIndex += 2;
        }
        return strReturn.toString();
    }

    /**
     * Replaces &amp; &lt; &gt; and " with their HTML entities. Null gives null.
     */
    public static String escapeHtml(String str) {
        if (str == null) return null;
        StringBuffer strReturn = new StringBuffer(str.length() + 16);
        for (int iIndex = 0; iIndex < str.length(); iIndex++) {
            char ch = str.charAt(iIndex);
            switch (ch) {
                case '&': strReturn.append("&amp;"); break;
                case '<': strReturn.append("&lt;"); break;
                case '>': strReturn.append("&gt;"); break;
                case '"': strReturn.append("&quot;"); break;
                default: strReturn.append(ch);
            }
        }
        return strReturn.toString();
    }
}
