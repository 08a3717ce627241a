/*
 * Checks that a message's private timeout replaces the queue-wide one. Three messages, all dated
 * 1000 ms back, are attached to a queue with a 100 ms timeout: one without a private timeout, one
 * with -1 and one with 60; with the background check on, only the first is expected to time out.
 * The second test covers how getTimeoutPrivate falls back to its argument.
 */
package com.zenrador.queue;

import static com.zenrador.queue.QueueFixture.*;
import static org.junit.Assert.*;

import com.vellanix.queue.Attributable;
import com.zenrador.queue.message.MessageQueueFlexibleTimeout;

import java.util.List;

import org.junit.Test;

public class QueueFlexibleTimeoutTest {

	private static MessageQueueFlexibleTimeout msg(String strChnid, Integer iTimeoutPrivate) {
		MessageQueueFlexibleTimeout msg = new MessageQueueFlexibleTimeout() {
		};
		msg.setAttribute("dspid", "1");
		msg.setAttribute("chnid", strChnid);
		if (iTimeoutPrivate != null)
			msg.setTimeoutPrivate(iTimeoutPrivate);
		// Dating every message 1000 ms back makes it already older than the queue's 100 ms timeout
		// when attached.
		return dated(msg, 1000);
	}

	@Test
	public void privateTimeoutOverridesQueueTimeout() throws Exception {
		final List<Attributable> timedOut = list();
		final QueueFlexibleTimeout queue = new QueueFlexibleTimeout(IDX) {
			protected Attributable onMessageTimedOut(Attributable msg) {
				timedOut.add(msg);
				return null;
			}
		};
		queue.setTimeOut(100);
		MessageQueueFlexibleTimeout queueTimeout = msg("1", null);
		queue.attach(queueTimeout);
		queue.attach(msg("1", -1)); // never times out
		queue.attach(msg("2", 60)); // 60 s instead of the queue's 100 ms
		queue.setAutoCheckTimeout(true);
		assertTrue(waitFor(() -> timedOut.contains(queueTimeout), 2000));
		Thread.sleep(250); // two more scans
		// Only the message without a private timeout is handed to onMessageTimedOut; the other two
		// stay counted and stored.
		assertEquals(1, timedOut.size());
		assertEquals(2, queue.getQueueSize());
		assertEquals(2, queue.getRealQueueSize());
	}

	@Test
	public void timeoutPrivateFallsBackToTheGivenDefault() {
		MessageQueueFlexibleTimeout msg = msg("1", null);
		assertEquals(30, msg.getTimeoutPrivate(30));
		// A non-numeric value stored under TimeoutPrivate still yields the default 30, and the
		// later setTimeoutPrivate(5) shows the same attribute name is read.
		msg.setAttribute("TimeoutPrivate", "soon");
		assertEquals(30, msg.getTimeoutPrivate(30));
		msg.setTimeoutPrivate(5);
		assertEquals(5, msg.getTimeoutPrivate(30));
	}
}
