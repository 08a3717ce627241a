package com.zenrador.test;

import com.zenrador.queue.message.MessageQueue;

/**
 * A plain attribute message for trying out the queues.
 */
public class Message extends MessageQueue {
}
