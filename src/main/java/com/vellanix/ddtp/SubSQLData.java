package com.vellanix.ddtp;

import java.util.Vector;

/**
 * A prepared piece of SQL and the values (or column names) bound to its parameters.
 */
public class SubSQLData {
    public static final String AND_OPERATOR = " AND ";

    public String strPreSQL;
    public Vector vtValue;
}
