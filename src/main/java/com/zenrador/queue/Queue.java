/*
 * Stores Attributable messages in a tree of nested ConcurrentHashMaps with a ConcurrentLinkedQueue
 * of messages at each leaf, one map level per index attribute named at construction. attach walks
 * or creates the path given by a message's index values and appends it; get peeks and detach
 * polls. Where the caller gives no value for a level, get and detach fan out over all children,
 * and at the last level they pick the leaf whose head has the earliest MESSAGE_DATE. A separate
 * counter, miQueueSize, is kept by synchronized inc/desc methods: attach checks it against the
 * maximum, and reads return early when it is not positive. remove and removeTriggerException
 * unlink a branch and hand it either to a long-running adjuster thread or to a one-off trigger
 * thread, which drains it and reconciles the counter. An optional daemon thread expires messages
 * older than miTimeOut milliseconds through the onMessageTimedOut hook.
 */
package com.zenrador.queue;

import com.zenrador.test.Message;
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
 * The queue object is the root map, so its keys are values of the first index attribute and its
 * values are either deeper maps or, for a one-level index, leaf queues.
 */
public class Queue extends ConcurrentHashMap<String, Object> {

	/**
	 * attach stores a Date under this attribute name when the message has none; leaf selection and
	 * timeout checks read it back and cast it to Date.
	 */
	public final static String MESSAGE_DATE = "MDT";

	/**
	 * Its length is the tree depth. With {"dspid","chnid"}, a message with dspid "1" and chnid "2"
	 * lands in this.get("1").get("2").
	 */
	private String mstrArrayIndex[];
	/**
	 * attach enforces the limit only when it is zero or more, so a negative value disables it and
	 * zero rejects every attach.
	 */
	private int miMaxQueueSize = 10000;
	/**
	 * Bookkeeping count, not a live count: messages still reaching unlinked branches make it drift
	 * until a trigger or adjuster pass corrects it; getRealQueueSize recounts the tree instead.
	 */
	private int miQueueSize = 0;
	/**
	 * In milliseconds; a value of zero or less turns off expiry in checkMessageTimeout and
	 * checkTimeout(queue), and it is also the timeout thread's sleep period.
	 */
	protected int miTimeOut = 60000;
	protected Logger logger = Logger.getLogger(Queue.class);
	/**
	 * Pending unlinked branches for the adjuster thread. The overridden remove matches by
	 * getNodeID instead of equals, drops only the first match, and always returns false.
	 */
	Vector<RemoveNode> mvtAdjustQueueSize = new Vector<RemoveNode>() {
		public boolean remove(Object obj) {
			RemoveNode node = (RemoveNode) obj;
			for (int i = 0; i < this.size(); i++) {
				RemoveNode nodeCompare = this.elementAt(i);
				if (node.getNodeID() == nodeCompare.getNodeID()) {
					this.remove(i);
					break;
				}
			}
			return false;
		}
	};
	/**
	 * Set by addNotifyRemove so that the adjuster's next pass skips its 100 ms wait.
	 */
	boolean mblNotifyRemove = false;
	/**
	 * Chooses whether removed branches go to the adjuster thread (true) or to a new trigger thread
	 * for each removal (false).
	 */
	private boolean mblAdjustQueueSize = false;
	/**
	 * Milliseconds: the trigger thread waits this long before its second drain, and the adjuster
	 * keeps re-draining a node until it is older than this.
	 */
	int timeWaitAttachDetach = 500;
	private boolean autoCheckTimeout = true;

	public Queue(String strIndex[]) {
		// The array is kept as given and getIndexKey returns the same reference, so changing its
		// elements changes how later calls walk the tree.
		mstrArrayIndex = strIndex;
	}

	public String[] getIndexKey() {
		return mstrArrayIndex;
	}

	public int getTimeOut() {
		return miTimeOut;
	}

	public void setTimeOut(int iTimeOut) {
		this.miTimeOut = iTimeOut;
	}

	public void setAutoCheckTimeout(boolean autoCheck) {
		this.autoCheckTimeout = autoCheck;
		// A Thread can be started only once, so it starts only when not alive and the timeout is
		// positive; passing false later does not stop a running thread.
		if (autoCheckTimeout && !threadTimeout.isAlive() && miTimeOut > 0) {
			threadTimeout.setDaemon(true);
			threadTimeout.start();
		}
	}

	public void attach(Attributable msg) throws Exception {
		if (miMaxQueueSize >= 0) {
			// The limit is tested against the counter, which can be higher or lower than the
			// number of messages actually stored.
			if (getQueueSize() >= miMaxQueueSize) {
				throw new Exception("Maximum queue element ("
						+ miMaxQueueSize + ") exceeded");
			}
		}
		ConcurrentHashMap parent = this;
		Object child = parent;
		String key = null;
		for (int i = 0; i < mstrArrayIndex.length; i++) {
			// Each index value must be a String; a null value rejects the message before anything
			// is enqueued at the remaining levels.
			key = (String) msg.getAttribute(mstrArrayIndex[i]);
			if (key == null) {
				throw new Exception("You cann't attach message haven't attribute in Index Queue");
			}
			child = parent.get(key);
			if (child == null) {
				// Creation is double-checked under the parent's monitor, so two attaches with a
				// new key cannot both put a fresh node and lose one of them. At level 0 the parent
				// is this queue, which is also the monitor the counter methods lock.
				synchronized (parent) {
					if (i == (mstrArrayIndex.length - 1)) {
						// The date is stamped only if absent, so a caller-supplied date is kept
						// and decides where this message ranks when get or detach picks the
						// earliest leaf.
						Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
						if (dt == null) {
							msg.setAttribute(MESSAGE_DATE, new Date());
						}
						child = parent.get(key);
						if (child == null) {
							ConcurrentLinkedQueue end = new ConcurrentLinkedQueue();
							end.add(msg);
							// The put happens while the lock is held, so a thread waiting on the
							// same parent sees the new leaf on its re-check and appends to it.
							parent.put(key, end);
						} else {
							((ConcurrentLinkedQueue) child).add(msg);
						}
					} else {
						child = parent.get(key);
						if (child == null) {
							child = new ConcurrentHashMap();
							parent.put(key, child);
						}
						parent = (ConcurrentHashMap) child;
					}
				}
			} else{
				// The path already exists, so the lock is skipped; it only guards creation of new
				// nodes.
				if (i == (mstrArrayIndex.length - 1)) {
					Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
					if (dt == null) {
						msg.setAttribute(MESSAGE_DATE, new Date());
					}
					((ConcurrentLinkedQueue) child).add(msg);
				}
				else{
					parent = (ConcurrentHashMap) child;
				}
			}
		}
		// The counter goes up only after the enqueue, so a reader can briefly find the message
		// while the counter still excludes it.
		incQueueSize();
	}

	public Attributable detach(Map mapAttribute) {
		// A null map counts as no values given, which makes detach take the earliest message it
		// finds.
		if (mapAttribute == null) {
			mapAttribute = new HashMap();
		}
		return detach(mapAttribute, mstrArrayIndex, this);
	}

	/**
	 * Walks the index level by level. For index {"dspid","chnid"} and map {chnid:"2"}, level 0 has
	 * no value, so the method recurses into each dspid child with index {"chnid"} and returns the
	 * first successful poll in key-iteration order, not the earliest one overall.
	 */
	private Attributable detach(Map mapAttribute, String[] strArrayIndex,
			ConcurrentHashMap parent) {

		// This shortcut uses the counter, so a counter that has drifted to zero or below hides
		// messages that are still stored.
		if (miQueueSize <= 0) {
			return null;
		}
		String key = null;
		Object child = parent;
		int length = strArrayIndex.length;
		for (int i = 0; i < length; i++) {
			key = (String) mapAttribute.get(strArrayIndex[i]);
			if (key != null) {
				child = parent.get(key);
				// Check exist HashMap or Queue
				if (child == null) {
					return null;
				}
				// if reach the end queue key
				if (i == length - 1) {
					Attributable result = (Attributable) ((ConcurrentLinkedQueue) child)
							.poll();
					if (result != null) {
						descQueueSize();
						// The expiry check runs after removal, so with the default hook an expired
						// message is gone and the caller receives null.
						result = checkMessageTimeout(result);
					}
					return result;
				}
				parent = (ConcurrentHashMap) child;
			} else {
				if (i == length - 1) {
					Attributable result = removeFirstElelement(parent);
					if (result != null) {
						descQueueSize();
						result = checkMessageTimeout(result);
					}
					return result;
				}
				// The remaining index names become the index for the recursive call one level
				// down.
				String indexChild[] = new String[length - (i + 1)];
				System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length
						- (i + 1));

				// The key-set iterator is weakly consistent, so branches added or removed during
				// the scan may or may not be visited.
				Set set = parent.keySet();
				for (Iterator itr = set.iterator(); itr.hasNext();) {
					String strKey = (String) itr.next();
					ConcurrentHashMap queue = (ConcurrentHashMap) parent.get(strKey);
					if (queue != null) {
						Attributable result = detach(mapAttribute, indexChild,
								queue);
						if (result != null) {
							return result;
						}
					}
				}

				return null;
			}
		}
		return null;
	}

	/**
	 * Scans only the leaves under one map and peeks at each head. minDate starts 10 s in the
	 * future, so heads dated later than that are never chosen. Example: heads dated now-5 s under
	 * "a" and now-1 s under "b" pick "a".
	 */
	private Attributable removeFirstElelement(ConcurrentHashMap<String, ConcurrentLinkedQueue> parent) {
		Set set = parent.keySet();
		Iterator itr = set.iterator();
		Date minDate = new Date(System.currentTimeMillis() + 10000);
		String earlyKey = null;

		while (itr.hasNext()) {
			
			String strKey = (String) itr.next();
			ConcurrentLinkedQueue queue = parent.get(strKey);
			Attributable msg = null;
			if (queue != null) {
				msg = (Attributable) queue.peek();
			} else {
				continue;
			}
			if (msg != null) {
				Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
				if (dt.before(minDate)) {
					earlyKey = strKey;
					minDate = dt;
				}
			}

		}
		if (earlyKey != null) {
			// Another thread may poll between the peek above and this poll, so the message
			// returned can be a later one or null; null too if the leaf was removed meanwhile.
			ConcurrentLinkedQueue queue = parent.get(earlyKey);
			return queue != null ? (Attributable) queue.poll() : null;
		} else {
			return null;
		}

	}

	/**
	 * Uses the same earliest-head scan as removeFirstElelement but returns the peeked message
	 * itself and leaves it in its leaf.
	 */
	private Attributable getFirstElelement(ConcurrentHashMap<String, ConcurrentLinkedQueue> parent) {
		Set set = parent.keySet();
		Iterator itr = set.iterator();
		Date minDate = new Date(System.currentTimeMillis() + 10000);
		Attributable earlyMessage = null;

		while (itr.hasNext()) {
			String strKey = (String) itr.next();
			ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue) parent
					.get(strKey);
			Attributable msg = queue != null ? (Attributable) queue.peek() : null;
			if (msg != null) {

				Date dt = (Date) msg.getAttribute(MESSAGE_DATE);

				if (dt.before(minDate)) {
					earlyMessage = msg;
					minDate = dt;
				}
			}
		}
		return earlyMessage;
	}
	
	private Attributable checkMessageTimeout(Attributable msg) {
		if (miTimeOut > 0) {
			Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
			// A message expires when its age is strictly greater than miTimeOut; with 60000 ms, a
			// message stamped 61 s ago is 1000 ms over and goes to the hook.
			if ((dt.getTime() + miTimeOut) < (new java.util.Date()).getTime()) {
				msg = onMessageTimedOut(msg);
			}
		}
		return msg; 
	}

	public Attributable get() {
		// An empty map means no level has a value, so the earliest head of the first non-empty
		// branch found is returned without removing it.
		Map map = new HashMap();
		return get(map);
	}

	public Attributable get(Map mapAttribute) {	
		if (mapAttribute == null) {
			mapAttribute = new HashMap();
		}
		return get(mapAttribute, mstrArrayIndex, this);
	}

	/**
	 * Same walk as the private detach, but it uses peek and never changes the counter.
	 */
	private Attributable get(Map mapAttribute, String[] strArrayIndex,
			ConcurrentHashMap parent) {
		if (miQueueSize <= 0) {
			return null;
		}
		String key = null;
		Object child = parent;

		int length = strArrayIndex.length;
		for (int i = 0; i < length; i++) {
			key = (String) mapAttribute.get(strArrayIndex[i]);
			if (key != null) {
				child = parent.get(key);
				// Check exist HashMap or Queue
				if (child == null) {
					return null;
				}

				// if reach the end queue key
				if (i == length - 1) {
					Attributable result = (Attributable) ((ConcurrentLinkedQueue) child)
							.peek();
					if (result != null) {
						result = checkMessageTimeout(result);
					}
					return result;
				}

				parent = (ConcurrentHashMap) child;
			} else {
				if (i == length - 1) {
					Attributable result = getFirstElelement(parent);
					if (result != null) {
						result = checkMessageTimeout(result);
					}
					return result;
				}

				String indexChild[] = new String[length - (i + 1)];
				System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length
						- (i + 1));

				Set set = parent.keySet();
				for (Iterator itr = set.iterator(); itr.hasNext();) {
					String strKey = (String) itr.next();
					ConcurrentHashMap queue = (ConcurrentHashMap) parent.get(strKey);
					if (queue != null) {
						Attributable result = get(mapAttribute, indexChild,
								queue);
						if (result != null) {
							return result;
						}
					}
				}

				return null;
			}
		}
		return null;
	}

/*******************************************************************************************************************************
 * Ham kiem tra tra ve kich thuoc cac message matching voi cac param
 ******************************************************************************************************************************/
	public int getQueueSize(Map mapAttribute) {
		// The whole count comes from walking the tree; the counter is consulted only to return
		// early.
		return getQueueSize(mapAttribute, mstrArrayIndex, this, false);
	}

	/**
	 * checkExistBefore becomes true once any given value matched. When the last level has no
	 * value, the subtree is counted only if an earlier value matched. Example with
	 * {"dspid","chnid"}: {} gives 0, not the total; {dspid:"1"} counts every leaf under "1".
	 */
	private int getQueueSize(Map mapAttribute, String[] strArrayIndex,
			ConcurrentHashMap parent, boolean checkExistBefore) {
		if (miQueueSize <= 0) {
			// When the counter is zero or negative, that counter value is returned as the size.
			return miQueueSize;
		}
		String key = null;
		Object child = parent;

		int length = strArrayIndex.length;
		for (int i = 0; i < length; i++) {
			key = (String) mapAttribute.get(strArrayIndex[i]);
			if (key != null) {
				child = parent.get(key);
				// Check exist HashMap or Queue
				if (child == null) {
					return 0;
				} else {
					checkExistBefore = true;
				}

				// if reach the end queue key
				if (i == length - 1) {
					return child != null ? ((ConcurrentLinkedQueue) child).size()
							: 0;
				}
				parent = (ConcurrentHashMap) child;
				continue;
			} else {
				if (i == length - 1) {
					if (checkExistBefore) {
						return getQueueSize(parent);
					} else {
						return 0;
					}
				}

				String indexChild[] = new String[length - (i + 1)];
				System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length
						- (i + 1));

				Set set = parent.keySet();
				int size = 0;
				for (Iterator itr = set.iterator(); itr.hasNext();) {
					String strKey = (String) itr.next();
					ConcurrentHashMap queue = (ConcurrentHashMap) parent.get(strKey);
					if (queue != null) {
						size += getQueueSize(mapAttribute, indexChild, queue,
								checkExistBefore);
					}
				}
				return size;
			}
		}
		return 0;
	}

	/**
	 * Counts all messages under a map recursively, treating a ConcurrentLinkedQueue as a leaf and
	 * anything else as a nested map.
	 */
	private int getQueueSize(ConcurrentHashMap parent) {
		Set set = parent.keySet();
		int size = 0;
		for (Iterator itr = set.iterator(); itr.hasNext();) {
			String strKey = (String) itr.next();
			Object queue =  parent.get(strKey);
			if (queue != null) {
				if (queue instanceof ConcurrentLinkedQueue) {
					size += ((ConcurrentLinkedQueue) queue).size();
				} else {
					size += getQueueSize((ConcurrentHashMap) queue);
				}
			}
		}
		return size;
	}

	// Notifies removed messages in background (when there is a reason) and corrects the counter
	// for messages attached or detached while the branch was being removed
	private void trigger(final Object object, final Exception exReason,
			final int iRealSize) {
		// iRealSize is the amount already subtracted from the counter. Example: 5 subtracted, the
		// first drain finds 7 because two attaches reached the unlinked branch, so the counter is
		// adjusted by -2; finding 3 because detaches took two (and decremented already) adjusts by
		// +2.
		Thread th = new Thread() {
			public void run() {
				int iTotalRemove = 0;
				iTotalRemove += removeAdvance(object);
				if ((iRealSize - iTotalRemove) != 0) {
					logger
							.debug("Adjust queue size because attach or detach continue after remove trigger ex branch:"
									+ object.toString()
									+ ":"
									+ (iRealSize - iTotalRemove));
					adjustQueueSize(iRealSize - iTotalRemove);
				}
				try{
					// The pause gives attaches that were still on their way into the unlinked
					// branch time to finish, so the second drain can catch them.
					Thread.sleep(timeWaitAttachDetach);
				}catch(InterruptedException ex){
				
				}
				// Anything drained on this second pass arrived after the first one and was never
				// subtracted, so its count is subtracted directly.
				iTotalRemove= removeAdvance(object);
				if ((iTotalRemove) != 0) {
					logger
							.debug("Retry adjust queue size because attach or detach continue after remove trigger ex branch:"
									+ object.toString()
									+ ":"
									+ iTotalRemove);
					descQueueSize( iTotalRemove);
				}
			
			}

			// Leaf queues are polled until empty and the hook is called only when a reason exists;
			// a bare Attributable is passed to the hook even when the reason is null.
			private int removeAdvance(Object parent){
				int iSize = 0;
				if (parent instanceof ConcurrentLinkedQueue) {
					ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent;
					while (clq.size() > 0) {
						Attributable msg = (Attributable) clq.poll();
						if (exReason != null) {
							onRemoveMessage(msg,exReason);
						}
						iSize++;
					}
									
				} else if (parent instanceof ConcurrentHashMap) {
					ConcurrentHashMap hash = (ConcurrentHashMap) parent;
					Set set = hash.keySet();
					Iterator itr = set.iterator();
					while (itr.hasNext()) {
						String strKey = (String) itr.next();
						Object queue = hash.get(strKey);
						if (queue != null) {
							iSize += removeAdvance(queue);
						}
					}	
				}
				else if(parent instanceof Attributable) {
					onRemoveMessage((Attributable)parent, exReason);
					iSize++;
				}
				return iSize;
			}

		};
		th.setDaemon(true);
		th.start();
	}

	public int remove(Map mapAttribute) {
		// Returns how many messages the unlinked branch held when measured; the counter and the
		// draining are handled through addNotifyRemove.
		return remove(mapAttribute, mstrArrayIndex, this, false);
	}

	/**
	 * With index {"dspid","chnid"}: {dspid:"1",chnid:"1"} unlinks that leaf; {dspid:"1"} unlinks
	 * the root's "1" subtree; {chnid:"2"} fans out and unlinks leaf "2" under every dspid; {}
	 * removes nothing and returns 0.
	 */
	private int remove(Map mapAttribute, String[] strArrayIndex,
			ConcurrentHashMap parent, boolean checkExistBefore) {
		if (miQueueSize <= 0) {
			return miQueueSize;
		}
		String key = null;
		String pkey = key;
		// pparent and pkey track the map that holds the current subtree and its key, so that the
		// whole subtree can be unlinked once no later level has a value.
		ConcurrentHashMap pparent = parent;
		Object child = parent;

		int length = strArrayIndex.length;
		for (int i = 0; i < length; i++) {
			key = (String) mapAttribute.get(strArrayIndex[i]);
			if (key != null) {
				child = parent.get(key);
				// Check exist HashMap or Queue
				if (child == null) {
					return 0;
				} else {
					checkExistBefore = true;
				}

				// if reach the end queue key
				if (i == length - 1) {
					// The leaf is unlinked before its size is read, so messages appended to it
					// afterwards are not counted here; the trigger or adjuster pass picks them up.
					ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent
							.remove(key);
					int iremove = clq != null ? clq.size() : 0;
					addNotifyRemove(clq, iremove);
					return iremove;
				}
				pkey = key;
				pparent = parent;
				parent = (ConcurrentHashMap) child;
				continue;
			} else {
				if (i == length - 1) {
					if (checkExistBefore) {
						// The subtree is unlinked before it is counted, so new attaches build a
						// fresh path instead of adding to the branch being drained.
						pparent.remove(pkey);
						int iremove = getQueueSize(parent);
						addNotifyRemove(parent, iremove);
						return iremove;
					}
					return 0;
				}
				String indexChild[] = new String[length - (i + 1)];
				System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length
						- (i + 1));
				// True means no deeper level has a value, so everything under this map matches and
				// is unlinked as one branch.
				if (checkExistKeyMap(indexChild, mapAttribute)) {
					if (checkExistBefore) {
						pparent.remove(pkey);
						int iremove = getQueueSize(parent);
						addNotifyRemove(parent, iremove);
						return iremove;
					}
					return 0;
				}
				int totalSize = 0;

				ConcurrentHashMap hash = parent;
				Set set = hash.keySet();
				for (Iterator itr = set.iterator(); itr.hasNext();) {

					String strKey = (String) itr.next();
					ConcurrentHashMap c = (ConcurrentHashMap) hash.get(strKey);
					if (c != null) {
						totalSize += remove(mapAttribute, indexChild, c,
								checkExistBefore);
					}
				}
				return totalSize;
			}
		}
		return 0;
	}

	/**
	 * Returns true when none of the names has a non-null value in the map; an empty array gives
	 * true.
	 */
	private boolean checkExistKeyMap(String[] arrayIndex, Map map) {
		for (int i = 0; i < arrayIndex.length; i++) {
			
			Object o = map.get(arrayIndex[i]);
			if (o != null) {
				return false;
			}
		}
		return true;
	}

	public int removeTriggerException(Map mapAttribute, final Exception exReason) {
		// Matching is the same as in remove, but each drained message is passed to onRemoveMessage
		// together with exReason.
		return removeTriggerException(mapAttribute, mstrArrayIndex, this, false,
				exReason);
	}
	private int removeTriggerException(Map mapAttribute, String[] strArrayIndex,
			ConcurrentHashMap parent, boolean checkExistBefore,
			final Exception exReason) {
		if (miQueueSize <= 0) {
			return miQueueSize;
		}
		String key = null;
		String pkey = key;
		ConcurrentHashMap pparent = parent;
		Object child = parent;

		int length = strArrayIndex.length;
		for (int i = 0; i < length; i++) {
			key = (String) mapAttribute.get(strArrayIndex[i]);
			if (key != null) {
				child = parent.get(key);
				// Check exist HashMap or Queue
				if (child == null) {
					return 0;
				} else {
					checkExistBefore = true;
				}

				// if reach the end queue key
				if (i == length - 1) {
					ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent
							.remove(key);
					int iremove = clq != null ? clq.size() : 0;
					addNotifyRemove(clq, exReason, iremove);
					return iremove;
				}
				pkey = key;
				pparent = parent;
				parent = (ConcurrentHashMap) child;
				continue;
			} else {
				if (i == length - 1) {
					if (checkExistBefore) {
						pparent.remove(pkey);
						int iremove = getQueueSize(parent);
						addNotifyRemove(parent, exReason, iremove);
						return iremove;
					}
					return 0;
				}
				String indexChild[] = new String[length - (i + 1)];
				System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length
						- (i + 1));
				if (checkExistKeyMap(indexChild, mapAttribute)) {
					if (checkExistBefore) {
						pparent.remove(pkey);
						int iremove = getQueueSize(parent);
						addNotifyRemove(parent, exReason, iremove);
						return iremove;
					}
					return 0;
				}
				int totalSize = 0;
				ConcurrentHashMap hash = parent;
				Set set = hash.keySet(); 
				for (Iterator itr = set.iterator(); itr.hasNext();) {
					String strKey = (String) itr.next();
					ConcurrentHashMap c = (ConcurrentHashMap) hash.get(strKey);
					if (c != null) {
						totalSize += removeTriggerException(mapAttribute,
								indexChild, c, checkExistBefore, exReason);
					}
				}
				return totalSize;
			}
		}
		return 0;
	}

	protected boolean matchAttributes(Map mapSrc, Map mapDest) {
		// Checks all keys, including the index attributes.
		return matchAttributes(mapSrc, mapDest, true);
	}

	/**
	 * Every non-null value in mapDest must match mapSrc: a Vector matches when it contains the
	 * source value, an empty String matches anything, otherwise identity or equals is used.
	 * Example: dest {type:["A","B"]} and src {type:"B"} match. A null mapDest matches.
	 */
	protected boolean matchAttributes(Map mapSrc, Map mapDest, boolean bCheckAll) {
		boolean bRetVal = true;
		Map.Entry mEntry;
		if (mapDest != null) {
			Iterator iterator = mapDest.entrySet().iterator();
			while (iterator.hasNext()) {
				mEntry = (Map.Entry) iterator.next();
				String strKey = (String) mEntry.getKey();
				// With bCheckAll false, the index attribute names are skipped, since the tree path
				// already selects on them.
				if (!bCheckAll && !(shouldCheckKey(strKey))) {
					continue;
				}
				Object objValue = mEntry.getValue();
				if (objValue != null) {
					Object obj = mapSrc.get(strKey);
					boolean bMatched = false;
					if (objValue instanceof Vector) {
						bMatched = ((Vector) objValue).indexOf(obj) >= 0;
					} else if (objValue instanceof String) {
						if (((String) objValue).equals("")) {
							bMatched = true;
						}
					}
					if (!bMatched && (objValue != obj)
							&& !objValue.equals(obj)) {
						bRetVal = false;
						break;
					}
				}
			}
		}
		return bRetVal;
	}

	protected boolean shouldCheckKey(String strKey) {
		// Returns false only for names in the index array.
		boolean bRetVal = true;
		for (int iIndex = 0; iIndex < mstrArrayIndex.length; iIndex++) {
			if (mstrArrayIndex[iIndex].equals(strKey)) {
				bRetVal = false;
				break;
			}
		}
		return bRetVal;
	}

	public Attributable detach() {
		// Removes the earliest message found with no values given, as detach(Map) does with an
		// empty map.
		Map map = new HashMap();
		return detach(map);
	}

	protected Attributable onMessageTimedOut(Attributable msg) {
		// Default expiry hook; returning null makes get and detach yield null for an expired
		// message, and checkTimeout ignores the return value.
		return null;
	}

	/**
	 * Default no-op; it receives every message drained from a branch removed with a reason.
	 */
	protected void onRemoveMessage(Attributable msg, Exception excReason) {
	}

	public int getQueueSize() {
		// Returns the counter, which can differ from getRealQueueSize while branches are being
		// drained.
		return miQueueSize;
	}

	public int getRealQueueSize() {
		return getQueueSize(this);
	}

	public int getMaxQueueSize() {
		return miMaxQueueSize;
	}

	public void setMaxQueueSize(int iMaxQueueSize) {
		this.miMaxQueueSize = iMaxQueueSize;
	}

	/**
	 * Prints one line per child key, indented by a tab per level; at the last index level it
	 * prints the key followed by the child count.
	 */
	private String toString(Index idx, int iLevel, String strTab) {
		StringBuffer str = new StringBuffer();
		for (int iIndex = 0; iIndex < idx.mvtChild.size(); iIndex++) {
			Index idxChild = (Index) idx.mvtChild.elementAt(iIndex);
			str.append(strTab);
			str.append(idxChild.mobjKey);
			if (iLevel >= mstrArrayIndex.length - 1) {
				str.append(":");
				str.append(idxChild.mvtChild.size());
				str.append("\r\n");
			} else {
				str.append("\r\n");
				str.append(toString(idxChild, iLevel + 1, strTab + "\t"));
			}
		}
		return str.toString();
	}

	public synchronized void adjustRealQueueSize(int realSize) {
		// Overwrites the counter, for example with the result of getRealQueueSize.
		miQueueSize = realSize;
	}

	private String convertArrayToString(String arr[]) {
		// Joins the elements, each followed by one space: {"a","b"} gives "a b ".
		if (arr == null || arr.length == 0) {
			return "";
		}
		String s = "";
		for (int i = 0; i < arr.length; i++) {
			s += arr[i] + " ";
		}
		return s;
	}

	public synchronized void incQueueSize() {
		// Every counter update is synchronized on this queue, so concurrent increments and
		// decrements are not lost.
		miQueueSize++;
	}

	public synchronized void descQueueSize() {
		miQueueSize--;
	}

	public synchronized void incQueueSize(int incValue) {
		miQueueSize += incValue;
	}

	public synchronized void descQueueSize(int descValue) {
		miQueueSize -= descValue;
	}

	public synchronized void adjustQueueSize(int adjustValue) {
		// Behaves like incQueueSize(int); a negative value lowers the counter.
		miQueueSize += adjustValue;
	}

	public void setTimeWaitAttachDetach(int wait) {
		timeWaitAttachDetach = wait;
	}

	private void addNotifyRemove(Object oRemove, int iSizeDesc) {
		// A null branch, for instance a leaf that vanished between the lookup and the removal,
		// leaves the counter unchanged.
		if (oRemove == null) {
			return;
		}
		if (this.mblAdjustQueueSize) {
			RemoveNode node = new RemoveNode(oRemove);
			// In adjust mode the counter is not reduced here; the adjuster subtracts what it
			// actually drains. Vector's own methods lock the vector, the same monitor used for the
			// wakeup below.
			this.mvtAdjustQueueSize.addElement(node);
			synchronized (mvtAdjustQueueSize) {
				mblNotifyRemove = true;
				mvtAdjustQueueSize.notifyAll();
			}
		} else {
			descQueueSize(iSizeDesc);
			// The trigger thread drains the unlinked branch, notifying no one, and corrects the
			// counter for attaches that still add to it.
			trigger(oRemove, null, iSizeDesc);
		}
	}

	private void addNotifyRemove(Object oRemove, final Exception triggerEx,
			int iSizeDesc) {
		if (oRemove == null) {
			return;
		}
		if (this.mblAdjustQueueSize) {
			RemoveNode node = new RemoveNode(oRemove, triggerEx);
			this.mvtAdjustQueueSize.addElement(node);
			synchronized (mvtAdjustQueueSize) {
				mblNotifyRemove = true;
				mvtAdjustQueueSize.notifyAll();
			}
		} else {
			descQueueSize(iSizeDesc);
			trigger(oRemove, triggerEx, iSizeDesc);
		}
	}

	public void setAdjustQueueSize(boolean blAdjustQueueSize) {
		// Turning the flag off leaves the thread running and already queued nodes are still
		// drained, while new removals go to trigger threads.
		this.mblAdjustQueueSize = blAdjustQueueSize;
		if (this.mblAdjustQueueSize && !this.threadAdjustQueueSize.isAlive()) {
			threadAdjustQueueSize.setDaemon(true);
			this.threadAdjustQueueSize.start();
		}
	}

	/**
	 * Long-running drainer used in adjust mode; it subtracts from the counter exactly the messages
	 * it removes from unlinked branches.
	 */
	private Thread threadAdjustQueueSize = new Thread() {
		public void run() {

			while (true) {
				try {
					synchronized (mvtAdjustQueueSize) {
						// Blocks until a removal notification, unless a removal is already pending.
						if (mvtAdjustQueueSize.isEmpty()) {
							mvtAdjustQueueSize.wait();
						}
					}
					Vector<RemoveNode> vtClone = new Vector<RemoveNode>();
					logger.debug("Thread adjust have been notify");
					// Works on a clone so that nodes removed during the pass do not disturb
					// iteration. Each node is drained on every pass, catching late attaches, until
					// it is older than timeWaitAttachDetach; it is then dropped from the pending
					// list but drained once more in that pass.
					while (mvtAdjustQueueSize.size() > 0) {
						vtClone = (Vector<RemoveNode>) mvtAdjustQueueSize.clone();
						for (int i = 0; i < vtClone.size(); i++) {
							RemoveNode node = vtClone.elementAt(i);			
							int realSize = 0;
							if (System.currentTimeMillis()-node.getFirstTime() > timeWaitAttachDetach) {
								mvtAdjustQueueSize.remove( node);
							} 
							realSize = removeAction(node);
							if (realSize != 0) {
								logger
										.debug("Decrease queue size because of remove branch:"
												+ realSize);
								descQueueSize(realSize);
							}
						}

						// Between passes it waits up to 100 ms, unless a new removal set the flag,
						// in which case the next pass starts at once.
						if (!mblNotifyRemove) {
							synchronized (mvtAdjustQueueSize) {
								mvtAdjustQueueSize
										.wait(100);
							}
						} else {
							mblNotifyRemove = false;
						}

					}

				} catch (Exception ex) {
				}
			}
		}

	private int removeAction(RemoveNode node) {
		// With a reason, each message goes to the hook; otherwise the branch is drained silently.
		if (node.getTriggerException() != null) {
			return sendMessage(node.getObject(), node.getTriggerException());
		} else {
			return removeActionSimple(node.getObject());
		}
	}

		// Only leaf queues and nested maps are counted; any other object gives 0.
		private int removeActionSimple(Object parent) {
			int size = 0;
			if (parent instanceof ConcurrentLinkedQueue) {
				ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent;
				while (clq.size() > 0) {
					clq.poll();
					size++;
				}
				return size;
			} else if (parent instanceof ConcurrentHashMap) {
				ConcurrentHashMap hash = (ConcurrentHashMap) parent;
				Set set = hash.keySet();
				Iterator itr = set.iterator();
				while (itr.hasNext()) {
					String strKey = (String) itr.next();
					Object queue = hash.get(strKey);
					if (queue != null) {
						size += removeActionSimple(queue);
					}
				}
				return size;
			}
			return size;
		}

		// Mirrors removeAdvance in the trigger thread: polls every leaf, passes each message to
		// onRemoveMessage, and counts it; a bare Attributable counts as one.
		private int sendMessage(Object parent, final Exception exReason) {
			int totalSize = 0;
			if (parent instanceof ConcurrentLinkedQueue) {
				ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent;
				while (clq.size() > 0) {
					Attributable msg = (Attributable) clq.poll();
					onRemoveMessage(msg, exReason);
					totalSize++;
				}

			} else if (parent instanceof ConcurrentHashMap) {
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
			} else if (parent instanceof Attributable) {
				onRemoveMessage((Attributable) parent, exReason);
				totalSize++;
			}
			return totalSize;
		}
	};

	/**
	 * Main thread for schedule check timeout
	 */
	Thread threadTimeout = new Thread() {
		// Sweeps the whole tree once per miTimeOut interval; exceptions are swallowed and the loop
		// continues.
		public void run() {
			while (true) {
				try {
					Thread.sleep(miTimeOut);
					checkTimeout();

				} catch (Exception ex) {

				}
			}
		}
	};

	final void checkTimeout() {
		checkTimeout(this);
	}
	/**
	 * Recurses through maps and hands each leaf queue to the per-queue check.
	 */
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

	protected void checkTimeout(ConcurrentLinkedQueue queue) {
		// Only heads are checked, and the loop stops at the first head that has not expired, so an
		// expired message behind a newer one waits until it reaches the head.
		while (miTimeOut > 0 && !queue.isEmpty()) {
			Attributable msg = (Attributable) queue.peek();
			Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
			if ((dt.getTime() + miTimeOut) < (new java.util.Date()).getTime()) {
				
				// remove returns false when a concurrent detach already took this message, so the
				// counter is decremented only once for it.
				boolean msgExist = queue.remove(msg);
				if (msgExist) {
					
					logger.warn("Message timeout:"
							+ msg.getAttributes().toString());
					descQueueSize();
					onMessageTimedOut(msg);
				}

			} else {
				break;
			}
		}
	}

	public static void main_test(String arg[]) {
		// Experiments with modifying a ConcurrentHashMap while iterating its key set, first in one
		// thread and then with three threads putting and removing concurrently.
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
						String msg = (String) hash.remove(strKey);
						if (msg == null) {
							continue;
						} else {
							System.out.println("t2 duyet va remove:" + strKey
									+ "::" + msg.toString());
							i++;
						}

						if (i % 1000 == 0) {
							System.out
									.println("fadfsafadlkfjalfjdfljadf"
											+ String.valueOf(i));
							break;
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
						String msg = (String) hash.remove(strKey);
						if (msg != null) {
							System.out.println("t3 duyet va remove:" + strKey
									+ "::" + msg.toString());
							i++;
						}
					}

				}
			};
			t1.start();
			t2.start();
			t3.start();

			// This check runs right after the threads are started.
			if (!t2.isAlive()) {
				t1.destroy();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void main(String arg[]) {

		try {
			final ConcurrentHashMap mapTest = new ConcurrentHashMap();
			mapTest.put("abc", "1");
			Thread t1 = new Thread() {
				public void run() {
					try {
						synchronized (mapTest) {
							for (int i = 0; i < 100; i++) {
								System.out.println("add " + i);
								mapTest.put(new Integer(i), new Integer(i));
								try {
									Thread.sleep(100);
								} catch (InterruptedException ex) {

								}
							}

							while (true) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException ex) {

								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			};

			Thread t2 = new Thread() {
				public void run() {
					try {
						while (true) {
							ConcurrentHashMap map = mapTest;
							for (int i = 0; i < mapTest.size(); i++) {
								System.out.println("remove " + i);
								mapTest.remove(new Integer(i));
								try {
									Thread.sleep(100);
								} catch (InterruptedException ex) {

								}
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException ex) {

							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			t1.start();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {

			}
			t2.start();
			System.out.println("size" + mapTest.size());
		} catch (Exception ex) {

		}
	}

	public static void main_test3(String arg[]) {

		try {
			Queue queue = new Queue(new String[] { "dspid", "chnid" });
			queue.setTimeOut(100000);
			queue.setAutoCheckTimeout(true);
			Message message1 = new Message();
			message1.setAttribute("dspid", "1");
			message1.setAttribute("chnid", "1");
			queue.attach(message1);
			Message message2 = new Message();
			message2.setAttribute("dspid", "1");
			message2.setAttribute("chnid", "2");
			queue.attach(message2);
			final ConcurrentLinkedQueue clq = new ConcurrentLinkedQueue();
			// The run body would attach a third message under dspid "1" and chnid "2" after 50 s.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(50000);
						Message message2 = new Message();
						message2.setAttribute("dspid", "1");
						message2.setAttribute("chnid", "2");
						queue.attach(message2);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			Thread t3 = new Thread() {
				public void run() {
					try {
						// t3 holds clq's monitor indefinitely; main's clq.add still proceeds,
						// since ConcurrentLinkedQueue does not lock that monitor.
						synchronized (clq) {
							while (true) {
								System.out.println("yyy");
								Thread.sleep(5000);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			new Thread() {
				public void run() {
					// The run body detaches by chnid alone, which fans out over every dspid, then
					// removes the dspid "1"/chnid "1" leaf and prints the counter after each step.
					try {
						Map map = new HashMap();
						map.put("chnid", "2");
						Object detached = queue.detach(map);
						System.out.println("Fss Queue size=" 
								+ queue.getQueueSize());

						map.put("chnid", "1");
						detached = queue.detach(map);
						System.out.println("Fss Queue size=" 

								+ queue.getQueueSize());

						map.put("dspid", "1");
						map.put("chnid", "1");
						queue.remove(map);
						System.out.println("Fss Queue size=" 

								+ queue.getQueueSize());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			t3.start();
			Thread.sleep(2500);
			clq.add("1");

			System.out.println("xxx");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
