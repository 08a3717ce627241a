package com.vellanix.queue;

/**
 * A message that can be held in a queue.
 */
public interface Message extends Attributable {
}
