/*
 * ConcurrentHashMap with a volatile timestamp of when it became empty, kept by callers through
 * setTimeEmpty; -1 means unset, and put resets it to -1.
 */
package com.zenrador.queue.time;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashMapTime<K, V> extends ConcurrentHashMap<K, V> {

	private volatile long timeEmpty = -1;

	public ConcurrentHashMapTime() {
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
	public V put(K key, V value) {
		timeEmpty = -1;
		return super.put(key, value);
	}


	
	

}
