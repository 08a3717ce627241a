/*
 * Queue whose timeout scan lets each message carry its own timeout, in seconds, under the
 * "TimeoutPrivate" attribute, and otherwise uses miTimeOut, which is added to the message date
 * without scaling.
 */
package com.zenrador.queue;

import com.vellanix.queue.Attributable;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QueueFlexibleTimeout extends Queue{

	public QueueFlexibleTimeout(String[] strIndex) {
		super(strIndex);	
	} 
	
	
	/**
	 * A message dated t with TimeoutPrivate "30" times out once the current time passes t + 30000;
	 * unparsable text falls back to miTimeOut.
	 */
	protected void checkTimeout(ConcurrentLinkedQueue queue) {
		Iterator iterator = queue.iterator();
		while (iterator.hasNext()) {
			Attributable msg = (Attributable) iterator.next();
			Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
			
			Object objTimeoutPrivate = msg.getAttribute("TimeoutPrivate");
			int privateTimeout =  miTimeOut;
			
			if (objTimeoutPrivate != null)
			{
				if (objTimeoutPrivate instanceof Integer || objTimeoutPrivate instanceof Long)
					privateTimeout = ((Number)objTimeoutPrivate).intValue()*1000;
				else try {
					privateTimeout = Integer.parseInt((String)objTimeoutPrivate)*1000;
				} catch (NumberFormatException e) {
					privateTimeout =  miTimeOut;
				}
				if (privateTimeout < 0) continue; // negative private timeout: never times out
			}
			
		if(dt.getTime()+privateTimeout < new java.util.Date().getTime()){
			// remove returns false if another thread already took the message, so the size
			// decrement and callback run once.
			boolean msgExist = queue.remove(msg);
			
			if (msgExist){
				logger.warn("Message timeout after :"
						+ msg.getAttributes().toString());
				descQueueSize();
				onMessageTimedOut(msg);
			}
			
		}
		try {
			// Pauses 20 ms per message, so scanning 100 messages takes at least two seconds.
			java.lang.Thread.sleep(20);
		} catch (InterruptedException e) {
		}

		}
	}
	
	
	
}
