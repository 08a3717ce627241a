/*
 * Wraps an object queued for removal, with an optional triggering exception, its creation time in
 * milliseconds and an ID drawn from the shared RemoveNodeSequence counter.
 */
package com.zenrador.queue;

public class RemoveNode {

    private long firstTime;
    private Object mObjectRemove = null;
    /**
     * Stays null unless the two-argument constructor supplies it.
     */
    private Exception triggerException = null;
    private long removeNodeID;
    public RemoveNode() {
        firstTime = System.currentTimeMillis();
        // The first ID handed out is 2, because nextVal increments the counter, which starts at 1,
        // before returning it.
        removeNodeID = RemoveNodeSequence.nextVal();
    }

    public RemoveNode(Object obj) {
        removeNodeID = RemoveNodeSequence.nextVal();
        mObjectRemove = obj;
        firstTime = System.currentTimeMillis();
    }

    public RemoveNode(Object obj, Exception triggerEx) {
        removeNodeID = RemoveNodeSequence.nextVal();
        mObjectRemove = obj;
        firstTime = System.currentTimeMillis();
        triggerException = triggerEx;
    }

    public long getFirstTime() {
        return firstTime;
    }

    public Object getObject() {
        return mObjectRemove;
    }

    public Exception getTriggerException() {
        return triggerException;
    }

    public long getNodeID() {
        return removeNodeID;
    }
}
