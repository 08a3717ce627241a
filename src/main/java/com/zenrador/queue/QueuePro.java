/*
 * Keeps Attributable messages in a tree of nested concurrent maps, one level per index attribute,
 * keyed by each message's attribute values, with a ConcurrentLinkedQueueTime of messages under
 * each last-level key. attach walks the path and creates it as needed, stamping MDT; get, detach,
 * getQueueSize, remove and removeTriggerException walk it using the keys in an attribute map and
 * fan out over every branch at a level whose key is absent. The synchronized counter miQueueSize
 * is changed by attach, detach, timeout removal and branch removal, and the walkers use it as a
 * quick empty test. A removed branch is either subtracted at once or, in adjust mode, queued for
 * threadAdjustQueueSize to drain and count; with an exception it is handed to trigger, whose
 * thread passes each message to onRemoveMessage. threadTimeout and the drain thread run only after
 * setAutoCheckTimeout or setAdjustQueueSize starts them.
 */
package com.zenrador.queue;

import com.zenrador.queue.time.ConcurrentHashMapTime;
import com.zenrador.queue.time.ConcurrentLinkedQueueTime;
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
 * QueuePro Class
 * ===============================================================================
 * Multi-level indexed queue: every index attribute is one level of
 * ConcurrentHashMapTime, the last level holds a ConcurrentLinkedQueueTime of messages.
 * -------------------------------------------------------------------------------
 * === getQueueSize() returns a counter kept up to date by attach, detach and remove,
 * getRealQueueSize() counts the messages in the tree.
 * === get and detach report timed out messages through onMessageTimedOut(msg).
 * === The timeout thread removes timed out messages and, if enabled, empty branches.
 * === When adjust queue size is enabled, removed branches are drained by a separate thread.
 */

public class QueuePro extends ConcurrentHashMapTime<String, Object>{ 
	/**
	 * attach stores the enqueue Date under this attribute key when it is absent. Timeout checks
	 * and oldest-message selection cast the value to Date, so it must be a Date or unset when the
	 * message is attached.
	 */
	public static final String MESSAGE_DATE="MDT";
	
    /**
     * Attribute names in level order: entry i supplies the key for tree level i, and the array
     * length fixes the depth.
     */
    private String[] mstrArrayIndex;
    /**
     * attach rejects a message when the counter is already at this value. Any negative value
     * disables the limit, and 0 rejects every attach.
     */
    private int miMaxQueueSize = 10000;
    /**
     * Message counter that the synchronized inc/desc/adjust methods update. It can drift from
     * getRealQueueSize while removed branches are still being drained.
     */
    private int miQueueSize=0;
    /**
     * Message lifetime in ms and also the sleep between threadTimeout scans. A value of 0 or less
     * turns off message expiry.
     */
    int miTimeOut = 60000;
    
    Logger logger = Logger.getLogger(QueuePro.class);

    // pending removed branches, compared by node id on remove
    Vector<RemoveNode> mvtAdjustQueueSize=new Vector<RemoveNode>(){
    	// Matches on getNodeID instead of equals and drops only the first match. remove(i)
    	// resolves to Vector.remove(int), so this does not recurse. The result is always false,
    	// and the only caller ignores it.
    	public boolean remove(Object o) {
            RemoveNode node = (RemoveNode)o;
            for (int i=0;i<size();i++) {
                RemoveNode nodeCompare=elementAt(i);
                if (node.getNodeID()==nodeCompare.getNodeID()) {
                    remove(i);
                    break;
                }
            }
    		return false;
    	}
	};
    /**
     * Set by addNotifyRemove when a node is queued. The drain thread then skips its 100 ms pause
     * once and makes another pass at once.
     */
    boolean mblNotifyRemove=false;
    /**
     * When true, removed branches go to the drain thread instead of being subtracted from the
     * counter at once.
     */
    private boolean mblAdjustQueueSize=false;
    //time (ms) to wait for attach and detach still running on a removed branch
    int timeWaitAttachDetach=500;
    
    /**
     * Only setAutoCheckTimeout reads this, to decide whether to start threadTimeout.
     */
    private boolean autoCheckTimeout=true;

    //drains removed branches and corrects the queue size
    private Thread threadAdjustQueueSize=new Thread(){
    	// Loops for the life of the process, and any exception just starts the next round.
    	public void run(){
    		while(true)
    		{
    			try{
    				// The isEmpty test runs under the same monitor that addNotifyRemove notifies
    				// on, so a node queued before the wait starts is not missed.
    				synchronized(mvtAdjustQueueSize)
    				{
    					// Sleeps until a removed branch is queued, unless one already is.
    					if(mvtAdjustQueueSize.isEmpty())
    						mvtAdjustQueueSize.wait();
    				}
    				logger.debug("Thread adjust have been notify");
    				while(mvtAdjustQueueSize.size()>0)
    				{
    					// The pass iterates a snapshot, so nodes queued or dropped during the pass
    					// do not shift the indices being read.
    					Vector<RemoveNode> vtClone=(Vector<RemoveNode>)mvtAdjustQueueSize.clone();
    					for(int i=0;i<vtClone.size();i++)
    					{
    						RemoveNode node=vtClone.elementAt(i);
    						// A node stays queued until it is older than timeWaitAttachDetach, and
    						// every pass drains it again. Messages that a late attach adds to the
    						// unlinked branch are therefore picked up and subtracted. Example:
    						// with 500 ms and passes about 100 ms apart, a node is drained about
    						// five times. The removal happens before the drain, so the final drain
    						// still runs.
    						if(System.currentTimeMillis()-node.getFirstTime()>timeWaitAttachDetach)
    							mvtAdjustQueueSize.remove(node);
    						// Each drained message is subtracted here, which is why
    						// addNotifyRemove does not subtract in adjust mode.
    						int realSize=removeAction(node);
    						if(realSize!=0)
    						{
    							logger.debug("Decrease queue size because of remove branch:"+realSize);
    							descQueueSize(realSize);
    						}
    					}
    					// With no new notification, the thread waits up to 100 ms before the next
    					// pass.
    					if(!mblNotifyRemove)
    					{
    						synchronized(mvtAdjustQueueSize)
    						{
    							mvtAdjustQueueSize.wait(100);
    						}
    					}else
    						mblNotifyRemove=false;
    				}
    			}catch(Exception ex){}
    		}
    	}
    	// Nodes that carry an exception have each message passed to onRemoveMessage. Otherwise the
    	// messages are just discarded and counted.
    	private int removeAction(RemoveNode node){
    		if(node.getTriggerException()!=null)
    			return sendMessage(node.getObject(),node.getTriggerException());
    		return removeActionSimple(node.getObject());
    	}
    	// Polls every message out of a queue, or recurses through a map's values, and returns how
    	// many it took. Any other object counts as 0.
    	private int removeActionSimple(Object parent){
    		int size=0;
    		if(parent instanceof ConcurrentLinkedQueue)
    		{
    			ConcurrentLinkedQueue clq=(ConcurrentLinkedQueue)parent;
    			while(!clq.isEmpty())
    			{
    				clq.poll();
    				size++;
    			}
    			return size;
    		}
    		if(parent instanceof ConcurrentHashMap)
    		{
    			ConcurrentHashMap hash=(ConcurrentHashMap)parent;
    			Set set=hash.keySet();
    			Iterator itr=set.iterator();
    			while(itr.hasNext())
    			{
    				String strKey=(String) itr.next();
    				Object queue=hash.get(strKey);
    				if(queue!=null)
    					size+=removeActionSimple(queue);
    			}
    			return size;
    		}
    		return 0;
    	}
    	// Same traversal as removeActionSimple, but it reports each message to onRemoveMessage and
    	// also accepts a single Attributable, which counts as 1.
    	private int sendMessage(Object parent,Exception exReason){
    		int totalSize=0;
    		if(parent instanceof ConcurrentLinkedQueue)
    		{
    			ConcurrentLinkedQueue clq=(ConcurrentLinkedQueue)parent;
    			while(clq.size()>0)
    			{
    				Attributable msg=(Attributable) clq.poll();
    				onRemoveMessage(msg,exReason);
    				totalSize++;
    			}
    			return totalSize;
    		}
    		if(parent instanceof ConcurrentHashMap)
    		{
    			ConcurrentHashMap hash=(ConcurrentHashMap)parent;
    			Set set=hash.keySet();
    			Iterator itr=set.iterator();
    			while(itr.hasNext())
    			{
    				String strKey=(String) itr.next();
    				Object queue=hash.get(strKey);
    				if(queue!=null)
    					totalSize+=sendMessage(queue,exReason);
    			}
    			return totalSize;
    		}
    		if(parent instanceof Attributable)
    		{
    			onRemoveMessage((Attributable)parent,exReason);
    			return 1;
    		}
    		return 0;
    	}
    };

    //periodically removes timed out messages
    Thread threadTimeout=new Thread(){
    	// The sleep comes before the scan, so the first check runs one full timeout after start.
    	// If miTimeOut later becomes 0, the loop spins, and only branch timeouts still act.
    	public void run(){
    		while(true)
    		{
    			try{
    				Thread.sleep(miTimeOut);
    				checkTimeout();
    			}catch(Exception ex){}
    		}
    	}
    };
    /**
     * Constructor<Br>
     * @param strIndex String[]
     */
    public QueuePro(String[] strIndex) {
        // Stored as given. The array sets the depth every walk expects.
        mstrArrayIndex = strIndex;
    }
    /**
     * Get attribute indexs<Br>
     * @return String[]
     */
    public String[] getIndexKey() {
        return mstrArrayIndex;
    }
    /**
     * Get time out (milliseconds)<Br>
     * @return int
     */
    public int getTimeOut() {
        return miTimeOut;
    }
    /**
     * Set time out (milliseconds), 0: never time out<Br>
     * @param iTimeOut int
     */
    public void setTimeOut(int iTimeOut) {
        // Setting 0 stops expiry in checkMessageTimeout and checkTimeout but does not stop a
        // running threadTimeout.
        miTimeOut = iTimeOut;
    }
    /**
     * Time in ms that a branch must stay empty before checkTimeout unlinks it. Only used when
     * mblCheckBranchTimeout is true.
     */
    private int miBranchTimeOut=120000;
    private boolean mblCheckBranchTimeout=false;
    public void setBranchTimeOut(int iBranchTimeOut) {
        miBranchTimeOut = iBranchTimeOut;
    }
    /**
     * Takes a Boolean that is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void checkBranchTimeOut(Boolean blCheckBranchTimeout) {
        mblCheckBranchTimeout = blCheckBranchTimeout;
    }
    public void setAutoCheckTimeout(boolean autoCheck) {
        autoCheckTimeout = autoCheck;
        // Starts threadTimeout at most once while it is alive. Passing false never stops it, and
        // nothing starts if miTimeOut is 0 or less at this call.
        if (autoCheckTimeout && !threadTimeout.isAlive() && miTimeOut > 0) {
            threadTimeout.start();
        }
    }
    /**
     * Add message to queue<Br>
     * @param msg Attributable
     * @throws Exception
     */
    public void attach(Attributable msg) throws Exception{	    	
    	// The limit is tested against the counter, not the real tree size.
    	if (miMaxQueueSize >= 0 && getQueueSize() >= miMaxQueueSize) {
            throw new Exception("Maximum queue element (" + miMaxQueueSize + ") exceeded");
        }
    	ConcurrentHashMap parent=this;
    	Object child=parent;
    	String key=null;
    	for(int i=0;i<mstrArrayIndex.length;i++)
    	{
    		// Index attribute values are cast to String. A missing one throws before the counter
    		// changes, but maps created at earlier levels stay in the tree.
    		key=(String) msg.getAttribute(mstrArrayIndex[i]);
    		if(key==null)
    			throw new Exception("You cann't attach message haven't attribute in Index Queue");
    		child=parent.get(key);
    		if(child==null)
    		{
    			// Locking the parent makes two attaches that race to create the same child see one
    			// instance. Re-reading the key inside the lock keeps the second attach from
    			// replacing the first one's map or queue.
    			synchronized(parent)
    			{
    				if(i==mstrArrayIndex.length-1)
    				{//last level: add to the message queue, creating it if needed
    					// Only an unset date is stamped, so a message that already carries MDT
    					// keeps it for timeout and oldest-first ordering.
    					Date dt=(Date) msg.getAttribute(MESSAGE_DATE);
    					if(dt==null)
    						msg.setAttribute(MESSAGE_DATE,new Date());
    					child=parent.get(key);
    					if(child==null)
    					{
    						ConcurrentLinkedQueue end=new ConcurrentLinkedQueueTime();
    						end.add(msg);
    						parent.put(key,end);
    					}else
    					{
    						((ConcurrentLinkedQueue)child).add(msg);
    					}
    				
    				}else
    				{
    					child=parent.get(key);
    					if(child==null)
    					{
    						child=new ConcurrentHashMapTime();
    						parent.put(key,child);
    					}
    					parent=(ConcurrentHashMap)child;
    				}
    			}
    	}else
    	{
	    		// An existing child is used without locking, because ConcurrentLinkedQueue.add and
	    		// ConcurrentHashMap.get are thread-safe on their own.
	    		if(i==mstrArrayIndex.length-1)
				{
					Date dt=(Date) msg.getAttribute(MESSAGE_DATE);
					if(dt==null)
						msg.setAttribute(MESSAGE_DATE,new Date());
	    			((ConcurrentLinkedQueue)child).add(msg);
				}else
				{
					parent=(ConcurrentHashMap)child;
				}
    	}
    	}
    	// The counter rises only after the message is reachable in the tree.
    	this.incQueueSize();
    }
    /**
     * Detach message in queue<Br>
     * @return Attributable
     */
    public Attributable detach() {
        // An empty map leaves every level unkeyed. The result is the oldest head within the first
        // branch that yields a message, in map iteration order, not necessarily the oldest in the
        // whole queue.
        Map map = new HashMap();
        return detach(map);
    }

    /**
     * Check time out message<Br>
     * @param msg Attributable
     * @return Attributable
     */
    public Attributable checkMessageTimeout(Attributable msg) {
        // A message counts as expired when MDT plus the timeout is strictly before now. Example:
        // MDT 1000 ms and timeout 60000 expire at a check time of 61001 but not at 61000. An
        // expired message is replaced by onMessageTimedOut's result, which is null by default.
        if (miTimeOut > 0) {
            Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
            if ((dt.getTime() + miTimeOut) < (new Date()).getTime()) {
                msg = onMessageTimedOut(msg);
            }
        }
        return msg;
    }
    /**
     * Get message but not remove from queue<Br>
     * @return Attributable
     */
    public Attributable get() {
        Map map = new HashMap();
        return get(map);
    }
    /**
     * Get message (not remove from queue)<Br>
     * @param mapAttribute Map attributes to compare
     * @return Attributable
     */
    public Attributable get(Map mapAttribute) {
        // A null map is treated as empty, which means no key at any level.
        if (mapAttribute == null) {
            mapAttribute = new HashMap();
        }
        
        return get(mapAttribute,mstrArrayIndex,this);
    }
    /**
     * Returns a message without removing it. strArrayIndex must name the levels from parent
     * downward.
     */
    public Attributable get(Map mapAttribute,String[] strArrayIndex,ConcurrentHashMap parent)
    {
    	// A counter of 0 or less returns null without walking the tree.
    	if(miQueueSize<=0)
    		return null;
    	String key=null;
    	Object child=parent;
    	int length=strArrayIndex.length;
    	for(int i=0;i<length;i++)
    	{
    		key=(String) mapAttribute.get(strArrayIndex[i]);
	    	if(key!=null)
	    	{
	    		child=parent.get(key);
	    		if(child==null)
	    			return null;
	    		if(i==length-1)
	    		{
	    			// peek leaves the message in place, so repeated calls return the same head
	    			// until it is detached.
	    			Attributable result=(Attributable) ((ConcurrentLinkedQueue)child).peek();
	    			if(result!=null)
	    				result=checkMessageTimeout(result);
	    			return result;
	    		}else
	    		{
	    			parent=(ConcurrentHashMap)child;
	    		}
	    	}else
	    	{
		    	if(i==length-1)
	    		{//no key on the last level: take the oldest message of all queues
		    		// With no key at the deepest level, the message with the earliest MDT among
		    		// all sibling queue heads is chosen.
		    		Attributable result=getFirstElelement(parent);
		    		if(result!=null)
		    			result=checkMessageTimeout(result);
		    		return result;
	    		}else
	    		{
	    			//no key on this level: search every branch below
	    			String[] indexChild=new String[length-(i+1)];
	    			System.arraycopy(strArrayIndex,i+1,indexChild,0,length-(i+1));
	    			Set set=parent.keySet();
	    			Iterator itr=set.iterator();
	    			while(itr.hasNext())
	    			{
	    				String strKey=(String) itr.next();
	    				// Below a non-final level every child is a map, because attach only puts
	    				// queues at the last level.
	    				ConcurrentHashMap queue=(ConcurrentHashMap)parent.get(strKey);
	    				if(queue!=null)
	    				{
	    					// The first non-null result wins. If a head expires and
	    					// onMessageTimedOut returns null, the search moves on to the next
	    					// branch.
	    					Attributable result=get(mapAttribute,indexChild,queue);
	    					if(result!=null)
	    						return result;
	    				}
	    			}
	    			return null;
	    		}
	    	} 
    	}
    	return null;
    }
    /**
     * Removes and returns the oldest head message of all queues in parent<br>
     * @param parent
     * @return
     */
    public Attributable removeFirstElelement(ConcurrentHashMap<String,ConcurrentLinkedQueue> parent){
		// Scans every queue head and remembers the key whose head has the earliest MDT. minDate
		// starts 10000 ms past now, so a head stamped later than that is never chosen. Equal dates
		// keep the first key seen, because before is strict.
		Set set=parent.keySet();
		Iterator itr=set.iterator();
		Date minDate=new Date(System.currentTimeMillis()+10000);
		Attributable msg=null;
		String earlyKey=null;
		while(itr.hasNext())
		{
			String strKey=(String) itr.next();
			ConcurrentLinkedQueue queue=parent.get(strKey);
			msg=null;
			if(queue!=null)
			{
				msg=(Attributable) queue.peek();
				if(msg!=null)
				{
					Date dt=(Date) msg.getAttribute(MESSAGE_DATE);
					if(dt.before(minDate)){
						earlyKey=strKey;
						minDate=dt;
					}
				}
			}
		}
		if(earlyKey!=null){
			// poll takes whatever is at the head now, which can differ from the message compared
			// above if another thread detached in between, or nothing if the queue was removed.
			ConcurrentLinkedQueue queue=parent.get(earlyKey);
			return queue!=null?(Attributable)queue.poll():null;
		}
		return null;
    }
    /**
     * Uses the same earliest-MDT scan as removeFirstElelement but returns the head itself without
     * removing it.
     */
    public Attributable getFirstElelement(ConcurrentHashMap<String,ConcurrentLinkedQueue> parent){
		Set set=parent.keySet();
		Iterator itr=set.iterator();
		Date minDate=new Date(System.currentTimeMillis()+10000);
		Attributable msg,earlyMessage=null;
		while(itr.hasNext())
		{
			String strKey=(String) itr.next();
			ConcurrentLinkedQueue queue=parent.get(strKey);
			msg=queue!=null?(Attributable) queue.peek():null;
			if(msg!=null)
			{
				Date dt=(Date) msg.getAttribute(MESSAGE_DATE);
				if(dt.before(minDate)){
					earlyMessage=msg;
					minDate=dt;
				}
			}
		}
		return earlyMessage;
    }
    /**
     * Count message into queue<Br>
     * @param mapAttribute Map attributes to compare
     * @return int
     */
    public int getQueueSize(Map mapAttribute) {
        return getQueueSize(mapAttribute,mstrArrayIndex,this,false);
    }
    /**
     * checkExistBefore turns true once any level supplied a key. If no level supplies one, the
     * last level returns 0, so an empty map yields 0; getRealQueueSize gives the total.
     */
    public int getQueueSize(Map mapAttribute,String[] strArrayIndex,ConcurrentHashMap parent,boolean checkExistBefore){
    	// A counter of 0 or less is returned as is, even when it is negative.
    	if(miQueueSize<=0)
    		return miQueueSize;
    	
    	String key=null;
    	Object child=parent;
    	int length=strArrayIndex.length;
    	for(int i=0;i<length;i++)
    	{
    		key=(String) mapAttribute.get(strArrayIndex[i]);
	    	if(key!=null)
	    	{
	    		child=parent.get(key);
	    		if(child==null)
	    			return 0;
	    		else
	    			checkExistBefore=true;
	    		if(i==length-1)
	    		{
	    			return (child==null)?0:((ConcurrentLinkedQueue)child).size();
	    		}else
	    		{
	    			parent=(ConcurrentHashMap)child;
	    		}
	    	}else
	    	{
		    	if(i==length-1)
	    		{
		    		if(!checkExistBefore)
		    			return 0;
		    		else
		    			return getQueueSize(parent);
	    		}else
	    		{
	    			//no key on this level: count every branch below
	    			String[] indexChild=new String[length-(i+1)];
	    			System.arraycopy(strArrayIndex,i+1,indexChild,0,length-(i+1));
	    			Set set=parent.keySet();
	    			Iterator itr=set.iterator();
	    			int size=0;
	    			while(itr.hasNext())
	    			{
	    				String strKey=(String) itr.next();
	    				ConcurrentHashMap queue=(ConcurrentHashMap)parent.get(strKey);
	    				if(queue!=null)
	    				{
	    					// Example: index {a,b} and map {b:"x"}. Level a has no key, so each
	    					// a-branch is searched, and the sizes of their "x" queues are summed.
	    					size+=getQueueSize(mapAttribute,indexChild,queue,checkExistBefore);
	    				}
	    			}
	    			return size;
	    		}
	    	} 
    	}
    	return 0;
    }
	/**
	 * Walks the whole subtree and adds up every queue's size, with no check of the counter.
	 */
	public int getQueueSize(ConcurrentHashMap parent) {
		Set set=parent.keySet();
		Iterator itr=set.iterator();
		int size=0;
		while(itr.hasNext())
		{
			String strKey=(String) itr.next();
			Object queue=parent.get(strKey);
			if(queue!=null)
			{
				if(queue instanceof ConcurrentLinkedQueue)
					size+=((ConcurrentLinkedQueue)queue).size();
				else
					size+=getQueueSize((ConcurrentHashMap)queue);
			}
		}
		return size;
	} 
    /**
     * Notifies onRemoveMessage for every message of a removed branch in a new thread
     * and corrects the queue size by the difference to the expected size
     * @param parent removed branch, queue or message
     * @param exReason Exception
     * @param size size already subtracted from the queue size
     */
    public void trigger(Object parent, Exception exReason, int size) {
        final Object object=parent;
        final Exception ex=exReason;
        final int realSize=size;
        Thread th=new Thread(){
        	public void run(){
        		int totalSize=0;
        		totalSize+=sendMessage(object,ex);
        		if(realSize-totalSize!=0)
        		{
        			logger.debug("Adjust queue size because attach or detach continue after remove trigger ex branch:"+object.toString()+":"+(realSize-totalSize));
        			adjustQueueSize(realSize-totalSize);
        		}
        		try{Thread.sleep(timeWaitAttachDetach);}catch(InterruptedException ex1){}
        		int retrySize=sendMessage(object,ex);
        		if(retrySize!=0)
        		{
        			logger.debug("Retry adjust queue size because attach or detach continue after remove trigger ex branch:"+object.toString()+":"+retrySize);
        			descQueueSize(retrySize);
        		}
        	}
        	// ex and exReason refer to the same exception here, because trigger passes it
        	// unchanged through the recursion.
        	public int sendMessage(Object parent,Exception exReason){
        		int totalSize=0;
        		if(parent instanceof ConcurrentLinkedQueue)
        		{
        			ConcurrentLinkedQueue clq=(ConcurrentLinkedQueue)parent;
        			while(clq.size()>0)
        			{
        				Attributable msg=(Attributable) clq.poll();
        				onRemoveMessage(msg,ex);
        				totalSize++;
        			}
        			return totalSize;
        		}
        		if(parent instanceof ConcurrentHashMap)
        		{
        			ConcurrentHashMap hash=(ConcurrentHashMap)parent;
        			Set set=hash.keySet();
        			Iterator itr=set.iterator();
        			while(itr.hasNext())
        			{
        				String strKey=(String) itr.next();
        				Object queue=hash.get(strKey);
        				if(queue!=null)
        					totalSize+=sendMessage(queue,exReason);
        			}
        			return totalSize;
        		}
        		if(parent instanceof Attributable)
        		{
        			onRemoveMessage((Attributable)parent,exReason);
        			return 1;
        		}
        		return 0;
        	}
        };
        th.start();
    }
    /**
     * Trigger when message timed out<Br>
     * @param msg Attributable
     * @return Attributable
     */
    protected Attributable onMessageTimedOut(Attributable msg) {
        // The default null makes get and detach report an expired message as null. A subclass can
        // return the message to hand it back. checkTimeout ignores the return value.
        return null;
    }
    /**
     * Trigger when message removed from queue (use for subclass override)<Br>
     * @param msg Attributable
     * @param exReason Exception
     */
    protected void onRemoveMessage(Attributable msg, Exception exReason) {
    }
    /**
     * Return queue size<Br>
     * @return int
     */
    public int getQueueSize() {
        return miQueueSize;
    }
    public int getRealQueueSize() {
        // Counts by walking the whole tree, so the result can differ from getQueueSize while
        // removed branches are still being drained.
        return getQueueSize(this);
    }
	/**
	 * Get max queue size<br>
	 * @return
	 */
	public int getMaxQueueSize() {
		return miMaxQueueSize;
	}
	/**
	 * Set max queue size<br>
	 * @param iMaxQueueSize
	 */
	public void setMaxQueueSize(int iMaxQueueSize) {
		// A negative value disables the limit in attach.
		miMaxQueueSize = iMaxQueueSize;
	}
    /**
     * Text dump of an index tree<br>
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
            }
            else {
                str.append("\r\n");
                str.append(toString(idxChild, iLevel + 1, strTab + "\t"));
            }
        }
        return str.toString();
    }
    /**
     * Overwrites the counter, for example with a value from getRealQueueSize.
     */
    public synchronized void adjustRealQueueSize(int realSize){
        miQueueSize=realSize;
    }
    /**
     * Joins the entries with a trailing space after each. A null or empty array gives "".
     */
    private String convertArrayToString(String[] arr){
        if(arr==null || arr.length<=0) return "";
        String s="";
        for(int i=0;i<arr.length;i++){
            s+=arr[i]+" ";
         }
        return s;
    }
    /**
     * The counter methods lock this, which is also the root map that attach locks when it creates
     * a top-level child, so the two briefly contend.
     */
    public synchronized void incQueueSize(){
        miQueueSize++;
    }
    public synchronized void descQueueSize(){
        miQueueSize--;
    }
    public synchronized void incQueueSize(int incValue){
        miQueueSize+=incValue;
    }
    public synchronized void descQueueSize(int descValue){
        miQueueSize-=descValue;
    }
    public synchronized void adjustQueueSize(int adjustValue){
        miQueueSize+=adjustValue;
    }
    /**
     * The delay trigger waits before its second drain and the age at which the drain thread drops
     * a node.
     */
    public void setTimeWaitAttachDetach(int wait){
        timeWaitAttachDetach=wait;
    }
    /**
     * A null object means the walker unlinked nothing. In adjust mode the drain thread does the
     * counting later. Otherwise the size is subtracted now, and the messages left in the object
     * are not reported.
     */
    private void addNotifyRemove(Object oRemove,int iSizeDesc){
    	if(oRemove==null)
    		return;
    	if(mblAdjustQueueSize)
    	{
    		RemoveNode node=new RemoveNode(oRemove);
    		// The node is added before the lock is taken, which is fine because the drain thread
    		// checks isEmpty under the lock.
    		mvtAdjustQueueSize.addElement(node);
    		synchronized(mvtAdjustQueueSize)
    		{
    			mblNotifyRemove=true;
    			mvtAdjustQueueSize.notifyAll();
    		}
    	}else
    	{
    		descQueueSize(iSizeDesc);
    	}
    }
    /**
     * Same as the two-argument form, except that outside adjust mode it also starts trigger so
     * each message reaches onRemoveMessage with triggerEx.
     */
    private void addNotifyRemove(Object oRemove,Exception triggerEx,int iSizeDesc){
    	if(oRemove==null)
    		return;
    	if(mblAdjustQueueSize)
    	{
    		RemoveNode node=new RemoveNode(oRemove,triggerEx);
    		mvtAdjustQueueSize.addElement(node);
    		synchronized(mvtAdjustQueueSize)
    		{
    			mblNotifyRemove=true;
    			mvtAdjustQueueSize.notifyAll();
    		}
    	}else
    	{
    		descQueueSize(iSizeDesc);
    		trigger(oRemove,triggerEx,iSizeDesc);
    	}
    }
    public void setAdjustQueueSize(boolean blAdjustQueueSize){
    	mblAdjustQueueSize=blAdjustQueueSize;
    	// Starts the drain thread at most once while it is alive. Turning the flag off later only
    	// affects new removals.
    	if(mblAdjustQueueSize && !threadAdjustQueueSize.isAlive())
    		threadAdjustQueueSize.start();
    }
    
    /**
     * Detach message in queue<Br>
     * @param mapAttribute Map attributes to compare
     * @return Attributable
     */
    public Attributable detach(Map mapAttribute) {
        if (mapAttribute == null) {
            mapAttribute = new HashMap();
        }
        return detach(mapAttribute,mstrArrayIndex,this);
    }
    
        /**
         * Detach message in queue<Br>
         * @param mapAttribute Map attributes to compare
         * @param strArrayIndex String[] index attributes of this level and below
         * @param parent ConcurrentHashMap
         * @return Attributable
         */
        private Attributable detach(Map mapAttribute,String[] strArrayIndex,ConcurrentHashMap parent) {
        	if(miQueueSize<=0)
        		return null;
        	String key=null;
        	Object child=parent;
        	int length=strArrayIndex.length;
        	for(int i=0;i<length;i++)
        	{
        		key=(String) mapAttribute.get(strArrayIndex[i]);
		    	if(key!=null)
		    	{
		    		child=parent.get(key);
		    		if(child==null)
		    			return null;
		    		
		    		if(i==length-1)
		    		{
		    			Attributable result=(Attributable) ((ConcurrentLinkedQueue)child).poll();
		    			if(result!=null)
		    			{
		    				// The counter drops before the timeout check, so an expired message
		    				// that comes back as null has still left the queue and the count.
		    				descQueueSize();
		    				result=checkMessageTimeout(result);
		    			}
		    			return result;
		    		}else
		    		{
		    			parent=(ConcurrentHashMap)child;
		    		}
		    	}else
		    	{
			    	if(i==length-1)
		    		{//no key on the last level: remove the oldest message of all queues
		    			Attributable result=removeFirstElelement(parent);
		    			if(result!=null)
		    			{
		    				descQueueSize();
		    				result=checkMessageTimeout(result);
		    			}
		    			return result;
		    		}else
		    		{
		    			//no key on this level: search every branch below
		    			String[] indexChild=new String[length-(i+1)];
		    			System.arraycopy(strArrayIndex,i+1,indexChild,0,length-(i+1));
		    			Set set=parent.keySet();
		    			Iterator itr=set.iterator();
		    			while(itr.hasNext())
		    			{
		    				String strKey=(String) itr.next();
		    				ConcurrentHashMap queue=(ConcurrentHashMap)parent.get(strKey);
		    				if(queue!=null)
		    				{
		    					// The first branch that yields a message ends the search, so
		    					// messages in later branches stay put.
		    					Attributable result=detach(mapAttribute,indexChild,queue);
		    					if(result!=null)
		    						return result;
		    				}
		    			}
		    			return null;
		    		}
		    	} 
        	}
        	return null;
    }
   
    /**
     * Remove all messages matching the attributes, removing whole branches
     * @param mapAttribute Map attributes to compare
     * @return int number of messages removed
     */
    public int remove(Map mapAttribute) {
        return remove(mapAttribute,mstrArrayIndex,this, false);
    }
    /**
     * Unlinks whole queues or branches instead of single messages. pkey and pparent track the key
     * and map that hold the current parent, so the current branch can be cut from above. Example:
     * index {a,b} with map {a:"1"} removes this.remove("1") and counts its subtree, while an empty
     * map removes nothing.
     */
    public int remove(Map mapAttribute,String[] strArrayIndex,ConcurrentHashMap parent,boolean checkExistBefore){
    	// A counter of 0 or less is returned as is.
    	if(miQueueSize<=0)
    		return miQueueSize;
    	String key=null;
		String pkey=key;
		ConcurrentHashMap pparent=parent;
    	Object child=parent;
    	int length=strArrayIndex.length;
    	for(int i=0;i<length;i++)
    	{
    		key=(String) mapAttribute.get(strArrayIndex[i]);
	    	if(key!=null)
	    	{
	    		child=parent.get(key);
	    		if(child==null)
	    			return 0;
	    		else
	    			checkExistBefore=true;
	    		if(i==length-1)
	    		{//remove the whole message queue
	    			// The count comes from the queue that remove actually returned. If another
	    			// thread unlinked it first, the result is null and counts 0.
	    			ConcurrentLinkedQueue clq=(ConcurrentLinkedQueue) parent.remove(key);
	    			int iremove=(clq!=null)?clq.size():0;
	    			addNotifyRemove(clq,iremove);
	    			return iremove;
	    		}else
	    		{
		    			pkey=key;
		    			pparent=parent;
	    			parent=(ConcurrentHashMap)child;
	    		}
	    	}else
	    	{
		    	if(i==length-1)
	    		{//remove the branch matched so far
		    		if(!checkExistBefore)
		    			return 0;
		    		else{
		    			// The branch is unlinked before it is counted, so new attaches can no
		    			// longer reach it through the tree. Attaches already holding it are
		    			// handled by trigger or the drain thread.
		    			pparent.remove(pkey);
		    		    int iremove=getQueueSize(parent);
		    		    addNotifyRemove(parent,iremove);
		    		    return iremove;
		    		}
	    		}else
	    		{
	    			String[] indexChild=new String[length-(i+1)];
	    			System.arraycopy(strArrayIndex,i+1,indexChild,0,length-(i+1));
	    			// When no deeper level has a key, the current branch is removed whole instead
	    			// of each child being visited.
	    			if (checkExistKeyMap(indexChild,mapAttribute)) {//no key below: remove the branch matched so far
	    				if(!checkExistBefore)
			    			return 0;
			    		else{
			    			pparent.remove(pkey);
			    		    int iremove=getQueueSize(parent);
			    			addNotifyRemove(parent,iremove);
			    		    return iremove;
			    		}
					}
	    			//keys below: remove in every branch
	    			int totalSize=0;
	    			ConcurrentHashMap hash=parent;
	    			Set set=hash.keySet();
	    			Iterator itr=set.iterator();
	    			
	    			while(itr.hasNext())
	    			{
	    				String strKey=(String) itr.next();
	    				ConcurrentHashMap c=(ConcurrentHashMap)hash.get(strKey);
	    				if(c!=null)
	    				{
	    					// The walk keeps checkExistBefore as true, so deeper calls can cut
	    					// whole branches.
	    					totalSize+=remove(mapAttribute,indexChild,c,checkExistBefore);
	    				}
	    			}
	    			return totalSize;
	    		}
	    	} 
    	}
    	return 0;
    }
    /**
     * Returns true when none of the names maps to a non-null value. An empty array also returns
     * true.
     */
    public boolean checkExistKeyMap(String[] arrayIndex,Map map){
    	for (int i=0;i<arrayIndex.length;i++) {
            Object o=map.get(arrayIndex[i]);
            if (o!=null) {
                return false;
            }
        }
    	return true;
    }
    /**
     * Same walk as remove, but each removed branch carries exReason so its messages reach
     * onRemoveMessage.
     */
    public int removeTriggerException(Map mapAttribute,Exception exReason) {
        return removeTriggerException(mapAttribute,mstrArrayIndex,this, false,exReason);
    }
    /**
     * Removed parts carry exReason, so trigger or the drain thread reports every message in them,
     * including ones attached late.
     */
    public int removeTriggerException(Map mapAttribute,String[] strArrayIndex,ConcurrentHashMap parent,boolean checkExistBefore,Exception exReason){
    	if(miQueueSize<=0)
    		return miQueueSize;
    	String key=null;
		String pkey=key;
		ConcurrentHashMap pparent=parent;
    	Object child=parent;
    	int length=strArrayIndex.length;
    	for(int i=0;i<length;i++)
    	{
    		key=(String) mapAttribute.get(strArrayIndex[i]);
	    	if(key!=null)
	    	{
	    		child=parent.get(key);
	    		if(child==null)
	    			return 0;
	    		else
	    			checkExistBefore=true;
	    		if(i==length-1)
	    		{//remove the whole message queue
	    			ConcurrentLinkedQueue clq=(ConcurrentLinkedQueue) parent.remove(key);
	    			int iremove=(clq!=null)?clq.size():0;
	    			addNotifyRemove(clq,exReason,iremove);
	    			return iremove;
	    		}else
	    		{
		    			pkey=key;
		    			pparent=parent;
	    			parent=(ConcurrentHashMap)child;
	    		}
	    	}else
	    	{
		    	if(i==length-1)
	    		{//remove the branch matched so far
		    		if(!checkExistBefore)
		    			return 0;
		    		else{
		    			pparent.remove(pkey);
		    		    int iremove=getQueueSize(parent);
		    		    addNotifyRemove(parent,exReason,iremove);
		    		    return iremove;
		    		}
	    		}else
	    		{
	    			String[] indexChild=new String[length-(i+1)];
	    			System.arraycopy(strArrayIndex,i+1,indexChild,0,length-(i+1));
	    			if (checkExistKeyMap(indexChild,mapAttribute)) {//no key below: remove the branch matched so far
	    				if(!checkExistBefore)
			    			return 0;
			    		else{
			    			pparent.remove(pkey);
			    		    int iremove=getQueueSize(parent);
			    			addNotifyRemove(parent,exReason,iremove);
			    		    return iremove;
			    		}
					}
	    			//keys below: remove in every branch
	    			int totalSize=0;
	    			ConcurrentHashMap hash=parent;
	    			Set set=hash.keySet();
	    			Iterator itr=set.iterator();
	    			
	    			while(itr.hasNext())
	    			{
	    				String strKey=(String) itr.next();
	    				ConcurrentHashMap c=(ConcurrentHashMap)hash.get(strKey);
	    				if(c!=null)
	    				{
	    					totalSize+=removeTriggerException(mapAttribute,indexChild,c,checkExistBefore,exReason);
	    				}
	    			}
	    			return totalSize;
	    		}
	    	} 
    	}
    	return 0;
    }
    protected boolean matchAttributes(Map mapSrc,Map mapDest){
    	// Compares every key, index attributes included.
    	return matchAttributes(mapSrc,mapDest,true);
    }
    /**
     * A null value in mapDest matches anything, a Vector value matches any of its
     * elements, an empty String matches anything
     */
    protected boolean matchAttributes(Map mapSrc,Map mapDest,boolean bCheckAll){
    	if(mapDest!=null)
    	{
    		Iterator iterator=mapDest.entrySet().iterator();
    		while(iterator.hasNext())
    		{
    			Map.Entry entry=(Map.Entry) iterator.next();
    			String strKey=(String) entry.getKey();
    			// With bCheckAll false, index attribute names are skipped because the tree path
    			// already matched them.
    			if(!bCheckAll && !shouldCheckKey(strKey))
    				continue;
    			Object objValue=entry.getValue();
    			if(objValue!=null)
    			{
    				Object obj=mapSrc.get(strKey);
    				boolean bMatch;
    				if(objValue instanceof Vector)
    					bMatch=((Vector)objValue).indexOf(obj)>=0;
    				else
    					bMatch=objValue instanceof String && objValue.equals("");
    				// A value also matches when it is the same object as, or equals, the source
    				// value. So a Vector that lacks obj still matches a source holding an equal
    				// Vector.
    				if(!bMatch && objValue!=obj && !objValue.equals(obj))
    					return false;
    			}
    		}
    	}
    	return true;
    }
    /**
     * Returns false only for names in the index array, and true for every other key.
     */
    protected boolean shouldCheckKey(String strKey){
    	for(int iIndex=0;iIndex<mstrArrayIndex.length;iIndex++)
    	{
    		if(mstrArrayIndex[iIndex].equals(strKey))
    			return false;
    	}
    	return true;
    }

    /**
     * Check time out message of queue<Br>
     */
    final void checkTimeout() {
        checkTimeout(this);
    }

    /**
     * Top-level entries are checked with this as their parent, so the root map itself is never
     * unlinked.
     */
    private void checkTimeout(ConcurrentHashMapTime parent) {
        Set set = parent.keySet();
        Iterator itr = set.iterator();

        while (itr.hasNext()) {
            String strKey = (String)itr.next();
            Object child = parent.get(strKey);
            if (child != null) {
                // Anything that is not a ConcurrentLinkedQueueTime is cast to
                // ConcurrentHashMapTime, which matches the two types attach creates.
                if (child instanceof ConcurrentLinkedQueueTime) {
                    checkTimeout(parent,strKey,(ConcurrentLinkedQueueTime
                                                       )child);
                }
                else {
                    checkTimeout(parent,strKey,
                                 (ConcurrentHashMapTime) child);
                }
            }
        }
    }

    private void checkTimeout(ConcurrentHashMapTime parent, String strChildKey,
                              ConcurrentHashMapTime chmChild) {
        Set set = chmChild.keySet();
        Iterator itr = set.iterator();

        while (itr.hasNext()) {
            String strKey = (String)itr.next();
            Object child = chmChild.get(strKey);
            if (child != null) {
                if (child instanceof ConcurrentLinkedQueueTime) {
                    checkTimeout(chmChild,strKey,(ConcurrentLinkedQueueTime
                                                       )child);
                }
                else {
                    checkTimeout(chmChild,strKey,
                                 (ConcurrentHashMapTime) child);
                }
            }
        }
        // The first scan that finds the branch empty only records the time. A later scan unlinks
        // it once it has stayed empty for more than miBranchTimeOut. This code only sets that mark
        // and never clears it.
        if (mblCheckBranchTimeout && chmChild.isEmpty()) {
            if (chmChild.getTimeEmpty() == -1) {
                chmChild.setTimeEmpty(System.currentTimeMillis());
            }
            else if (System.currentTimeMillis() - chmChild.getTimeEmpty() >
                     miBranchTimeOut && chmChild.isEmpty()) {
            	// size counts the map's direct entries, which is normally 0 because the map was
            	// just found empty.
            	ConcurrentHashMap chm=(ConcurrentHashMap) parent.remove(strChildKey);
                int iremove=(chm!=null)?chm.size():0;
                logger.warn("Branch timeout:" + strChildKey);
                // Passing an exception routes anything attached into the unlinked map afterwards
                // to onRemoveMessage.
                addNotifyRemove(chm,new Exception("Remove branch empty because timeout"),iremove);
                
            }
        }
    }

    private void checkTimeout(ConcurrentHashMap parent, String strKey, ConcurrentLinkedQueueTime queue) {
        Attributable msg;

        // Scanning stops at the first unexpired head. A later message with an earlier preset MDT
        // waits behind that head until it leaves.
        while (miTimeOut > 0 && !queue.isEmpty()) {
            msg = (Attributable) queue.peek();
            Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
            if (dt.getTime() + miTimeOut < (new Date()).getTime()) {
                //remove only if no other thread took the message meanwhile
                boolean msgExist = queue.remove(msg);
                if (msgExist) {
                    logger.warn("Message timeout:" + msg.getAttributes().toString());
                    descQueueSize();
                    // The hook runs after the message is removed and counted out, and its return
                    // value is ignored.
                    onMessageTimedOut(msg);
                }
            }
            else {
                break;
            }
        }
        // Same two-step empty marking as for maps, applied here to an emptied message queue.
        if (mblCheckBranchTimeout && queue.isEmpty()) {
            if (queue.getTimeEmpty() == -1) {
                queue.setTimeEmpty(System.currentTimeMillis());
            }
            else if (System.currentTimeMillis() - queue.getTimeEmpty() >
                     miBranchTimeOut && queue.isEmpty()) {
            	ConcurrentLinkedQueue clq =(ConcurrentLinkedQueue) parent.remove(strKey);
                // The count is taken from the unlinked queue, which is normally empty at this
                // point.
                int iremove = (clq != null) ? clq.size() : 0;
                logger.warn("Branch timeout:" + strKey);
                addNotifyRemove(clq, new Exception("Remove branch empty because timeout"), iremove);
            }
        }

    }
    /**
     * Iterates a ConcurrentHashMap while putting and removing entries in it. The iterators are
     * weakly consistent, so keys added mid-loop may or may not be visited.
     */
    public static void main_test(String[] args){
    	try{
    		final ConcurrentHashMap hash=new ConcurrentHashMap();
    		for(int i=0;i<100;i++){
    			hash.put(String.valueOf(i),String.valueOf(i+1000));
    		}
    		Set set=hash.keySet();
    		Iterator itr=set.iterator();
    		int i=0;
    		while(itr.hasNext())
    		{
    			String strKey=(String) itr.next();
    			hash.put(String.valueOf(i+1000000),String.valueOf(i+10000000));
    			String msg=(String)hash.remove(strKey);
    			if(msg!=null)
    			{
    				System.out.println(strKey+"::"+msg.toString());
    				i++;
    			}
    		}
    		System.out.println(i);
    		System.out.println(hash.toString());
    		set=hash.keySet();
    		itr=set.iterator();
    		while(itr.hasNext())
    		{
    			String strKey=(String) itr.next();
    			String msg=(String)hash.remove(strKey);
    			if(msg!=null)
    			{
    				System.out.println(strKey+"::"+msg.toString());
    				i++;
    			}
    		}
    		// Puts new keys without end, while t2 and t3 remove keys from their own iterators.
    		Thread t1=new Thread(){
    			public void run(){
    				long i=0;
    				while(true)
    				{
    					hash.put(String.valueOf(i),String.valueOf(i+1000));
    					i++;
    				}
    			}
    		};
    		// Stops after removing 1000 entries, or when its iterator runs out.
    		Thread t2=new Thread(){
    			public void run(){
    				Set set=hash.keySet();
    	    		Iterator itr=set.iterator();
    	    		int i=0;
    	    		while(itr.hasNext())
    	    		{
    	    			String strKey=(String) itr.next();
    	    			String msg=(String)hash.remove(strKey);
    	    			if(msg!=null)
    	    			{
    	    				System.out.println("t2 duyet va remove:"+strKey+"::"+msg.toString());
    	    				i++;
                            if(i%1000==0) {
                                        System.out.println("fadfsafadlkfjalfjdfljadf"+String.valueOf(i));
                                        break;
                                    }
    	    			}
    	    		}
    			}
    		};
    		Thread t3=new Thread(){
    			public void run(){
    				Set set=hash.keySet();
    	    		Iterator itr=set.iterator();
    	    		int i=0;
    	    		while(itr.hasNext())
    	    		{
    	    			String strKey=(String) itr.next();
    	    			String msg=(String)hash.remove(strKey);
    	    			if(msg!=null)
    	    			{
    	    				System.out.println("t3 duyet va remove:"+strKey+"::"+msg.toString());
    	    				i++;
    	    			}
    	    		}
    			}
    		};
    		t1.start();
    		t2.start();
    		t3.start();
            // Checked once, right after the starts, so destroy is reached only if t2 has already
            // finished at that moment.
            if(!t2.isAlive())
                t1.destroy();
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    /**
     * Shows a thread holding the monitor of a Vector while another uses the same Vector.
     */
    public static void main_test2(String[] args){
    	try{
    		final Vector vtTest=new Vector();
    		vtTest.addElement("abc");
    		Thread t1=new Thread(){
    			public void run(){
    				try{
    					// t1 keeps the Vector's monitor forever, and Vector's methods lock that
    					// same monitor. t2's size and removeElementAt calls therefore block.
    					synchronized(vtTest)
    					{
    						for(int i=0;i<100;i++)
    							{
    							System.out.println("add "+i);
    							vtTest.addElement(new Integer(i));
    							try{Thread.sleep(100);}catch(InterruptedException ex){}
    							}
    						while(true)
    						{
    							try{Thread.sleep(100);}catch(InterruptedException ex){}
    						}
    					}
    				}catch(Exception ex){ex.printStackTrace();}
    			}
    		};
    		Thread t2=new Thread(){
    			public void run(){
    				try{
    					while(true)
    					{
    					for(int i=0;i<vtTest.size();i++){
    						System.out.println("remove "+i);
    						vtTest.removeElementAt(i);
    				    	try{Thread.sleep(100);}catch(InterruptedException ex){}
    					}
    					try{Thread.sleep(100);}catch(InterruptedException ex){}
    					}
    				}catch(Exception ex){ex.printStackTrace();}
    			}
    		};
    		t1.start();
    		// After one second t1 is still adding, since 100 adds at 100 ms each take about ten
    		// seconds.
    		try{Thread.sleep(1000);}catch(InterruptedException ex){}
    		t2.start();
    		System.out.println("size"+vtTest.size());
    	}catch(Exception ex){
    		
    	}
    }
    public static void main(String[] strs){
    	try{
    		// Builds a Queue indexed on dspid then chnid, with a 100000 ms timeout and automatic
    		// timeout checking.
    		final Queue queue=new Queue(new String[]
    		        {"dspid",   "chnid"});
    		queue.setTimeOut(100000);
    		queue.setAutoCheckTimeout(true);
    		
    		final Message message1=new Message();
    		message1.setAttribute("dspid","1");
    		message1.setAttribute("chnid","1");
    		queue.attach(message1);
    		
    		final Message message2=new Message();
    		message2.setAttribute("dspid","1");
    		message2.setAttribute("chnid","2");
    		queue.attach(message2);
    		
    		Thread t1=new Thread(){
    			public void run(){
    				try{
    					// Attaches a third message with dspid 1 and chnid 2 after a 50 second
    					// delay.
    					Thread.sleep(50000);
    		    		Message message2=new Message();
    		    		message2.setAttribute("dspid","1");
    		    		message2.setAttribute("chnid","2");
    		    		queue.attach(message2);
    					}catch(Exception ex){
    						ex.printStackTrace();
    					}
    			}
    		};
    		Thread t2=new Thread(){
    			public void run(){
    				try{
    					// Detaches with only chnid set, then with chnid 1, then removes using both
    					// keys, printing the counter after each step.
    					Map map=new HashMap();
    					map.put("chnid","2");
    					Object detached= queue.detach(map);
    					System.out.println("Fss Queue size="+queue.getQueueSize());
    					map.put("chnid","1");
    					detached= queue.detach(map);
    					System.out.println("Fss Queue size="+queue.getQueueSize());
    					map.put("dspid","1");
    					map.put("chnid","1");
    					queue.remove(map);
    					System.out.println("Fss Queue size="+queue.getQueueSize());
            		}catch(Exception ex){
						ex.printStackTrace();
					}
    			}
    		};
    		// The main thread waits 2500 ms and then starts t1.
    		Thread.sleep(2500);
    		t1.start();
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
}
