package com.vellanix.telnetj;

/**
 * Creates the interface that serves one telnet connection.
 */
public interface InterfaceFactory {
    public void connect(TelnetConnection telnet, Host host);
}
