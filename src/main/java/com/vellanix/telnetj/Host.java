/*
 * A type with no state of its own, passed to InterfaceFactory.connect alongside each connection.
 */
package com.vellanix.telnetj;

public class Host {

    public Host() {
    }
}
