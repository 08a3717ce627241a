package com.vellanix.thread;

/**
 * Told of each monitor connection that ThreadServer accepts: onCreate when its processor is made,
 * onOpen before the processor starts serving it.
 */
public interface ProcessorListener {
    public void onCreate(ThreadProcessor processor) throws Exception;

    public void onOpen(ThreadProcessor processor) throws Exception;
}
