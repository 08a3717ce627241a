/*
 * Exercises QuePro over the two-level index from QueueFixture: attach, get and detach by full and
 * partial keys, attach limits, remove with and without the removal callback, timed-out messages
 * handled both on access and by the background check, size adjustment after a remove, and removal
 * of a branch left empty past its branch timeout. Callbacks are overridden in anonymous
 * subclasses, and lists they fill are polled with waitFor because delivery can come from another
 * thread.
 */
package com.zenrador.queue;

import static com.zenrador.queue.QueueFixture.*;
import static org.junit.Assert.*;

import com.vellanix.queue.Attributable;
import com.zenrador.test.Message;

import java.util.List;

import org.junit.Test;

public class QueueProTest {

	@Test
	public void attachGetDetachAndSizes() throws Exception {
		QueuePro queue = new QueuePro(IDX);
		Message m11 = msg("1", "1"), m12 = dated(msg("1", "2"), 1000);
		Message m21 = msg("2", "1"), m22 = msg("2", "2");
		queue.attach(m11);
		queue.attach(m12);
		queue.attach(m21);
		queue.attach(m22);
		assertEquals(4, queue.getQueueSize());
		assertEquals(2, queue.getQueueSize(key("1", null)));
		assertSame(m21, queue.get(key("2", "1")));
		assertEquals(4, queue.getRealQueueSize());
		assertSame(m12, queue.detach(key("1", null)));
		// A key holding only chnid "2" matches across every dspid branch and finds m22.
		assertSame(m22, queue.detach(key(null, "2")));
		assertSame(m21, queue.detach(key("2", "1")));
		// With no key, detach returns the only message left; once the queue is empty it returns
		// null.
		assertSame(m11, queue.detach());
		assertNull(queue.detach());
		assertEquals(0, queue.getQueueSize());
	}

	@Test
	public void attachRules() throws Exception {
		final QueuePro queue = new QueuePro(IDX);
		// A message without dspid, the first index level, is refused.
		refused(() -> queue.attach(msg(null, "1")));
		queue.setMaxQueueSize(1);
		queue.attach(msg("1", "1"));
		refused(() -> queue.attach(msg("1", "2")));
		queue.setMaxQueueSize(-1);
		queue.attach(msg("1", "2"));
		queue.attach(msg("1", "3"));
		assertEquals(3, queue.getQueueSize());
		assertEquals(3, queue.getRealQueueSize());
	}

	@Test
	public void removeBranches() throws Exception {
		final List<Attributable> removed = list();
		QueuePro queue = new QueuePro(IDX) {
			protected void onRemoveMessage(Attributable msg, Exception exReason) {
				removed.add(msg);
			}
		};
		queue.attach(msg("1", "1"));
		queue.attach(msg("1", "2"));
		Message m21 = msg("2", "1");
		queue.attach(m21);
		// Plain remove returns the number of messages dropped and does not call onRemoveMessage;
		// only removeTriggerException feeds the list.
		assertEquals(2, queue.remove(key("1", null)));
		assertEquals(1, queue.getQueueSize());
		assertEquals(1, queue.removeTriggerException(key("2", "1"), new Exception("down")));
		assertEquals(0, queue.getQueueSize());
		assertTrue(waitFor(() -> removed.contains(m21), 2000));
		assertEquals(1, removed.size());
	}

	@Test
	public void timedOutMessages() throws Exception {
		final List<Attributable> timedOut = list();
		final QueuePro queue = new QueuePro(IDX) {
			protected Attributable onMessageTimedOut(Attributable msg) {
				timedOut.add(msg);
				// Returning the message keeps it for the caller; returning null drops it.
				return "keep".equals(msg.getAttribute("fate")) ? msg : null;
			}
		};
		queue.setTimeOut(100);
		Message kept = dated(msg("1", "1"), 1000), dropped = dated(msg("1", "2"), 1000);
		kept.setAttribute("fate", "keep");
		queue.attach(kept);
		queue.attach(dropped);
		// The dropped message is expired, so get returns null for it.
		assertNull(queue.get(key("1", "2")));
		// The kept message is returned even though it is older than the 100 ms timeout.
		assertSame(kept, queue.detach(key("1", "1")));
		assertNull(queue.detach(key("1", "2")));
		assertEquals(0, queue.getQueueSize());

		Message expired = dated(msg("2", "1"), 1000);
		queue.attach(expired);
		// Dated 5000 ms in the future, this message stays younger than the timeout for the whole
		// test.
		queue.attach(dated(msg("2", "2"), -5000));
		queue.setAutoCheckTimeout(true);
		assertTrue(waitFor(() -> timedOut.contains(expired), 2000));
		assertEquals(1, queue.getQueueSize());
		assertEquals(1, queue.getRealQueueSize());
	}

	@Test
	public void adjustQueueSizeAfterRemove() throws Exception {
		final QueuePro queue = new QueuePro(IDX);
		queue.setTimeWaitAttachDetach(100);
		queue.attach(msg("1", "1"));
		queue.attach(msg("1", "2"));
		queue.attach(msg("2", "1"));
		// the removal is notified before the adjust thread can reach its first wait
		synchronized (queue.mvtAdjustQueueSize) {
			queue.setAdjustQueueSize(true);
			assertEquals(2, queue.remove(key("1", null)));
		}
		// The counter reads 3 right after the remove and is expected to settle to 1 once the
		// adjust thread runs.
		assertTrue(waitFor(() -> queue.getQueueSize() == 1, 2000));
		assertEquals(1, queue.getRealQueueSize());
	}

	@Test
	public void emptyBranchTimesOut() throws Exception {
		final QueuePro queue = new QueuePro(IDX);
		queue.setTimeOut(50);
		// Branch timeout 100 ms is checked only because checkBranchTimeOut(true) is set; the scan
		// runs once auto check is on.
		queue.setBranchTimeOut(100);
		queue.checkBranchTimeOut(true);
		queue.setAutoCheckTimeout(true);
		queue.attach(msg("1", "1"));
		queue.attach(dated(msg("2", "1"), -5000));
		assertNotNull(queue.detach(key("1", "1")));
		// Branch 1 is empty after the detach and is expected to disappear; branch 2 keeps its
		// future-dated message and stays.
		assertTrue(waitFor(() -> !queue.containsKey("1"), 2000));
		assertTrue(queue.containsKey("2"));
		assertEquals(1, queue.getQueueSize());
	}
}
