package com.vellanix.queue;

import java.util.Map;

/**
 * An object that carries named attributes. The queues index messages by these attributes and
 * stamp the attach date into them.
 */
public interface Attributable {

	public Object getAttribute(String strKey);

	public void setAttribute(String strKey, Object objValue);

	/**
	 * All attributes as a live map.
	 */
	public Map getAttributes();
}
