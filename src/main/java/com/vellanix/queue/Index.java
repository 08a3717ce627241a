package com.vellanix.queue;

import java.util.Vector;

/**
 * One node of an index tree: its key and its child nodes.
 */
public class Index {

	public Vector mvtChild = new Vector();
	public Object mobjKey;
}
