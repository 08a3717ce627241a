/*
 * ConcurrentLinkedQueue with a volatile timestamp of when it became empty, set by callers; add
 * resets it to -1, meaning unset.
 */
package com.zenrador.queue.time;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ConcurrentLinkedQueueTime extends ConcurrentLinkedQueue {
	private volatile long timeEmpty = -1;

	public ConcurrentLinkedQueueTime() {
		super();
		timeEmpty = -1;
	}

	public long getTimeEmpty() {
		return timeEmpty;
	}

	public void setTimeEmpty(long timeEmpty) {
		this.timeEmpty = timeEmpty;
	}
	
	@Override
	public boolean add(Object o) {
		timeEmpty = -1;
		return super.add(o);
	}
	
	
	
}
