/*
 * Base message that keeps its attributes in a Hashtable, whose string form also serves as the
 * content.
 */
package com.zenrador.queue.message;

import com.vellanix.queue.Message;

import java.util.Hashtable;
import java.util.Map;

public abstract class MessageQueue implements Message {

	private Hashtable hash;

	public MessageQueue() {
		hash = new Hashtable();
	}

	public String getContent() throws Exception {
		return hash.toString();
	}

	public Object getAttribute(String key) {
		return hash.get(key);
	}

	public void setAttribute(String key, Object obj) {
		hash.put(key, obj);
	}

	/**
	 * Returns the live table, so callers' changes alter this message.
	 */
	public Map getAttributes() {
		return hash;
	}

	/**
	 * Any map that is not a Hashtable throws ClassCastException; the map itself is kept.
	 */
	public void setAttributes(Map map) {
		hash = (Hashtable) map;
	}
}
