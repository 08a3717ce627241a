/*
 * A type with no state of its own, the connection that InterfaceFactory.connect serves.
 */
package com.vellanix.telnetj;

public class TelnetConnection {

    public TelnetConnection() {
    }
}
