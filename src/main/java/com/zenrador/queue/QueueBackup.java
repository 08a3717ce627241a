package com.zenrador.queue;

import com.vellanix.gateway.core.ipc.IPCMessage;
import com.vellanix.gateway.core.log.LogRecord;
import com.vellanix.queue.Attributable;
import com.vellanix.queue.Index;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 * 
 * Queue storage message,concurrent queue
 * This class thread-safeory,we can use attach,remove,and detach at one time in all threads
 * Design have 2 index key concurrentHashMap and concurrentLinkedQueue
 * ConcurrentHashMap[ConcurrentHashMap(...):ConcurrentHashMap(...):...:ConcurrentLinkedQueue(object)]
 * If message attach before will detach after
 */
public class QueueBackup extends ConcurrentHashMap<String, Object> {
	/**
	 * The map itself is the root of a tree with one level per name in mstrArrayIndex. Each level
	 * is a ConcurrentHashMap keyed by the message's String value for that index name, and the last
	 * level maps to a ConcurrentLinkedQueue of messages in attach order. With index
	 * {"srvid","dspid","chnid"}, a message with values 1, 2, 3 goes to this["1"]["2"]["3"].
	 * MESSAGE_DATE is the attribute holding each message's attach Date, which is used to pick the
	 * earliest head across queues.
	 */
	public final static String MESSAGE_DATE = "MDT";

	private String[] mstrArrayIndex;
	private int miMaxQueueSize = 10000;
	/**
	 * This counter is changed only through the synchronized inc/desc/adjust methods. It can differ
	 * from the tree's actual content, which getRealQueueSize counts by walking.
	 */
	private int miQueueSize = 0;
	/**
	 * In milliseconds. A value of 0 or below disables timeout checks on get and detach. It is also
	 * the sleep between auto sweeps.
	 */
	private int miTimeOut = 60 * 1000;  // default timeout is 60 seconds

	//for adjust queue when attach and remove same time
	private Logger logger = Logger.getLogger(Queue.class);
	/**
	 * Holds [Integer size, removed branch] entries waiting for the adjust thread to recount.
	 */
	private Vector mvtAdjustQueueSize = new Vector();
	private boolean mblAdjustQueueSize = false;
	/**
	 * The delay in ms before trigger and the adjust thread recount a removed branch.
	 */
	private int timeWaitAttachDetach = 500; //500ms wait attach,detach to finish
	private boolean autoCheckTimeout = false;

	/**
	 * contructor
	 *
	 * @param 		strIndex	String[] list index.
	 */
	public QueueBackup(String[] strIndex) {
		// The array is kept as given. Its order sets the tree depth and cannot change once
		// messages are stored.
		mstrArrayIndex = strIndex;
	}

	/**
	 * to get information about list index.
	 *
	 * @param
	 * @return 		String[]	list index.
	 * @exception 	No exception thrown.
	 */
	public String[] getIndexKey() {
		return mstrArrayIndex;
	}

	/**
	 * to get timeout value.
	 *
	 * @param
	 * @return 		int	timeout.
	 * @exception 	No exception thrown.
	 */
	public int getTimeOut() {
		return miTimeOut;
	}

	/**
	 * to set timeout value.
	 *
	 * @param		int	timeout.
	 * @return
	 * @exception 	No exception thrown.
	 */
	public void setTimeOut(int iTimeOut) {
		miTimeOut = iTimeOut;
	}

	public void setAutoCheckTimeout(boolean autoCheck) {
		autoCheckTimeout = autoCheck;
		// A Thread can be started only once. The isAlive check keeps a later call from starting it
		// again while the sweep loop runs.
		if (autoCheckTimeout && (!threadTimeout.isAlive()))
			threadTimeout.start();
	}

	/**
	 * to attach a message to queue.
	 *
	 * @param 		msg		message.
	 * @return
	 * @exception 	Exception
	 */
	public void attach(Attributable msg) throws Exception {
		//Queue has max size limmit, attach with exception when queue size exceed MAX_QUEUE_SIZE
		if (miMaxQueueSize >= 0 && getQueueSize() >= miMaxQueueSize) {
			// The limit is checked against the counter, not a walk of the tree. A negative max
			// disables the check, and a max of 0 rejects every attach.
			throw new Exception("Maximum queue element (" + miMaxQueueSize + ") exceeded");
		}

		//queryin store to point on node which store out message
		ConcurrentHashMap parent = this;
		Object child = parent;
		String key = null;
		for (int i = 0; i < mstrArrayIndex.length; i++) {
			key = (String) msg.getAttribute(mstrArrayIndex[i]);
			if (key == null) {
				// Every index attribute must be present and must be a String, or the attach fails.
				// In that case the counter is not incremented.
				throw new Exception("You cann't attach message haven't attribute in Index Queue");
			}
			child = parent.get(key); //get node 
			if (child == null) {
				// dung synchronized tranh viec 2 luong cung tao 1 key memory
				//voi ConcurrentHashMap ko thi dung synchronized
				synchronized (parent) {
					if (i == (mstrArrayIndex.length - 1)) {
						//put Date to IPCMessage if not have attribute Time
						Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
						// A date is stamped only when none is present. A message attached again
						// keeps its first date, and both timeout and earliest-message choice use
						// that date.
						if (dt == null) {
							msg.setAttribute(MESSAGE_DATE, new Date());
						}
						// co truong hop 2 luong cung create ConcurrentLinkedQueue
						//phai check lai lan nua tranh ghi de 1 ConcurrentLinkedQueue cua luong khac
						child = parent.get(key);
						if (child == null) {
							ConcurrentLinkedQueue end = new ConcurrentLinkedQueue();
							// them msg cung trong queue
							end.add(msg);
							parent.put(key, end);
						} else {
							((ConcurrentLinkedQueue) child).add(msg);
						}
					} else {
						// co truong hop 2 luong cung create key cho ConcurrentHashMap
						//phai check lai lan nua tranh ghi de 1 ConcurrentHashMap cua luong khac
						child = parent.get(key);
						if (child == null) {
							child = new ConcurrentHashMap();
							parent.put(key, child);
						}
						parent = (ConcurrentHashMap) child; // assgin again node for next level					
					}
				}
			} else {
				// When the node already exists no lock is taken. ConcurrentLinkedQueue.add and
				// ConcurrentHashMap.get are safe to call concurrently.
				if (i == (mstrArrayIndex.length - 1)) {
					Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
					if (dt == null) {
						msg.setAttribute(MESSAGE_DATE, new Date());
					}
					((ConcurrentLinkedQueue) child).add(msg);
				} else {
					parent = (ConcurrentHashMap) child; // assgin again node for next level					
				}
			}
		}
		//inc queue size
		incQueueSize();
	}


	//------------------------------------------------------------------------------------
	/**
	 * to detach a object from queue.(it is earliest object)
	 *
	 * @param 		mapAttribute		Hashtable.
	 * @return		The detached a message or null if not any message.
	 * @exception 	No exception thrown.
	 */
	public Attributable detach(Map mapAttribute) {
		// A null map is treated as empty, which detaches the earliest message from the whole
		// queue.
		if (mapAttribute == null) {
			mapAttribute = new HashMap();
		}
		//truyen vao mapping mapAttribute dung de search phan tu phu hop
		return detach(mapAttribute, mstrArrayIndex, this);
	}

	//---------------------------------------------------------------------------------
	private Attributable detach(Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent) {
		if (miQueueSize <= 0) {
			return null;
		}
		String key = null;
		Object child = parent;
		int length = strArrayIndex.length;
		int i = 0;
		// search by map attribute
		// duyet theo thu tu index cua queue
		for (i = 0; i < length; i++) {
			// Map keys are read in index order, and the walk stops at the first index name the map
			// lacks. The rest is handled by recursing into every child with the remaining names.
			// With index {srvid,dspid,chnid} and map {dspid:"2"}, the walk breaks at i=0, then
			// calls itself on each srvid child with {dspid,chnid}.
			key = (String) mapAttribute.get(strArrayIndex[i]);
			//key ko ton tai tiep tuc duyet tiep tuc cay
			if (key == null) {
				break;
			}
			// khi co key thi tiep tuc den key thu 1
			child = parent.get(key);
			//key ko ton tai => tra ve null
			if (child == null) {
				return null;
			} else if (i == length - 1) {
				// neu den cap cuoi =>> dan ve va poll 1 pt trong danh sach doi
				Attributable result = (Attributable) ((ConcurrentLinkedQueue) child).poll();
				if (result != null) {
					//giam size queu for detach
					descQueueSize();
					// checkMessageTimeout may return null, and the default onMessageTimedOut does.
					// In that case the message has already been polled and counted out, yet the
					// caller gets null.
					result = checkMessageTimeout(result);
				}
				return (result);
			}
			//assgin cho lan tien tha tiep
			parent = (ConcurrentHashMap) child;
		}
		// This is reached only when the index array is empty.
		if (i >= length) {
			return null;
		}
		//key ko ton tai tiep tuc duyet tiep tuc cay
		//=>> neu den cap cuoi
		//=>> dan ve va poll 1 pt trong danh sach doi
		if (i == (length - 1)) {
			Attributable result = removeFirstElelement(parent);
			if (result != null) {
				//giam size queu for detach
				descQueueSize();
				result = checkMessageTimeout(result);
			}
			return (result);
		} else {
			//tao mang index moi tru di du lieu da duyet 
			String[] indexChild = new String[length - (i + 1)];
			System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));
			//ko biet key cap xoa duyet het tat ca cac key de xoa
			Set set = parent.keySet();
			Iterator itr = set.iterator();
			//moi key lai chay theo thu tu index lan nua
			while (itr.hasNext()) {
				String strKey = (String) itr.next();
				ConcurrentHashMap queue = (ConcurrentHashMap) parent.get(strKey);
				if (queue != null) {
					Attributable result = detach(mapAttribute, indexChild, queue);
					if (result != null) {
						return result;
					}
				}
			}
		}
		return null;
	}

	/**
	 * to find out message and remove it
	 * out message is the earliest message store in a branch of queue
	 *
	 * @param 		parent
	 * @return		Attributable	the earliest message or null.
	 * @exception 	No exception thrown.
	 */
	public Attributable removeFirstElelement(ConcurrentHashMap<String, ConcurrentLinkedQueue> parent) {
		Set set = parent.keySet();
		Iterator itr = set.iterator();
		// minDate starts 10 seconds in the future, so any head stamped up to then can win.
		// before() is strict, so among equal dates the first key iterated wins.
		Date minDate = new Date(System.currentTimeMillis() + 10000l);

		//moi key lai chay theo thu tu index lan nua
		String earlyKey = null;
		while (itr.hasNext()) {
			String strKey = (String) itr.next();
			//neu ko co doi tuong
			ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue) parent.get(strKey);
			Attributable msg = null;
			if (queue != null) {
				// chi can lay phan tu dau tien trong doi
				msg = (Attributable) queue.peek();
				if (msg != null) {
					//ddau tien ko null
					Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
					//lay date con cu ve
					if (dt.before(minDate)) {
						//nho neu date cu hon
						earlyKey = strKey;
						minDate = dt;
					}
				}
			}
		}
		//neu co phan tu phu hop khong null
		if (earlyKey != null) {
			// This polls again rather than reusing the peeked message. If another thread took that
			// head in between, the next message in that queue, or null, is returned.
			ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue) parent.get(earlyKey);
			return (queue != null) ? (Attributable) queue.poll() : null;
		} else {
			return null;
		}
	}

	/**
	 * to find out message
	 * out message is the earliest message store in a branch of queue
	 *
	 * @param 		parent
	 * @return		Attributable	the earliest message or null.
	 * @exception 	No exception thrown.
	 */
	public Attributable getFirstElelement(ConcurrentHashMap<String, ConcurrentLinkedQueue> parent) {
		// Same selection as removeFirstElelement, but the message is left in place.
		Set set = parent.keySet();
		Iterator itr = set.iterator();
		Date minDate = new Date(System.currentTimeMillis() + 10000l);

		//moi key lai chay theo thu tu index lan nua
		Attributable earlyMessage = null;
		while (itr.hasNext()) {
			String strKey = (String) itr.next();
			//neu ko co doi tuong
			ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue) parent.get(strKey);
			// chi can lay phan tu dau tien trong doi
			Attributable msg = (queue != null) ? (Attributable) queue.peek() : null;
			if (msg != null) {
				//dau tien ko null
				Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
				//lay date con cu ve
				if (dt.before(minDate)) {
					//nho neu date cu hon
					earlyMessage = msg;
					minDate = dt;
				}
			}
		}
		//neu co phan tu phu hop khong null
		return earlyMessage;
	}

	/**
	 * to do something when message is timedout.
	 *
	 * @param 		msg		message.
	 * @return		IPCMessage	the timed-out message or null if the message is deleted from queue.
	 * @exception 	No exception thrown.
	 */
	public Attributable checkMessageTimeout(Attributable msg) {
		// A message older than miTimeOut ms is replaced by whatever onMessageTimedOut returns. A
		// value of 0 or below disables the check.
		if (miTimeOut > 0) {
			//update time timeout for request
			Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
			if ((dt.getTime() + miTimeOut) < (new Date()).getTime()) {
				//timedout
				msg = onMessageTimedOut(msg);
			}
		}
		return msg;
	}

	/**
	 * to get a out message so that the message is still remaining in queue.
	 *
	 * @param
	 * @return 		IPCMessage	the out message or null if no message is found.
	 * @exception 	No exception thrown.
	 */
	public Attributable get() {
		// An empty map peeks at the earliest message in the whole queue without removing it.
		Map map = new HashMap();
		return get(map);
	}

	/**
	 * to get out message.
	 *
	 * @param 		mapAttribute	map attribute method same queue
	 * @return 		IPCMessage		the out message or null if no message is found.
	 * @exception 	No exception thrown.
	 */
	public Attributable get(Map mapAttribute) {
		if (mapAttribute == null) {
			mapAttribute = new HashMap();
		}
		return get(mapAttribute, mstrArrayIndex, this);
	}

	/**
	 * to get out msg.
	 *
	 * @param 		mapAttribute		Hashtable.
	 * @param 		strArrayIndex		String[].
	 * @param 		parent				ConcurrentHashMap.
	 * @return		IPCMessage		the out message or null if no any message is found.
	 * @exception 	No exception thrown.
	 */
	public Attributable get(Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent) {
		// Follows the same walk as detach but peeks instead of polling, and never changes the
		// counter.
		if (miQueueSize <= 0) {
			return null;
		}
		String key = null;
		Object child = parent;
		int length = strArrayIndex.length;
		int i = 0;
		for (i = 0; i < length; i++) {
			key = (String) mapAttribute.get(strArrayIndex[i]);
			if (key == null) {
				break;
			}
			child = parent.get(key);
			if (child == null) {
				return null;
			} else if (i == length - 1) {
				Attributable result = (Attributable) (((ConcurrentLinkedQueue) child).peek());
				if (result != null) {
					result = checkMessageTimeout(result);
				}
				return (result);
			} else {
				parent = (ConcurrentHashMap) child;
			}
		}
		if (i >= length) {
			return null;
		}
		if (i == (length - 1)) {
			Attributable result = getFirstElelement(parent);
			if (result != null) {
				result = checkMessageTimeout(result);
			}
			return (result);
		} else {
			String[] indexChild = new String[length - (i + 1)];
			System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));
			Set set = parent.keySet();
			Iterator itr = set.iterator();
			while (itr.hasNext()) {
				String strKey = (String) itr.next();
				ConcurrentHashMap queue = (ConcurrentHashMap) parent.get(strKey);
				if (queue != null) {
					Attributable result = get(mapAttribute, indexChild, queue);
					if (result != null) {
						return result;
					}
				}
			}
		}
		return null;
	}

	/**
	 * to get number of messages pending in queue.
	 *
	 * @param		mapAttribute
	 * @return		int number of pending messages.
	 * @exception 	No exception thrown.
	 */
	public int getQueueSize(Map mapAttribute) {
		// Counts by walking the tree, not from the counter. With index {a,b,c} and map {a:"x"},
		// this sums every queue under this["x"].
		return getQueueSize(mapAttribute, mstrArrayIndex, this, false);
	}

	/**
	 * to get number of out message.
	 *
	 * @param 		mapAttribute		Map.
	 * @param 		strArrayIndex		String[].
	 * @param 		parent				ConcurrentHashMap.
	 * @param 		checkExistBefore	boolean.
	 * @return		int number of pending messages.
	 * @exception 	No exception thrown.
	 */
	public int getQueueSize(Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent, boolean checkExistBefore) {
		// When the counter is zero or below, that value is returned as is, even if negative.
		if (miQueueSize <= 0) {
			return miQueueSize;
		}
		String key = null;
		Object child = parent;
		int length = strArrayIndex.length;
		int i = 0;
		for (i = 0; i < length; i++) {
			key = (String) mapAttribute.get(strArrayIndex[i]);
			if (key == null) {
				break;
			}
			child = parent.get(key);
			if (child == null) {
				return 0;
			}
			// checkExistBefore becomes true once any key matched and is passed into recursion. A
			// level whose own names are all absent counts or removes only if an earlier level
			// matched. An empty map therefore gives 0, not the total.
			checkExistBefore = true;
			if (i == length - 1) {
				return ((child != null) ? ((ConcurrentLinkedQueue) child).size() : 0);
			} else {
				parent = (ConcurrentHashMap) child;
			}
		}
		if (i >= length) {
			return 0;
		}
		if (i == (length - 1)) {
			if (checkExistBefore)
				return getQueueSize(parent);
			else
				return 0;
		} else {
			String[] indexChild = new String[length - (i + 1)];
			System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));
			Set set = parent.keySet();
			Iterator itr = set.iterator();
			int size = 0;
			while (itr.hasNext()) {
				String strKey = (String) itr.next();
				ConcurrentHashMap queue = (ConcurrentHashMap) parent.get(strKey);
				if (queue != null) {
					size += getQueueSize(mapAttribute, indexChild, queue, checkExistBefore);
				}
			}
			return (size);
		}
	}

	/**
	 * to get number of pending messages.
	 *
	 * @param 		parent			ConcurrentHashMap.
	 * @return		int number of pending messages.
	 * @exception 	No exception thrown.
	 */
	public int getQueueSize(ConcurrentHashMap parent) {
		// Sums every queue below parent, telling leaves from inner nodes by type. Concurrent
		// changes may or may not be seen during the walk.
		Set set = parent.keySet();
		Iterator itr = set.iterator();
		int size = 0;
		while (itr.hasNext()) {
			String strKey = (String) itr.next();
			Object queue = parent.get(strKey);
			if (queue != null) {
				if (queue instanceof ConcurrentLinkedQueue) {
					size += ((ConcurrentLinkedQueue) queue).size();
				} else {
					size += getQueueSize((ConcurrentHashMap) queue);
				}
			}
		}
		return (size);
	}

	/**
	 * to notify removed messages in a separate thread and adjust queue size.
	 *
	 * @param 		parent		Object.
	 * @param 		exReason	Exception.
	 * @param 		size		int number of messages counted when removed.
	 * @exception 	No exception thrown.
	 */
	public void trigger(Object parent, Exception exReason, int size) {
		// This runs on a new thread. realSize is what the caller already subtracted from the
		// counter. The first drain notifies every message still in the unlinked branch and adds
		// (realSize - drained) to the counter: counted 3, drained 5 gives -2. After
		// timeWaitAttachDetach ms a second drain subtracts any messages attached to the branch
		// since.
		final Object object = parent;
		final Exception ex = exReason;
		final int realSize = size;
		Thread th = new Thread() {
			public void run() {
				int totalSize = 0;
				totalSize += sendMessage(object, ex);
				if ((realSize - totalSize) != 0) {
					logger.debug("Adjust queue size because attach or detach continue after remove trigger ex branch:" + object.toString() + ":" + (realSize - totalSize));
					adjustQueueSize(realSize - totalSize);
				}
				try {
					Thread.sleep(timeWaitAttachDetach);
				} catch (InterruptedException e) {
				}
				//check again msg maybe add or remove between check 
				int retrySize = sendMessage(object, ex);
				if (retrySize != 0) {
					logger.debug("Retry adjust queue size because attach or detach continue after remove trigger ex branch:" + object.toString() + ":" + retrySize);
					descQueueSize(retrySize);
				}
			}

			// Queues are drained with poll. Maps are walked but their entries are not removed. A
			// single Attributable is notified once and counts as 1.
			public int sendMessage(Object parent, Exception exReason) {
				int totalSize = 0;
				if (parent instanceof ConcurrentLinkedQueue) {
					ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent;
					while (clq.size() > 0) {
						Attributable msg = (Attributable) clq.poll();
						onRemoveMessage(msg, ex);
						totalSize++;
					}
					return totalSize;
				}
				if (parent instanceof ConcurrentHashMap) {
					ConcurrentHashMap hash = (ConcurrentHashMap) parent;
					Set set = hash.keySet();
					Iterator itr = set.iterator();
					while (itr.hasNext()) {
						String strKey = (String) itr.next();
						Object queue = hash.get(strKey);
						if (queue != null) {
							totalSize += sendMessage(queue, exReason);
						}
					}
					return totalSize;
				}
				if (parent instanceof Attributable) {
					onRemoveMessage((Attributable) parent, exReason);
					return 1;
				} else {
					return 0;
				}
			}
		};
		th.start();
	}

	/**
	 * to find out all messages with attribute which match with mapAttribute.
	 * then all have been found will be removed.
	 *
	 * @param 		mapAttribute		map attribute.
	 * @return		int number of removed messages.
	 * @exception 	No exception thrown.
	 */
	public int remove(Map mapAttribute) {
		// Removes whole matching branches and returns how many messages were subtracted from the
		// counter. No per-message callback is made; removeTriggerException does that.
		return remove(mapAttribute, mstrArrayIndex, this, false);
	}

	/**
	 * to find out all messages with attribute which match with mapAttribute.
	 * then all have been found will be removed.
	 *
	 * @param 		mapAttribute		map attribute.
	 * @param 		strArrayIndex		String[].
	 * @param 		parent				ConcurrentHashMap.
	 * @param 		checkExistBefore	boolean.
	 * @return		int number of removed messages.
	 * @exception 	No exception thrown.
	 */
	public int remove(Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent, boolean checkExistBefore) {
		if (miQueueSize <= 0) {
			return miQueueSize;
		}
		String key = null;
		// pkey and pparent remember how the current node hangs off its parent, so the whole node
		// can be unlinked when every later index name is absent from the map.
		String pkey = key;
		ConcurrentHashMap pparent = parent;
		Object child = parent;
		int length = strArrayIndex.length;
		int i = 0;
		for (i = 0; i < length; i++) {
			key = (String) mapAttribute.get(strArrayIndex[i]);
			if (key == null) {
				break;
			}
			child = parent.get(key);
			if (child == null) {
				return 0;
			}
			checkExistBefore = true;
			if (i == length - 1) {
				// The whole leaf queue is unlinked first and then counted. Messages added later
				// through a held reference to that queue are seen only by the adjust thread.
				ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent.remove(key);
				int iremove = (clq != null) ? clq.size() : 0;
				descQueueSize(iremove);
				addNotifyRemove(iremove, clq);
				return (iremove);
			} else {
				pkey = key;
				pparent = parent;
				parent = (ConcurrentHashMap) child;
			}
		}
		if (i >= length) {
			return 0;
		}
		if (i == length - 1) {
			if (checkExistBefore) {
				pparent.remove(pkey);
				int iremove = getQueueSize(parent);
				descQueueSize(iremove);
				addNotifyRemove(iremove, parent);
				return iremove;
			}
			else
				return 0;
		} else {
			String[] indexChild = new String[length - (i + 1)];
			System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));
			// ATTENTION: case: remove 1 or many element has just only 1 key,
			// not get all concurrentMap
			if (checkExistKeyMap(indexChild, mapAttribute)) {
				if (checkExistBefore) {
					pparent.remove(pkey);
					int iremove = getQueueSize(parent);
					descQueueSize(iremove);
					addNotifyRemove(iremove, parent);
					return iremove;
				}
				else
					return 0;
			}
			int totalSize = 0;
			ConcurrentHashMap hash = parent;
			Set set = hash.keySet();
			Iterator itr = set.iterator();
			while (itr.hasNext()) {
				String strKey = (String) itr.next();
				ConcurrentHashMap c = (ConcurrentHashMap) hash.get(strKey);
				if (c != null) {
					totalSize += remove(mapAttribute, indexChild, c, checkExistBefore);
				}
			}
			return (totalSize);
		}
	}

	/**
	 * Returns true when the map has none of the given names, and also for an empty array.
	 */
	public boolean checkExistKeyMap(String[] arrayIndex, Map map) {
		for (int i = 0; i < arrayIndex.length; i++) {
			Object o = map.get(arrayIndex[i]);
			if (o != null)
				return false;
		}
		return true;
	}

	/**
	 * to find out all messages with attribute which match with mapAttribute.
	 * then all have been found will be removed.
	 *
	 * @param 		mapAttribute		map attribute.
	 * @param 		exReason			Exception.
	 * @return		int number of removed messages.
	 * @exception 	No exception thrown.
	 */
	public int removeTriggerException(Map mapAttribute, Exception exReason) {
		return removeTriggerException(mapAttribute, mstrArrayIndex, this, false, exReason);
	}

	/**
	 * to find out all messages with attribute which match with mapAttribute.
	 * then all have been found will be removed.
	 *
	 * @param 		mapAttribute		map attribute.
	 * @param 		strArrayIndex		String[].
	 * @param 		parent				ConcurrentHashMap.
	 * @param 		checkExistBefore	boolean.
	 * @param 		exReason			Exception.
	 * @return		int number of removed messages.
	 * @exception 	No exception thrown.
	 */
	public int removeTriggerException(Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent, boolean checkExistBefore, Exception exReason) {
		if (miQueueSize <= 0)
			return miQueueSize;
		String key = null;
		String pkey = key;
		ConcurrentHashMap pparent = parent;
		Object child = parent;
		int length = strArrayIndex.length;
		int i = 0;
		for (i = 0; i < length; i++) {
			key = (String) mapAttribute.get(strArrayIndex[i]);
			if (key == null) {
				break;
			}
			child = parent.get(key);
			if (child == null) {
				return 0;
			}
			checkExistBefore = true;
			if (i == length - 1) {
				ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent.remove(key);
				int iremove = (clq != null) ? clq.size() : 0;
				descQueueSize(iremove);
				trigger(clq, exReason, iremove);
				return (iremove);
			} else {
				pkey = key;
				pparent = parent;
				parent = (ConcurrentHashMap) child;
			}
		}
		if (i >= length) {
			return 0;
		}
		if (i == length - 1) {
			if (checkExistBefore) {
				pparent.remove(pkey);
				int iremove = getQueueSize(parent);
				descQueueSize(iremove);
				trigger(parent, exReason, iremove);
				return iremove;
			} else
				return 0;
		} else {
			String[] indexChild = new String[length - (i + 1)];
			System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));
			if (checkExistKeyMap(indexChild, mapAttribute)) {
				if (checkExistBefore) {
					pparent.remove(pkey);
					int iremove = getQueueSize(parent);
					descQueueSize(iremove);
					trigger(parent, exReason, iremove);
					return iremove;
				}
				else
					return 0;
			}
			int totalSize = 0;
			ConcurrentHashMap hash = parent;
			Set set = hash.keySet();
			Iterator itr = set.iterator();
			while (itr.hasNext()) {
				String strKey = (String) itr.next();
				ConcurrentHashMap c = (ConcurrentHashMap) hash.get(strKey);
				if (c != null) {
					totalSize += removeTriggerException(mapAttribute, indexChild, c, checkExistBefore, exReason);
				}
			}
			return totalSize;
		}
	}

	/**
	 * to check two hashtable that has the same key and value, if both are true then return true otherwise return false.
	 *
	 * @param 		mapSrc		Map.(source)
	 * @param 		mapDest		Map.(destination)
	 * @return		boolean.
	 * @exception 	No exception thrown.
	 */
	protected boolean matchAttributes(Map mapSrc, Map mapDest) {
		return matchAttributes(mapSrc, mapDest, true);
	}

	/**
	 * to check two hashtable that has the same key and value, if both are true then return true otherwise return false.
	 *
	 * @param 		mapSrc		Map.(source)
	 * @param 		mapDest		Map.(destination)
	 * @param 		bCheckAll		boolean.
	 * @return		boolean.
	 * @exception 	No exception thrown.
	 */
	protected boolean matchAttributes(Map mapSrc, Map mapDest, boolean bCheckAll) {
		// Every non-null value in mapDest must match the value of that key in mapSrc. A null
		// mapDest, or a null value in it, matches anything. A Vector value matches if it contains
		// the source value: {"chnid": ["1","2"]} matches chnid "2".
		if (mapDest != null) {
			Iterator iterator = mapDest.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String strKey = (String) (entry.getKey());
				// With bCheckAll false, index names are skipped, because the tree path already
				// matched them.
				if (bCheckAll || !bCheckAll && shouldCheckKey(strKey)) {
					Object objValue = entry.getValue();
					if (objValue != null) {
						Object obj = mapSrc.get(strKey);
						//check key,value: a Vector matches any of its elements, an empty String matches any value
						if (!((objValue instanceof Vector ? ((Vector) objValue).indexOf(obj) >= 0
								: (objValue instanceof String && objValue.equals(""))) || objValue == obj
								|| objValue.equals(obj))) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * to answer that if this key is used on this queue's list index or answer that the message with this key should be checked in detach.
	 *
	 * @param 		strKey	String.
	 * @return		boolean.
	 * @exception 	No exception thrown.
	 */
	protected boolean shouldCheckKey(String strKey) {
		// Returns false for index names, which are matched by the tree path rather than attribute
		// comparison.
		for (int iIndex = 0; iIndex < mstrArrayIndex.length; iIndex++) {
			if (mstrArrayIndex[iIndex].equals(strKey)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * to detach the earliest message from whole queue.
	 *
	 * @return		Attributable
	 * @exception 	No exception thrown.
	 */
	public Attributable detach() {
		Map map = new HashMap();
		return detach(map);
	}

	/**
	 * to do something if timeout.
	 *
	 * @param 		msg	IPCMessage.
	 * @return		null.
	 * @exception 	No exception thrown.
	 */
	protected Attributable onMessageTimedOut(Attributable msg) {
		// Returning null makes get and detach drop timed-out messages. Subclasses can return the
		// message or act on it.
		return null;
	}

	/**
	 * to add something while remove message.
	 *
	 * @param 		msg			Attributable.
	 * @param 		excReason	Exception.
	 * @exception 	No exception thrown.
	 */
	protected void onRemoveMessage(Attributable msg, Exception excReason) {
	}

	/**
	 * to get Queue size
	 *
	 * @return 		int
	 * @exception 	No exception thrown.
	 */
	public int getQueueSize() {
		return miQueueSize;
	}

	/**
	 * to get RealQueue size
	 * maybe different queue size when attach,remove not finish threead
	 * @return 		int
	 * @exception 	No exception thrown.
	 */
	public int getRealQueueSize() {
		// Walks the whole tree, so the cost grows with the number of stored messages.
		return getQueueSize(this);
	}

	/**
	 * to get Queue max size
	 *
	 * @return 		int
	 * @exception 	No exception thrown.
	 */
	public int getMaxQueueSize() {
		return miMaxQueueSize;
	}

	/**
	 * to set Queue max size
	 *
	 * @param 		iMaxQueueSize	int
	 * @exception 	No exception thrown.
	 */
	public void setMaxQueueSize(int iMaxQueueSize) {
		// Applies from the next attach. A negative value disables the limit.
		miMaxQueueSize = iMaxQueueSize;
	}

	/**
	 * to display information of all elements in queue (using via loging or debuging).
	 *
	 * @param 		idx		Index.
	 * @param 		iLevel	int.
	 * @param 		strTab	String.
	 * @return		String.
	 * @exception 	No exception thrown.
	 */
	private String toString(Index idx, int iLevel, String strTab) {
		// Prints one line per key, indented by level. At the deepest index level it appends the
		// child count.
		StringBuffer str = new StringBuffer();
		Index idxChild;
		for (int iIndex = 0; iIndex < idx.mvtChild.size(); iIndex++) {
			idxChild = (Index) (idx.mvtChild.elementAt(iIndex));
			str.append(strTab);
			str.append(idxChild.mobjKey);
			if (iLevel >= (mstrArrayIndex.length - 1)) {
				str.append(":");
				str.append(idxChild.mvtChild.size());
				str.append("\r\n");
			} else {
				str.append("\r\n");
				str.append(toString(idxChild, iLevel + 1, strTab + "\t"));
			}
		}
		return (str.toString());
	}

	/**
	 * Overwrites the counter outright instead of adding to it.
	 */
	public synchronized void adjustRealQueueSize(int realSize) {
		miQueueSize = realSize;
	}

	/**
	 * to convert array to string, elements separated by space.
	 *
	 * @param 		arr	String[].
	 * @return		String.
	 * @exception 	No exception thrown.
	 */
	private String convertArrayToString(String[] arr) {
		// Returns "a b " for {"a","b"}, with a trailing space, and "" for null or empty.
		if (arr == null || arr.length == 0)
			return "";
		String s = "";
		for (int i = 0; i < arr.length; i++) {
			s += arr[i] + " ";
		}
		return s;
	}

	public synchronized void incQueueSize() {
		miQueueSize += 1;
	}

	public synchronized void descQueueSize() {
		miQueueSize -= 1;
	}

	public synchronized void incQueueSize(int incValue) {
		miQueueSize += incValue;
	}

	public synchronized void descQueueSize(int descValue) {
		miQueueSize -= descValue;
	}

	/**
	 * Takes a signed amount; negative values lower the counter.
	 */
	public synchronized void adjustQueueSize(int adjustValue) {
		miQueueSize += adjustValue;
	}

	public void setTimeWaitAttachDetach(int wait) {
		timeWaitAttachDetach = wait;
	}

	/**
	 * This does nothing for a null branch or when adjust mode is off. Each entry is a Vector of
	 * [Integer size, unlinked branch]. notifyAll must be called while holding the vector's
	 * monitor.
	 */
	private void addNotifyRemove(int size, Object oRemove) {
		if (oRemove == null)
			return;
		// An entry added while the adjust thread is not waiting stays in the vector until the next
		// notifyAll wakes it.
		if (mblAdjustQueueSize) {
			Vector vt = new Vector();
			vt.addElement(size);
			vt.addElement(oRemove);
			mvtAdjustQueueSize.addElement(vt);
			synchronized (mvtAdjustQueueSize) {
				mvtAdjustQueueSize.notifyAll();
			}
		}
	}

	/**
	 * The thread is started at most once. Turning the flag off only stops new entries from being
	 * queued.
	 */
	public void setAdjustQueueSize(boolean blAdjustQueueSize) {
		mblAdjustQueueSize = blAdjustQueueSize;
		if (mblAdjustQueueSize && (!threadAdjustQueueSize.isAlive()))
			threadAdjustQueueSize.start();
	}

	/**
	 * Waits for a notify, sleeps timeWaitAttachDetach ms, then recounts every pending branch and
	 * takes (current size - recorded size) away from the counter, since the messages of an unlinked
	 * branch are no longer held: recorded 3, now 5 gives -2.
	 */
	private Thread threadAdjustQueueSize = new Thread() {
		public void run() {
			while (true) {
				try {
					Vector vtClone = new Vector();
					synchronized (mvtAdjustQueueSize) {
						mvtAdjustQueueSize.wait();
					}
					logger.debug("Thread adjust was notify");
					//wait to get value correct when have many thread attach or remove
					Thread.sleep(timeWaitAttachDetach);
					// The vector is cloned so entries added while this batch runs stay queued for
					// the next wake-up. Each processed entry is removed from the shared vector on
					// its own.
					if (mvtAdjustQueueSize.size() > 0) {
						vtClone = (Vector) mvtAdjustQueueSize.clone();
					}
					if (vtClone.size() > 0) {
						for (int i = 0; i < vtClone.size(); i++) {
							Vector vAdjust = (Vector) vtClone.elementAt(i);
							mvtAdjustQueueSize.remove(vAdjust);
							//get size of attach with remove (maybe greater or less than remove size)
							int size = (Integer) vAdjust.elementAt(0);
							int realSize = size;
							Object o = vAdjust.elementAt(1);
							if (o instanceof ConcurrentLinkedQueue) {
								realSize = ((ConcurrentLinkedQueue) o).size();
							} else if (o instanceof ConcurrentHashMap) {
								realSize = getQueueSize((ConcurrentHashMap) o);
							}
							//adjust queue size, because total queue size different with real queue size
							if ((realSize - size) != 0) {
								logger.debug("Adjust queue size because attach or detach continue after remove branch:" + (size - realSize));
								adjustQueueSize(size - realSize);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * if we set message timeout and auto check it.
	 * if message timeout must delete it (if in set option)
	 * if we not check messgae so it maybe stored in queue in long time
	 * we not get message to adaptor when timeout not do anything
	 * timeout check will delete message to queue
	 *
	 */
	Thread threadTimeout = new Thread() {
		// Each sweep runs miTimeOut ms after the previous one. With 60000 ms, a message stamped
		// just after a sweep is 59999 ms old at the next sweep and is removed at the one after,
		// about 120 s later.
		public void run() {
			while (true) {
				try {
					Thread.sleep(miTimeOut);
					checkTimeout();
				} catch (Exception e) {
				}
			}
		}
	};

	private void checkTimeout() {
		checkTimeout(this);
	}

	private void checkTimeout(ConcurrentHashMap parent) {
		Set set = parent.keySet();
		Iterator itr = set.iterator();
		while (itr.hasNext()) {
			String strKey = (String) itr.next();
			Object child = parent.get(strKey);
			if (child != null) {
				if (child instanceof ConcurrentLinkedQueue) {
					checkTimeout((ConcurrentLinkedQueue) child);
				} else {
					checkTimeout((ConcurrentHashMap) child);
				}
			}
		}
	}

	/**
	 * queue.remove(msg) is used instead of poll. If a concurrent detach took the message after
	 * peek, remove returns false and the counter is not decremented twice.
	 */
	private void checkTimeout(ConcurrentLinkedQueue queue) {
		while (!queue.isEmpty()) {
			Attributable msg = (Attributable) queue.peek();
			if (miTimeOut > 0 && msg != null) {
				//update time timeout for request
				Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
				// The age must exceed miTimeOut strictly. With 60000 ms, a message stamped at t
				// expires when checked at t+60001, not at t+60000.
				if ((dt.getTime() + miTimeOut) < (new Date()).getTime()) {
					//timedout
					boolean msgExist = queue.remove(msg);
					if (msgExist) {
						// Here the return value of onMessageTimedOut is ignored. The message has
						// already been taken out of the queue.
						logger.warn("Message timeout:" + msg.getAttributes().toString());
						descQueueSize();
						onMessageTimedOut(msg);
					}
				} else {
					// head message not timed out yet, later ones are newer
					break;
				}
			} else {
				break;
			}
		}
	}

	/**
	 * Shows that ConcurrentHashMap iterators keep going while entries are put and removed, without
	 * ConcurrentModificationException.
	 */
	public static void main_test(String[] args) {
		try {
			final ConcurrentHashMap hash = new ConcurrentHashMap();
			for (int i = 0; i < 100; i++) {
				hash.put(String.valueOf(i), String.valueOf(i + 1000));
			}
			Set set = hash.keySet();
			Iterator itr = set.iterator();
			int i = 0;
			while (itr.hasNext()) {
				String strKey = (String) itr.next();
				//thread ay chay xen ngang
				hash.put(String.valueOf(i + 1000000), String.valueOf(i + 10000000));
				String msg = (String) hash.remove(strKey);
				if (msg != null) {
					System.out.println(strKey + "::" + msg.toString());
					i++;
				}
			}
			System.out.println(i);
			System.out.println(hash.toString());
			set = hash.keySet();
			itr = set.iterator();
			while (itr.hasNext()) {
				String strKey = (String) itr.next();
				//thread ay chay xen ngang
				String msg = (String) hash.remove(strKey);
				if (msg != null) {
					System.out.println(strKey + "::" + msg.toString());
					i++;
				}
			}
			Thread t1 = new Thread() {
				public void run() {
					long i = 0;
					while (true) {
						hash.put(String.valueOf(i), String.valueOf(i + 1000));
						i++;
					}
				}
			};
			Thread t2 = new Thread() {
				public void run() {
					Set set = hash.keySet();
					Iterator itr = set.iterator();
					int i = 0;
					while (itr.hasNext()) {
						String strKey = (String) itr.next();
						//thread ay chay xen ngang
						String msg = (String) hash.remove(strKey);
						if (msg != null) {
							System.out.println("t2 duyet va remove:" + strKey + "::" + msg.toString());
							i++;
							if (i % 1000 == 0) {
								System.out.println("fadfsafadlkfjalfjdfljadf" + String.valueOf(i));
								break;
							}
						}
					}
				}
			};
			Thread t3 = new Thread() {
				public void run() {
					Set set = hash.keySet();
					Iterator itr = set.iterator();
					int i = 0;
					while (itr.hasNext()) {
						String strKey = (String) itr.next();
						//thread ay chay xen ngang
						String msg = (String) hash.remove(strKey);
						if (msg != null) {
							System.out.println("t3 duyet va remove:" + strKey + "::" + msg.toString());
							i++;
						}
					}
				}
			};
			t1.start();
			t2.start();
			t3.start();
			if (!t2.isAlive()) {
				t1.destroy();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Exercises Queue rather than QueueBackup, with sample index names.
	 */
	public static void main(String[] args) {
		try {
			//kiem tra gom 2 truong
			String x = "Tran Van An";
			System.out.println(x);
			String[] mstrIndex = new String[]{"srvid", "dspid", "chnid", "xyz"};
			Queue queue = new Queue(mstrIndex);
			//kiem tra gom 3 truong
			String[] mstrIndexTest = new String[]{"srvid", "dspid", "chnid"};
			Queue queueTest = new Queue(mstrIndexTest);
			LogRecord lr = new LogRecord();
			lr.setRequest(new IPCMessage());
			lr.setAttribute("srvid", "1");
			lr.setAttribute("dspid", "1");
			lr.setAttribute("chnid", "1");
			// One record object is attached three times with its attributes changed in between.
			// Every entry refers to that same object, and its MESSAGE_DATE is stamped only once.
			queueTest.attach(lr);
			lr.setAttribute("srvid", "2");
			lr.setAttribute("dspid", "2");
			lr.setAttribute("chnid", "2");
			queueTest.attach(lr);
			lr.setAttribute("srvid", "2");
			lr.setAttribute("dspid", "2");
			lr.setAttribute("chnid", "3");
			queueTest.attach(lr);
			Map mapTest = new HashMap();
			mapTest.put("dspid", "2");
			queueTest.remove(mapTest);
			for (int i = 0; i < 100; i++) {
				LogRecord record = new LogRecord();
				record.setRequest(new IPCMessage());
				record.setAttribute("srvid", String.valueOf(i % 5));
				record.setAttribute("dspid", String.valueOf(i % 10));
				record.setAttribute("chnid", String.valueOf(i % 20));
				record.setAttribute("xyz", String.valueOf(100));
				record.setAttribute("a", String.valueOf(i));
				record.setAttribute("b", "b" + String.valueOf(i));
				record.setAttribute("c", "c" + String.valueOf(i));
				queue.attach(record);
				System.out.println("add queue:" + record.getAttributes().toString());
			}
			for (int j = 0; j < 100; j++) {
				LogRecord record = new LogRecord();
				record.setRequest(new IPCMessage());
				record.setAttribute("srvid", String.valueOf(j % 7));
				record.setAttribute("dspid", String.valueOf(j % 10));
				record.setAttribute("chnid", String.valueOf(j % 70));
				record.setAttribute("xyz", String.valueOf(100));
				record.setAttribute("a", String.valueOf(j));
				record.setAttribute("b", "b" + String.valueOf(j));
				record.setAttribute("c", "c" + String.valueOf(j));
				queue.attach(record);
				System.out.println("add queue:" + record.getAttributes().toString());
			}
			System.out.println("Queue size:" + queue.getQueueSize());
			Map map = new HashMap();
			map.put("srvid", "1");
			map.put("chnid", "29");
			map.put("xyz", "100");
			int iremove = queue.remove(map);
			System.out.println("remove " + iremove + " elements.");
			System.out.println("Queue size:" + queue.getQueueSize());
			map.clear();
			map.put("srvid", "1");
			long start = System.currentTimeMillis();
			int size = queue.getQueueSize(map);
			long cost = System.currentTimeMillis() - start;
			System.out.println("Queue size with server-id =1:" + size + ",cost=" + cost);
			map.clear();
			map.put("chnid", "1");
			int removeChnid = queue.remove(map);
			System.out.println("Remove channel-id =1:" + removeChnid + ",cost=" + cost);
			start = System.currentTimeMillis();
			size = queue.getQueueSize(map);
			cost = System.currentTimeMillis() - start;
			System.out.println("Queue size with server-id =1:" + size + ",cost=" + cost);
			System.out.println("Queue size =" + queue.getQueueSize());
			map.clear();
			map.put("srvid", "2");
			int hits = 0;
			for (int k = 0; k < 1000; k++) {
				LogRecord record = (LogRecord) queue.get(map);
				if (record != null) {
					hits++;
				}
			}
			System.out.println("server id=2:" + hits);
			System.out.println("Queue size =" + queue.getQueueSize());
			for (int m = 0; m < 1000; m++) {
				LogRecord record = (LogRecord) queue.get();
				if (record != null) {
					System.out.println(record.getAttributes().toString());
				}
			}
			//test queue thread-safe , moi phan tu vao 1 nhanh khac nhau
			//lan luot attach,remove, va detach
			String[] index = new String[]{"x", "y", "z"};
			final Queue queue1 = new Queue(index);
			queue1.setMaxQueueSize(100000);
			queue1.setAdjustQueueSize(true);
			queue1.setAutoCheckTimeout(true);
			final LogRecord record1 = new LogRecord();
			record1.setRequest(new IPCMessage());
			record1.setAttribute("x", String.valueOf(1));
			record1.setAttribute("y", String.valueOf(2));
			record1.setAttribute("z", String.valueOf(3));
			final LogRecord record = new LogRecord();
			record.setRequest(new IPCMessage());
			record.setAttribute("x", String.valueOf(4));
			record.setAttribute("y", String.valueOf(5));
			record.setAttribute("z", String.valueOf(6));
			final Map map1 = new HashMap();
			map1.put("x", "1");
			map1.put("y", "2");
			final Map map2 = new HashMap();
			map2.put("z", "3");
			final Map map3 = new HashMap();
			map3.put("z", "6");
			Thread t1 = new Thread() {
				public void run() {
					for (int i = 0; i < 10000; i++) {
						try {
							queue1.attach(record1);
							queue1.attach(record);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			};
			Thread t2 = new Thread() {
				public void run() {
					for (int i = 0; i < 10000; i++) {
						try {
							if (i == 0) {
								Thread.sleep(100);
							}
							queue1.attach(record);
							queue1.attach(record1);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			};
			Thread t3 = new Thread() {
				public void run() {
					for (int i = 0; i < 5000; i++) {
						Object o = queue1.detach(map1);
						if (o == null) i--;
					}
				}
			};
			Thread t4 = new Thread() {
				public void run() {
					for (int i = 0; i < 5000; i++) {
						Object o = queue1.detach(map2);
						if (o == null) i--;
					}
				}
			};
			Thread t5 = new Thread() {
				public void run() {
					for (int i = 0; i < 5000; i++) {
						Object o = queue1.detach(map3);
						if (o == null) i--;
					}
				}
			};
			t1.start();
			t2.start();
			// These removals run while the attach threads are active, so the counts they return
			// depend on timing.
			int removeMap1 = queue1.remove(map1);
			t3.start();
			t4.start();
			t5.start();
			//remove msg attach after map1 (attach differenet thread)
			int removeMap2 = queue1.remove(map2);
			int removeMap3 = queue1.remove(map3);
			while (t1.isAlive() || t2.isAlive() || t3.isAlive() || t4.isAlive() || t5.isAlive()) {
				Thread.sleep(3);
			}
			System.out.println("QueueSizeRemoveMap1=" + removeMap1);
			System.out.println("QueueSizeRemoveMap2=" + removeMap2);
			System.out.println("QueueSizeRemoveMap3=" + removeMap3);
			System.out.println("QueueSize=" + queue1.getQueueSize());
			System.out.println("RealQueueSize=" + queue1.getRealQueueSize());
			queue1.remove(map1);
			System.out.println("QueueSizeRemove=" + queue1.getQueueSize());
			Vector vt = new Vector();
			Vector v = new Vector();
			v.addElement("1");
			vt.addElement(v);
			// Vector.clone is shallow, so after v grows both prints show size 2.
			Vector vtClone = (Vector) vt.clone();
			v.addElement(2);
			System.out.println("Clone size:" + ((Vector) vtClone.get(0)).size());
			System.out.println("Size:" + ((Vector) vt.get(0)).size());
			ConcurrentLinkedQueue clq = new ConcurrentLinkedQueue();
			for (int n = 0; n < 1000000; n++) {
				clq.add(new Integer(n));
			}
			long startSize = System.currentTimeMillis();
			// ConcurrentLinkedQueue.size() traverses the queue, which is why the size methods here
			// cost O(n).
			int sizeSize = clq.size();
			long endSize = System.currentTimeMillis();
			System.out.println("0(n)=" + (endSize - startSize) + ",size=" + sizeSize);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
