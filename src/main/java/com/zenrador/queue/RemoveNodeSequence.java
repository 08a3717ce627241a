package com.zenrador.queue;

public class RemoveNodeSequence {

    private static long removeNodeID = 1;

    // Creating an instance restarts the shared sequence.
    public RemoveNodeSequence() {
        removeNodeID = 1;
    }

    /**
     * Pre-increments, so the first ID after start or reset is 2.
     */
    public synchronized static long nextVal() {
        return ++removeNodeID;
    }
}
