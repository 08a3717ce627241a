package com.vellanix.util;

import java.sql.Connection;

/**
 * Authenticator of a monitor connection, backed by the connection the manager opened for it.
 */
public class DBTableAuthenticator {
    protected Connection mcnMain;

    public void setConnection(Connection cn) {
        mcnMain = cn;
    }
}
