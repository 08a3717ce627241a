/*
 * A multi-level index queue for Attributable messages. This map is the root of a tree of nested
 * ConcurrentHashMaps, one level per index attribute name given to the constructor, and each
 * deepest level holds a ConcurrentLinkedQueue of messages that share the same index values. attach
 * walks the tree by the message's values, creating levels as needed, and appends the message.
 * detach, get, getQueueSize, remove and removeTriggerException walk the tree with a map of
 * attribute values; where a level's value is absent they either pick the oldest head among leaf
 * queues or recurse into every child. A separately kept counter, changed only through the
 * synchronized inc/desc methods, enforces the maximum and lets lookups return early when it is
 * zero or below.
 */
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
 * The map itself is level 0: its keys are values of the first index attribute, and its values are
 * either further maps or, when there is only one index attribute, leaf queues.
 */
public class QueueTrace extends ConcurrentHashMap<String, Object> {

	/**
	 * Attribute under which attach stamps the arrival time if the message has none; the
	 * oldest-head selection and the timeout check both read it as a java.util.Date.
	 */
	public final static String MESSAGE_DATE = "MDT";
	/**
	 * Index attribute names in level order; the array length is the tree depth, and element i
	 * names the attribute whose value keys level i.
	 */
	private String[] mstrArrayIndex;
	/**
	 * A negative value disables the limit check in attach; zero makes every attach throw, because
	 * the counter is never below zero at that check.
	 */
	private int miMaxQueueSize = 10000;
	/**
	 * Message counter kept apart from the tree contents; getRealQueueSize recounts the leaves
	 * instead, and adjustQueueSize can overwrite this value with such a recount.
	 */
	private volatile int miQueueSize = 0;
	/**
	 * Milliseconds a message may wait before checkMessageTimeout hands it to onMessageTimedOut;
	 * zero or below turns the check off.
	 */
	private int miTimeOut = 60000; // 60s
	Logger logger = Logger.getLogger(Queue.class);

	public String[] getIndexKey() {
		return mstrArrayIndex;
	}

	public int getTimeOut() {
		return miTimeOut;
	}

	public void setTimeOut(int iTimeOut) {
		this.miTimeOut = iTimeOut;
	}

	/**
	 * Dua thong tin attribute vao hang doi, TH dac biet chi co 1 key
	 * 
	 * @param msg
	 * @throws Exception
	 */
	public void attach(Attributable msg) throws Exception {
		// The limit is compared with the counter, not a recount of the tree.
		if (miMaxQueueSize >= 0) {
			// Neu kich thuoc hang doi ma vuot qua kich thuoc cho phep thi throw
			// ra ngoai de xu ly
			if (this.getQueueSize() >= miMaxQueueSize) {
				logger.error("Maximum queue element (" + miMaxQueueSize + ") exceeded");
				throw new Exception("Maximum queue element (" + miMaxQueueSize + ") exceeded");
			}
		}

		logger.debug("QueueSize=" + this.miQueueSize + ",Start attach message:" + msg.getAttributes().toString());
		// The walk starts at this root map and moves parent one level down per index attribute.
		ConcurrentHashMap parent = this;
		Object child = parent;
		String key = null;
		//Lan luot duyet qua cac attribute cua message chen vao hang doi
		for (int i = 0; i < mstrArrayIndex.length; i++) {
			// Index values must be Strings, since they are cast here and used as map keys.
			key = (String) msg.getAttribute(this.mstrArrayIndex[i]);
			// A message lacking any index attribute is rejected and the counter stays unchanged,
			// but maps already created for earlier levels of this walk remain in the tree.
			if (key == null) {
				logger.error("You cann't attach message haven't attribute in Index Queue");
				throw new Exception("You cann't attach message haven't attribute in Index Queue");
			}
			child = parent.get(key);
			if (child == null) {
				// Only the last level holds a queue; every earlier level holds maps.
				if (i == (mstrArrayIndex.length - 1)) {
					//Neu la attribute cuoi cung thi them message vao trong danh sach message cung key
					ConcurrentLinkedQueue end = new ConcurrentLinkedQueue();
					// The date is stamped only when absent, so a message attached again keeps its
					// first arrival time.
					Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
					if (dt == null)
						msg.setAttribute(MESSAGE_DATE, new java.util.Date());
					logger.debug("Create node ConcurrentLinkedQueue index= " + mstrArrayIndex[i] + ",key=" + key
							+ " and add message:" + msg.getAttributes().toString());
					end.add(msg);
					// If another thread installed a queue for this key first, putIfAbsent returns
					// that queue and the message is added to it, dropping the queue built here.
					child = parent.putIfAbsent(key, end);
					if (child != null)
						((ConcurrentLinkedQueue) child).add(msg);
				} else {
					//Neu gap key khong co trong ConcurrentHashMap thi tao moi ConccurentHashMap 
					//Lien ket ConccurentHashMap moi tao voi ConccurentHashMap truoc do theo key
					logger.debug("Create node ConcurrentHashMap index= " + mstrArrayIndex[i] + ",key=" + key);
					child = new ConcurrentHashMap();
					// Same race handling for inner levels: continue into whichever map ended up
					// stored under the key.
					Object other = parent.putIfAbsent(key, child);
					parent = (ConcurrentHashMap) (other != null ? other : child);
				}
			} else {//Neu gap key da co trong ConccurentHashMap
				// An existing child at the last level is a leaf queue. For index
				// {srvid,dspid,chnid} and message srvid=1, dspid=2, chnid=3, the message ends up
				// in this.get("1").get("2").get("3").
				if (i == (mstrArrayIndex.length - 1)) {//Neu day la lan duyet cuoi cung (attribute cuoi cung) thi them ban tin vao ong
					Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
					if (dt == null)
						msg.setAttribute(MESSAGE_DATE, new java.util.Date());
					logger.debug("Attach message:" + msg.getAttributes().toString());
					((ConcurrentLinkedQueue) child).add(msg);
				} else {
					parent = (ConcurrentHashMap) child;//Neu gap key da co trong ConcurrentHashMap thi gan ConcurrentHashMap moi cho parent va med tiep
				}
			}
		}
		// The counter is incremented once per message after it has been placed.
		incQueueSize();
		logger.debug("Increase QueueSize finished because of attach, QueueSize= " + miQueueSize);
	}

	/**
	 * Tim va lay ra message trong hang doi ma co chua cac thong tin [key,value]
	 * mapAttribute q.detach(map{gateid=1,serverid=1,hisstatus=1, ...})
	 * 
	 * @param mapAttribute
	 */
	public Attributable detach(Map mapAttribute) {
		// A null map is treated as empty, meaning no level is fixed.
		if (mapAttribute == null)
			mapAttribute = new HashMap();
		return detach(mapAttribute, mstrArrayIndex, this);
	}

	/**
	 * Removes one message matching the given values. Leading given values are followed directly.
	 * If only the last level's value is missing, the oldest head among that level's queues is
	 * taken. If more levels remain below the first missing one, each child is searched recursively
	 * with the remaining names, and the first hit in iteration order wins, not the oldest. Example
	 * with index {srvid,dspid,chnid} and map {srvid=1}: the loop stops at i=1, remaining names are
	 * {chnid}, and each dspid map under srvid 1 is searched for its oldest head.
	 */
	private Attributable detach(Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent) {
		// A counter at zero or below skips the walk; a positive counter still does not guarantee a
		// match.
		if (this.miQueueSize <= 0)
			return null;
		logger.debug("QueueSize=" + this.miQueueSize + ",Start detach with map=" + mapAttribute.toString());

		String key = null;
		Object child = parent;

		int length = strArrayIndex.length;
		int i = 0;
		for (; i < length; i++) {
			// A name that is absent from the map, or mapped to null, stops the direct walk at that
			// level.
			key = (String) mapAttribute.get(strArrayIndex[i]);
			if (key == null)
				break;
			child = parent.get(key);
			if (child == null)
				return null;
			if (i == (length - 1)) {
				Attributable result = (Attributable) ((ConcurrentLinkedQueue) child).poll();
				if (result != null) {
					descQueueSize();
					logger.debug("Decrease QueueSize=" + this.miQueueSize
							+ ".Detach with full attribute finished message:" + result.getAttributes().toString());
					// The message is already removed and counted down, so if it has expired and
					// onMessageTimedOut returns null (the default), detach returns null for it.
					result = checkMessageTimeout(result);
				}
				return result;
			} else {
				parent = (ConcurrentHashMap) child;
			}
		}
		// Reached only when the loop broke at the last level; a walk that reaches the last level
		// with a value has already returned.
		if (i == (length - 1)) {
			Attributable result = removeFirstElelement(parent);
			if (result != null) {
				descQueueSize();
				logger.debug("Decrease QueueSize=" + this.miQueueSize
						+ ".Detach with map missing one attribute finished message:" + result.getAttributes().toString());
				result = checkMessageTimeout(result);
			}
			return result;
		} else {
			// Slice of the index names below the first missing level. With length 3 and i=0 this
			// is {dspid,chnid}.
			String[] indexChild = new String[length - (i + 1)];
			System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));

			Set set = parent.keySet();
			Iterator itr = set.iterator();
			logger.debug("Detach by recursive, index child=" + this.convertArrayToString(indexChild));
			while (itr.hasNext()) {
				String strKey = (String) itr.next();
				// At least two levels remain here, so every child is a map rather than a leaf
				// queue.
				ConcurrentHashMap queue = (ConcurrentHashMap) parent.get(strKey);
				if (queue != null) {
					Attributable result = detach(mapAttribute, indexChild, queue);
					if (result != null) {
						logger.debug("Detach by recursive success, message="
								+ result.getAttributes().toString());
						return result;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Remove phan tu dau tien trong hang doi
	 */
	public Attributable removeFirstElelement(ConcurrentHashMap<String, ConcurrentLinkedQueue> parent) {
		// Picks the leaf queue whose head carries the earliest MESSAGE_DATE, then polls it. Queues
		// are only peeked during the scan, so the poll returns whatever is at the head at that
		// moment.
		Set set = parent.keySet();
		Iterator itr = set.iterator();
		// The starting bound lies 10 seconds ahead, so any head stamped up to that point can be
		// chosen.
		Date minDate = new Date(System.currentTimeMillis() + 10000);
		String earlyKey = null;
		while (itr.hasNext()) {
			String strKey = (String) itr.next();
			ConcurrentLinkedQueue queue = parent.get(strKey);
			Attributable msg = null;
			if (queue != null) {
				msg = (Attributable) queue.peek();
				if (msg != null) {
					Date dt = (Date) msg.getAttribute(QueueTrace.MESSAGE_DATE);
					// before is strict, so on equal dates the first key seen in iteration keeps
					// its place.
					if (dt.before(minDate)) {
						earlyKey = strKey;
						minDate = dt;
					}
				}
			}
		}
		if (earlyKey != null) {
			ConcurrentLinkedQueue queue = parent.get(earlyKey);
			return (queue != null) ? (Attributable) queue.poll() : null;
		} else
			return null;
	}

	/**
	 * Lay phan tu dau tien trong hang doi
	 */
	public Attributable getFirstElelement(ConcurrentHashMap<String, ConcurrentLinkedQueue> parent) {
		// Same earliest-head selection as removeFirstElelement, but the chosen message stays in
		// its queue.
		Set set = parent.keySet();
		Iterator itr = set.iterator();
		Date minDate = new Date(System.currentTimeMillis() + 10000);
		Attributable earlyMessage = null;
		while (itr.hasNext()) {
			String strKey = (String) itr.next();
			ConcurrentLinkedQueue queue = parent.get(strKey);
			Attributable msg = (queue != null) ? (Attributable) queue.peek() : null;
			if (msg != null) {
				Date dt = (Date) msg.getAttribute(QueueTrace.MESSAGE_DATE);
				if (dt.before(minDate)) {
					earlyMessage = msg;
					minDate = dt;
				}
			}
		}
		return earlyMessage;
	}

	/**
	 * Example: with a timeout of 60000 and a message stamped at 1000, a current time of 62000
	 * gives 61000 < 62000, so the message has expired; at exactly 61000 it has not.
	 */
	public Attributable checkMessageTimeout(Attributable msg) {
		if (miTimeOut > 0) {
			Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
			// The date is read without a null check; messages placed by attach always have one.
			if ((dt.getTime() + miTimeOut) < (new Date()).getTime())
				msg = this.onMessageTimedOut(msg);
		}
		return msg;
	}

	public Attributable get() {
		// An empty map fixes no level, so the search starts from the top of the tree.
		Map map = new HashMap();// key = null
		return get(map);
	}

	/**
	 * Tim kiem phan tu trong hang doi ma chua cac thong tin key pass ve
	 * 
	 * @param mapAttribute
	 * @return
	 */
	public Attributable get(Map mapAttribute) {
		if (mapAttribute == null)
			mapAttribute = new HashMap();
		return get(mapAttribute, mstrArrayIndex, this);
	}

	/**
	 * Same walk as the private detach, but it peeks, leaves the counter unchanged, and still
	 * passes the found message through checkMessageTimeout.
	 */
	public Attributable get(Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent) {
		if (this.miQueueSize <= 0)
			return null;

		String key = null;
		Object child = parent;

		int length = strArrayIndex.length;
		int i = 0;
		for (; i < length; i++) {
			key = (String) mapAttribute.get(strArrayIndex[i]);
			if (key == null)
				break;
			child = parent.get(key);
			if (child == null)
				return null;
			if (i == (length - 1)) {
				Attributable result = (Attributable) ((ConcurrentLinkedQueue) child).peek();
				if (result != null) {
					result = checkMessageTimeout(result);
				}
				return result;
			} else {
				parent = (ConcurrentHashMap) child;
			}
		}
		// As in detach, this branch is reached only when the value for the last level is missing.
		if (i == (length - 1)) {
			Attributable result = getFirstElelement(parent);
			if (result != null) {
				result = checkMessageTimeout(result);
			}
			return result;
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
	 * Lay ra so phan tu thoa man dieu kien 1 phan cac phan tu trong hang doi
	 * co thuoc tinh gateid=1,serverid=1
	 * @param mapAttribute: (key, value) cac thuoc tinh bat buoc phai co cua message
	 * @return
	 */
	public int getQueueSize(Map mapAttribute) {
		return getQueueSize(mapAttribute, mstrArrayIndex, this, false);
	}

	/**
	 * 
	 * @param mapAttribute
	 * @param strArrayIndex
	 * @param parent
	 * @param checkExistBefore Da ton tai key trong map truoc khong, neu co va
	 *            decrease het se bao gom ca queue size, neu chua ton tai => ko
	 *            bao gom queue size
	 * @return
	 */
	public int getQueueSize(Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent, boolean checkExistBefore) {
		// Returns the counter itself here, so a negative counter comes back negative.
		if (miQueueSize <= 0)
			return miQueueSize;

		String key = null;
		Object child = parent;

		int length = strArrayIndex.length;
		int i = 0;
		for (; i < length; i++) {
			key = (String) mapAttribute.get(strArrayIndex[i]);
			if (key == null)
				break;
			child = parent.get(key);
			if (child == null)
				return 0;
			checkExistBefore = true;
			if (i == (length - 1)) {
				// Leaf queue sizes are found by traversal, since ConcurrentLinkedQueue.size walks
				// its elements.
				return child != null ? ((ConcurrentLinkedQueue) child).size() : 0;
			} else {
				parent = (ConcurrentHashMap) child;
			}
		}
		if (i == (length - 1)) {
			if (checkExistBefore) {
				return getQueueSize(parent);
			} else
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
				if (queue != null)
					size += getQueueSize(mapAttribute, indexChild, queue, checkExistBefore);
			}
			return size;
		}
	}

	/**
	 * Lay ra so phan tu thuc su trong hang doi
	 * @param parent
	 * @return
	 */
	public int getQueueSize(ConcurrentHashMap parent) {
		// Recursive sum over a subtree: map children are descended into, queue children add their
		// current size.
		Set set = parent.keySet();
		Iterator itr = set.iterator();
		int size = 0;
		while (itr.hasNext()) {
			String strKey = (String) itr.next();
			Object queue = parent.get(strKey);
			if (queue != null) {
				if (queue instanceof ConcurrentLinkedQueue)
					size += ((ConcurrentLinkedQueue) queue).size();
				else
					size += getQueueSize((ConcurrentHashMap) queue);
			}
		}
		return size;
	}

	/**
	 * Duyet tat ca element trong parent, trigger exception
	 * @param parent
	 * @param exReason
	 */
	public void trigger(Object parent, Exception exReason) {
		// Copies into final locals so the anonymous thread can use them.
		final Object object = parent;
		final Exception ex = exReason;
		// The walk runs on a new thread, so trigger returns at once and onRemoveMessage runs
		// later, on that thread. Callers pass a node already cut from the tree, so no other caller
		// reaches these messages through the queue.
		Thread th = new Thread() {
			public void run() {
				sendMessage(object, ex);

			}

			// Returns how many messages it handled, but run ignores that count.
			public int sendMessage(Object parent, Exception exReason) {
				int totalSize = 0;
				if (parent instanceof ConcurrentLinkedQueue) {
					// Day la queue => remove het
					ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent;
					totalSize = clq.size();

					// Drains the queue with poll, handing each message to the hook with the
					// captured exception.
					while (clq.size() > 0) {
						Attributable msg = (Attributable) clq.poll();
						onRemoveMessage(msg, ex);
					}
				} else if (parent instanceof ConcurrentHashMap) {
					ConcurrentHashMap hash = (ConcurrentHashMap) parent;

					Set set = hash.keySet();
					Iterator itr = set.iterator();
					while (itr.hasNext()) {
						String strKey = (String) itr.next();
						Object queue = hash.get(strKey);
						if (queue != null)
							totalSize += sendMessage(queue, exReason);
					}
				} else if (parent instanceof Attributable) {
					onRemoveMessage((Attributable) parent, exReason);
					return 1;
				}
				return totalSize;
			}
		};
		th.start();
	}

	/**
	 * Remove cac phan tu trong hang doi co thuoc tinh trong mapAttribute
	 * @param mapAttribute
	 * @return
	 */
	public int remove(Map mapAttribute) {
		logger.debug("QueueSize=" + this.miQueueSize + ".Remove elements have attribute:" + mapAttribute.toString());
		return remove(mapAttribute, mstrArrayIndex, this, false);
	}

	/**
	 * Deletes matching messages and returns how many were removed. Every value given: the leaf
	 * queue is removed from its map. Values given only down to some level: the whole subtree under
	 * the last matched key is removed from pparent. Otherwise each child is processed recursively.
	 * Example from main with map {dspid=2}: the top level breaks at i=0, dspid is among the
	 * remaining names, so each srvid map is searched and its dspid 2 subtree removed.
	 */
	public int remove(Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent, boolean checkExistBefore) {
		if (miQueueSize <= 0)
			return miQueueSize;

		String key = null;
		// pkey and pparent always hold the key and map of the level above parent, so removing pkey
		// from pparent removes parent itself.
		String pkey = key;
		ConcurrentHashMap pparent = parent;
		Object child = parent;

		int length = strArrayIndex.length;
		int i = 0;
		for (; i < length; i++) {
			key = (String) mapAttribute.get(strArrayIndex[i]);
			if (key == null)
				break;
			child = parent.get(key);
			if (child == null) {
				logger.debug("Remove 0 element " + strArrayIndex[i] + "=" + key);
				return 0;
			}
			checkExistBefore = true;
			if (i == (length - 1)) {
				ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent.remove(key);
				// The size is read after the queue has been cut out, so it is the amount
				// subtracted from the counter.
				int iremove = clq != null ? clq.size() : 0;
				descQueueSize(iremove);
				logger.debug("Remove ConcurrentLinkedQueue=" + iremove + " elements," + strArrayIndex[i] + "=" + key
						+ " QueueSize=" + miQueueSize);
				return iremove;
			} else {
				pkey = key;
				pparent = parent;
				parent = (ConcurrentHashMap) child;
			}
		}
		if (i == (length - 1)) {
			if (checkExistBefore) {
				pparent.remove(pkey);
				// parent is still referenced here after being cut from pparent, so its messages
				// can be counted before the counter is reduced.
				int iremove = getQueueSize(parent);
				descQueueSize(iremove);
				logger.debug("Remove ConcurrentHashMap=" + iremove + " elements," + strArrayIndex[i] + "=" + key
						+ " QueueSize=" + miQueueSize);
				return iremove;
			} else
				return 0;
		} else {
			String[] indexChild = new String[length - (i + 1)];
			System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));

			// True when no deeper level has a value in the map, so everything below the last
			// matched key goes. Example: index {srvid,dspid,chnid} and map {srvid=1} removes root
			// entry "1" with all its leaves.
			if (checkExistKeyMap(indexChild, mapAttribute)) {
				if (checkExistBefore) {
					pparent.remove(pkey);
					int iremove = getQueueSize(parent);
					descQueueSize(iremove);
					logger.debug("Remove ConcurrentHashMap=" + iremove + " elements," + strArrayIndex[i] + "=" + key
							+ " QueueSize=" + miQueueSize);
					return iremove;
				} else
					return 0;
			}
			int totalSize = 0;
			{
				ConcurrentHashMap hash = parent;

				Set set = hash.keySet();
				Iterator itr = set.iterator();
				while (itr.hasNext()) {
					String strKey = (String) itr.next();
					ConcurrentHashMap c = (ConcurrentHashMap) hash.get(strKey);
					if (c != null)
						totalSize += remove(mapAttribute, indexChild, c, checkExistBefore);
				}
			}
			logger.debug("Remove ConcurrentHashMap=" + totalSize + " elements," + strArrayIndex[i] + "=" + key
					+ " QueueSize=" + miQueueSize);
			return totalSize;
		}
	}

	/**
	 * Kiem tra cac attribute co trong map hay ko
	 * 
	 * @param arrayIndex
	 * @param map
	 * @return false: co attribute trong map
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
	 * Xoa tat ca cac element thoa man mapAttribute & trigger ra lop con de xu ly
	 * message
	 * 
	 * @param mapAttribute
	 * @param exReason
	 */
	public int removeTriggerException(Map mapAttribute, Exception exReason) {
		logger.debug(
				"QueueSize=" + this.miQueueSize + ".Remove trigger ex elements have attribute:"
						+ mapAttribute.toString() + ":" + exReason.toString());
		return removeTriggerException(mapAttribute, mstrArrayIndex, this, false, exReason);
	}

	/**
	 * Same selection and counter handling as remove, and each removed queue or subtree is also
	 * passed to trigger so onRemoveMessage sees its messages on a separate thread after this
	 * method returns.
	 */
	public int removeTriggerException(Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent,
			boolean checkExistBefore, Exception exReason) {
		if (miQueueSize <= 0)
			return miQueueSize;

		String key = null;
		String pkey = key;
		ConcurrentHashMap pparent = parent;
		Object child = parent;

		int length = strArrayIndex.length;
		int i = 0;
		for (; i < length; i++) {
			key = (String) mapAttribute.get(strArrayIndex[i]);
			if (key == null)
				break;

			child = parent.get(key);
			if (child == null) {
				logger.debug("Remove trigger ex 0 element " + strArrayIndex[i] + "=" + key);
				return 0;
			}
			checkExistBefore = true;
			if (i == (length - 1)) {
				// remove het queue
				ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent.remove(key);
				int iremove = clq != null ? clq.size() : 0;
				descQueueSize(iremove);
				logger.debug("Remove trigger ex ConcurrentLinkedQueue=" + iremove + " elements," + strArrayIndex[i]
						+ "=" + key + " QueueSize=" + miQueueSize);
				// The counter has already been reduced before the handler thread starts.
				trigger(clq, exReason);
				return iremove;
			} else {
				pkey = key;
				pparent = parent;
				parent = (ConcurrentHashMap) child;
				continue;
			}
		}
		if (i == (length - 1)) { // remove het queue
			if (checkExistBefore) {
				pparent.remove(pkey);
				int iremove = getQueueSize(parent);
				descQueueSize(iremove);
				logger.debug("Remove trigger ex ConcurrentHashMap=" + iremove + " elements," + strArrayIndex[i] + "="
						+ key + " QueueSize=" + miQueueSize);
				trigger(parent, exReason);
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
					logger.debug("Remove trigger ex NotExistKeyMap ConcurrentHashMap=" + iremove + " elements,"
							+ strArrayIndex[i] + "=" + key + " QueueSize=" + miQueueSize);
					trigger(parent, exReason);
					return iremove;
				} else
					return 0;
			}
			int totalSize = 0;
			{
				ConcurrentHashMap hash = parent;

				Set set = hash.keySet();
				Iterator itr = set.iterator();
				while (itr.hasNext()) {
					String strKey = (String) itr.next();
					ConcurrentHashMap c = (ConcurrentHashMap) hash.get(strKey);
					if (c != null)
						totalSize += removeTriggerException(mapAttribute, indexChild, c, checkExistBefore, exReason);
				}
			}
			logger.debug("Remove trigger ex ConcurrentHashMap=" + totalSize + " elements," + strArrayIndex[i] + "="
					+ key + " QueueSize=" + miQueueSize);
			return totalSize;
		}
	}

	protected boolean matchAttributes(Map mapSrc, Map mapDest) {
		return matchAttributes(mapSrc, mapDest, true);
	}

	/**
	 * Returns true when every non-null value in mapDest matches the same key in mapSrc. A Vector
	 * value matches if it contains the source value or equals it, an empty String value matches
	 * anything, and with bCheckAll false the index attribute names are skipped. Example: dest
	 * {a=Vector["1","2"], b=""} and src {a="2"} give true.
	 */
	protected boolean matchAttributes(Map mapSrc, Map mapDest, boolean bCheckAll) {
		if (mapDest != null) {
			Iterator iterator = mapDest.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String strKey = (String) entry.getKey();
				if (bCheckAll || shouldCheckKey(strKey)) {
					Object objValue = entry.getValue();
					if (objValue != null) {
						Object obj = mapSrc.get(strKey);
						// indexOf uses equals, so a null source value matches only if the Vector
						// holds a null element.
						if (objValue instanceof Vector) {
							if (((Vector) objValue).indexOf(obj) < 0 && objValue != obj
									&& (!objValue.equals(obj))) {// Not found
								return false;
							}
						}
						else if (objValue instanceof String) {
							if (objValue.equals("")) {
								// bo qua
							} else {
								if (objValue != obj && (!objValue.equals(obj))) {
									return false;
								}
							}
						} else {
							if (objValue != obj && (!objValue.equals(obj))) {
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns true only for names that are not index attributes, which lets matchAttributes skip
	 * the attributes already used as tree keys.
	 */
	protected boolean shouldCheckKey(String strKey) {
		for (int iIndex = 0; iIndex < mstrArrayIndex.length; iIndex++) {
			if (mstrArrayIndex[iIndex].equals(strKey)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * The caller's array is stored as given, so later changes to it change the index levels.
	 */
	public QueueTrace(String[] strIndex) {
		mstrArrayIndex = strIndex;
	}

	public Attributable detach() {
		Map map = new HashMap();// key = null
		return detach(map);
	}

	/**
	 * Default handling for expired messages: returning null makes get and detach return null. An
	 * override can return the message to keep it or supply another.
	 */
	protected Attributable onMessageTimedOut(Attributable msg) {
		return null;
	}

	/**
	 * Default does nothing; it is called on the thread started by trigger, once for each removed
	 * message.
	 */
	protected void onRemoveMessage(Attributable msg, Exception excReason) {
	}

	public int getQueueSize() {
		return this.miQueueSize;
	}

	public int getRealQueueSize() {
		// Full recount of all leaf queues, as opposed to the counter returned by getQueueSize().
		return this.getQueueSize(this);
	}
	public int getMaxQueueSize() {
		return miMaxQueueSize;
	}

	public void setMaxQueueSize(int iMaxQueueSize) {
		miMaxQueueSize = iMaxQueueSize;
	}

	/**
	 * Builds a tab-indented text tree from an Index node's mvtChild elements, one line per child
	 * key. At the last index level it appends the child count instead of descending.
	 */
	private String toString(Index idx, int iLevel, String strTab) {
		StringBuffer str = new StringBuffer();
		for (int iIndex = 0; iIndex < idx.mvtChild.size(); iIndex++) {
			Index idxChild = (Index) idx.mvtChild.elementAt(iIndex);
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
		return str.toString();
	}

	/**
	 * Synchronized like the inc/desc methods, so an overwrite cannot interleave with an update.
	 */
	public synchronized void adjustQueueSize(int realSize) {
		miQueueSize = realSize;
	}

	/**
	 * Joins the names with a trailing space after each, for the recursive-detach debug message.
	 */
	private String convertArrayToString(String[] arr) {
		if (arr == null || arr.length == 0)
			return "";
		String s = "";
		for (int i = 0; i < arr.length; i++) {
			s += arr[i] + " ";
		}
		return s;
	}

	/**
	 * Synchronized because volatile alone does not make a read-modify-write atomic.
	 */
	public synchronized void incQueueSize() {
		miQueueSize = miQueueSize + 1;
	}

	public synchronized void descQueueSize() {
		miQueueSize = miQueueSize - 1;
	}

	public synchronized void incQueueSize(int incValue) {
		miQueueSize = miQueueSize + incValue;
	}

	public synchronized void descQueueSize(int descValue) {
		miQueueSize = miQueueSize - descValue;
	}

	/**
	 * Exercises a ConcurrentHashMap that is iterated and modified at once. Its key-set iterator is
	 * weakly consistent, so puts and removes during iteration do not throw, and keys added during
	 * iteration may or may not be visited.
	 */
	public static void main_test(String args[]) {
		try {
			final ConcurrentHashMap hash = new ConcurrentHashMap();
			for (int i = 0; i < 100; i++) {
				hash.put(String.valueOf(i), String.valueOf(i + 1000));
			}

			//Duyet tat ca cac ban tin trong ConcurrentHashMap bang key
			Set set = hash.keySet();
			Iterator itr = set.iterator();
			int i = 0;
			while (itr.hasNext()) {
				String strKey = (String) itr.next();
				//doc ban tin tuc thoi trong HashMap
				hash.put(String.valueOf(i + 1000000), String.valueOf(i + 10000000));
				String msg = (String) hash.remove(strKey);
				if (msg != null) {
					System.out.println(strKey + "::" + msg.toString());
					i++;
				}
			}
			System.out.println(i);
			System.out.println(hash.toString());

			// Cac msg con lai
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
					// Runs without end, inserting increasing keys while the other two threads
					// iterate and remove.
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

			if (t2.isAlive() == false)
				t1.destroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Builds instances of the Queue class with four and three index names, fills them with
	 * LogRecords, then exercises remove, getQueueSize, get and the counter methods, printing the
	 * results.
	 */
	public static void main(String[] args) {
		try {
			String x = "Nguyen Thi Lan";
			System.out.println("Nguyen Thi Lan");
			// Khoi tao
			String[] mstrIndex = { "srvid", "dspid", "chnid", "xyz" };
			Queue queue = new Queue(mstrIndex);
			// Attach(Thêm 1 phần tử vào hàng đợi)
			String[] mstrIndexTest = { "srvid", "dspid", "chnid" };
			Queue queueTest = new Queue(mstrIndexTest);
			LogRecord lr = new LogRecord();
			lr.setRequest(new IPCMessage());
			lr.setAttribute("srvid", "1");
			lr.setAttribute("dspid", "1");
			lr.setAttribute("chnid", "1");
			// The same LogRecord object is attached three times with its index values changed in
			// between, so all three entries refer to one object.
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

			// Values cycle with i, as in srvid = i % 5, dspid = i % 10 and chnid = i % 20, while
			// xyz is always 100, so many records share branches of the tree.
			for (int i = 0; i < 100; i++) {
				lr = new LogRecord();
				lr.setRequest(new IPCMessage());
				lr.setAttribute("srvid", String.valueOf(i % 5));
				lr.setAttribute("dspid", String.valueOf(i % 10));
				lr.setAttribute("chnid", String.valueOf(i % 20));
				lr.setAttribute("xyz", String.valueOf(100));
				lr.setAttribute("a", String.valueOf(i));
				lr.setAttribute("b", "b" + String.valueOf(i));
				lr.setAttribute("c", "c" + String.valueOf(i));
				queue.attach(lr);
				System.out.println("add queue:" + lr.getAttributes().toString());

			}
			for (int i = 0; i < 100; i++) {
				lr = new LogRecord();
				lr.setRequest(new IPCMessage());
				lr.setAttribute("srvid", String.valueOf(i % 7));
				lr.setAttribute("dspid", String.valueOf(i % 10));
				lr.setAttribute("chnid", String.valueOf(i % 70));
				lr.setAttribute("xyz", String.valueOf(100));
				lr.setAttribute("a", String.valueOf(i));
				lr.setAttribute("b", "b" + String.valueOf(i));
				lr.setAttribute("c", "c" + String.valueOf(i));
				queue.attach(lr);
				System.out.println("add queue:" + lr.getAttributes().toString());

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
			iremove = queue.remove(map);
			System.out.println("Remove channel-id =1:" + iremove + ",cost=" + cost);
			start = System.currentTimeMillis();
			size = queue.getQueueSize(map);
			cost = System.currentTimeMillis() - start;
			System.out.println("Queue size with server-id =1:" + size + ",cost=" + cost);

			System.out.println("Queue size =" + queue.getQueueSize());

			map.clear();
			map.put("srvid", "2");
			int hits = 0;
			for (int i = 0; i < 1000; i++) {
				LogRecord record = (LogRecord) queue.get(map);
				if (record != null)

					hits++;

			}
			System.out.println("server id=2:" + hits);
			System.out.println("Queue size =" + queue.getQueueSize());
			for (int i = 0; i < 1000; i++) {
				lr = (LogRecord) queue.get();
				if (lr != null)
					System.out.println(lr.getAttributes().toString());
			}

			String[] index = { "x", "y" };
			final Queue queue1 = new Queue(index);
			// Test adjust
			Thread t1 = new Thread() {
				public void run() {
					for (int i = 0; i < 10000; i++)
						queue1.incQueueSize();
				}
			};
			Thread t2 = new Thread() {
				public void run() {
					for (int i = 0; i < 10000; i++)
						queue1.incQueueSize();
				}
			};
			Thread t3 = new Thread() {
				public void run() {
					for (int i = 0; i < 10000; i++)
						queue1.descQueueSize();
				}
			};
			t1.start();
			t2.start();
			// Polls every 3 ms until none of the three threads is alive.
			while (true) {
				if (t1.isAlive() == false && t2.isAlive() == false && t3.isAlive() == false)
					break;
				Thread.sleep(3);
			}
			System.out.println("QueueSize=" + queue1.getQueueSize());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
