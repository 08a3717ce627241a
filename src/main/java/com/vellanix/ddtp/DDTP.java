package com.vellanix.ddtp;

import com.vellanix.util.StringEscapeUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request sent to a monitor: named string fields, kept in the order they were set.<br>
 * Its text form is one <code>Key=Value</code> line per field, each value escaped as a Java
 * string literal (so a line break reads <code>\r\n</code>), and an empty line ending the request.
 */
public class DDTP {
    private Map mmapValue = new LinkedHashMap();

    public void setString(String strKey, String strValue) {
        mmapValue.put(strKey, strValue);
    }

    public String toString() {
        StringBuffer strReturn = new StringBuffer();
        for (Iterator it = mmapValue.entrySet().iterator(); it.hasNext();) {
            Map.Entry ent = (Map.Entry) it.next();
            strReturn.append(ent.getKey()).append('=');
            if (ent.getValue() != null) strReturn.append(StringEscapeUtil.escapeJava((String) ent.getValue()));
            strReturn.append("\r\n");
        }
        return strReturn.append("\r\n").toString();
    }
}
