package com.vellanix.gateway.core.ipc;

/**
 * A message exchanged between gateway processes.
 */
public class IPCMessage {

	public IPCMessage() {
	}
}
