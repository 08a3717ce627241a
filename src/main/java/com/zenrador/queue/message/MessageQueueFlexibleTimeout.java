/*
 * Message that stores its own timeout under "TimeoutPrivate", the attribute QueueFlexibleTimeout
 * reads and multiplies by 1000.
 */
package com.zenrador.queue.message;

public abstract class  MessageQueueFlexibleTimeout extends MessageQueue {
	
	public MessageQueueFlexibleTimeout() {
		super();
	}
	
	public void setTimeoutPrivate(int timeout){
		setAttribute("TimeoutPrivate", new Integer(timeout));
	}
	
	/**
	 * Returns the stored Integer or Long, or parses a String; the argument is returned when the
	 * attribute is missing or unparsable.
	 */
	public int getTimeoutPrivate(int timeout){
		Object t = getAttribute("TimeoutPrivate");
		if (t instanceof Integer || t instanceof Long)
			return ((Number) t).intValue();
		else if (t instanceof String) {
			try {
				return Integer.parseInt((String) t);
			} catch (NumberFormatException e) {
				return timeout;
			}
		}
		return timeout;	
	}

}
