package com.vellanix.gateway.core.log;

import com.vellanix.gateway.core.ipc.IPCMessage;
import com.zenrador.queue.message.MessageQueue;

/**
 * A log record kept in a queue: its attributes index it, and it holds the request it logs.
 */
public class LogRecord extends MessageQueue {

	private IPCMessage mmsgRequest;

	public void setRequest(IPCMessage msgRequest) {
		mmsgRequest = msgRequest;
	}
}
