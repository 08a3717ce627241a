/*
 * Exercises Queue over the two-level index from QueueFixture: date stamping on attach, counts by
 * full and partial keys, detach order by message date, attach limits, remove with and without the
 * removal callback, and two races in which a leaf vanishes during a get or an attach. It also
 * checks timed-out messages with the default callback, with one that keeps them, and with the
 * background check, then size adjustment after a remove. Each test builds its own queue,
 * overriding get or a callback in an anonymous subclass where it needs to.
 */
package com.zenrador.queue;

import static com.zenrador.queue.QueueFixture.*;
import static org.junit.Assert.*;

import com.vellanix.queue.Attributable;
import com.zenrador.test.Message;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class QueueTest {

	@Test
	public void attachGetDetachAndSizes() throws Exception {
		Queue queue = new Queue(IDX);
		Message m11 = msg("1", "1"), m12 = dated(msg("1", "2"), 1000);
		Message m21 = msg("2", "1"), m22 = msg("2", "2");
		queue.attach(m11);
		queue.attach(m12);
		queue.attach(m21);
		queue.attach(m22);
		// Attach stamps MESSAGE_DATE with a Date on a message that has none, as m11 did.
		assertTrue(m11.getAttribute(Queue.MESSAGE_DATE) instanceof Date);
		assertEquals(4, queue.getQueueSize());
		assertEquals(2, queue.getQueueSize(key("1", null)));
		// A full key counts a single leaf, here one message.
		assertEquals(1, queue.getQueueSize(key("1", "2")));

		assertSame(m21, queue.get(key("2", "1")));
		assertEquals(4, queue.getRealQueueSize());
		// partial key: the oldest head in branch "1", though it was attached later
		assertSame(m12, queue.detach(key("1", null)));
		assertSame(m22, queue.detach(key(null, "2")));
		assertSame(m21, queue.detach(key("2", "1")));
		// The leaf for 2/1 is empty after its only message left, so a second detach yields null.
		assertNull(queue.detach(key("2", "1")));
		assertSame(m11, queue.detach());
		assertNull(queue.detach());
		assertEquals(0, queue.getQueueSize());
	}

	@Test
	public void attachRules() throws Exception {
		final Queue queue = new Queue(IDX);
		refused(() -> queue.attach(msg("1", null)));
		// A refused attach leaves the counter unchanged at 0.
		assertEquals(0, queue.getQueueSize());
		queue.setMaxQueueSize(1);
		queue.attach(msg("1", "1"));
		refused(() -> queue.attach(msg("1", "2")));
		queue.setMaxQueueSize(-1);
		queue.attach(msg("1", "2"));
		queue.attach(msg("1", "3"));
		assertEquals(3, queue.getRealQueueSize());
	}

	@Test
	public void removeBranches() throws Exception {
		final List<Attributable> removed = list();
		Queue queue = new Queue(IDX) {
			protected void onRemoveMessage(Attributable msg, Exception excReason) {
				removed.add(msg);
			}
		};
		queue.attach(msg("1", "1"));
		queue.attach(msg("1", "2"));
		Message m21 = msg("2", "1"), m22 = msg("2", "2");
		queue.attach(m21);
		queue.attach(m22);
		assertEquals(2, queue.remove(key("1", null)));
		assertEquals(2, queue.getQueueSize());
		// Plain remove drops the branch without calling onRemoveMessage.
		assertTrue(removed.isEmpty());
		Exception ex = new Exception("channel down");
		assertEquals(2, queue.removeTriggerException(key("2", null), ex));
		assertEquals(0, queue.getQueueSize());
		// Both removed messages reach the callback, but possibly later, so the test waits up to
		// two seconds.
		assertTrue(waitFor(() -> removed.size() == 2, 2000));
		assertTrue(removed.contains(m21) && removed.contains(m22));
		assertEquals(0, queue.getRealQueueSize());
	}

	@Test
	public void wildcardGetWhileALeafIsRemoved() throws Exception {
		final Map cut = new HashMap();
		// one index level, so the leaves hang off the queue itself: the leaf named in cut is
		// removed just before its lookup
		Queue queue = new Queue(new String[] { "chnid" }) {
			// Removes leaf "1" just before the queue looks it up, so a keyless get meets a leaf
			// that has just gone.
			public Object get(Object key) {
				if (key.equals(cut.get("chnid")))
					remove(key(null, (String) cut.remove("chnid")));
				return super.get(key);
			}
		};
		queue.attach(msg("1", "1"));
		Message m2 = msg("1", "2");
		queue.attach(m2);
		cut.put("chnid", "1");
		// The vanished leaf is skipped and the message in leaf "2" is returned.
		assertSame(m2, queue.get());
	}

	@Test
	public void removeSettlesTheCounterAfterALateAttachToARemovedLeaf() throws Exception {
		final Queue queue = new Queue(IDX);
		queue.attach(msg("1", "1"));
		// attach reads the date just before it adds to the leaf it found: the leaf is removed there
		queue.attach(lateMessage(() -> assertEquals(1, queue.remove(key("1", "1")))));
		// The message lost with the removed leaf is expected to be dropped from the counter within
		// two seconds.
		assertTrue(waitFor(() -> queue.getQueueSize() == 0, 2000));
		assertEquals(0, queue.getRealQueueSize());
	}

	@Test
	public void timedOutMessages() throws Exception {
		Queue queue = new Queue(IDX);
		queue.setTimeOut(100);
		queue.attach(dated(msg("1", "1"), 1000));
		// With the default callback an expired message is not returned by get, yet get leaves it
		// stored, so the real size stays 1.
		assertNull(queue.get());
		assertEquals(1, queue.getRealQueueSize());
		// Detach also returns null for the expired message but takes it out of the queue, so the
		// counter drops to 0.
		assertNull(queue.detach());
		assertEquals(0, queue.getQueueSize());

		final List<Attributable> timedOut = list();
		final Queue keeping = new Queue(IDX) {
			protected Attributable onMessageTimedOut(Attributable msg) {
				timedOut.add(msg);
				// Returning the message keeps it, so detach hands back even an expired one.
				return msg;
			}
		};
		keeping.setTimeOut(100);
		Message old = dated(msg("1", "1"), 1000);
		keeping.attach(old);
		assertSame(old, keeping.detach(key("1", "1")));

		// background check: the expired message goes, the one dated ahead stays
		Message expired = dated(msg("2", "1"), 1000);
		keeping.attach(expired);
		keeping.attach(dated(msg("2", "2"), -5000));
		keeping.setAutoCheckTimeout(true);
		assertTrue(waitFor(() -> timedOut.contains(expired), 2000));
		assertEquals(1, keeping.getQueueSize());
		assertEquals(1, keeping.getRealQueueSize());
	}

	@Test
	public void adjustQueueSizeAfterRemove() throws Exception {
		final Queue queue = new Queue(IDX);
		queue.setTimeWaitAttachDetach(100);
		queue.attach(msg("1", "1"));
		// Two messages under the same key share one leaf, so removing branch 1 reports three
		// messages.
		queue.attach(msg("1", "1"));
		queue.attach(msg("1", "2"));
		queue.attach(msg("2", "1"));
		// the removal is notified before the adjust thread can reach its first wait
		synchronized (queue.mvtAdjustQueueSize) {
			queue.setAdjustQueueSize(true);
			assertEquals(3, queue.remove(key("1", null)));
		}
		// The counter is 4 before the remove and is expected to settle to 1 once the adjust thread
		// runs.
		assertTrue(waitFor(() -> queue.getQueueSize() == 1, 2000));
		assertEquals(1, queue.getRealQueueSize());
	}
}
