/*
 * Exercises QueueTrace over the QueueFixture index: attach, get and detach, counts, remove with
 * and without the removal callback, and attach limits. Two tests force races. One overrides get so
 * that, on the first lookup, a second attach of the same new key runs between the lookup and the
 * put. The other holds the queue's monitor while rewriting the counter as another thread attaches
 * or detaches, and checks that the two updates do not overwrite each other.
 */
package com.zenrador.queue;

import static com.zenrador.queue.QueueFixture.*;
import static org.junit.Assert.*;

import com.vellanix.queue.Attributable;
import com.zenrador.test.Message;

import java.util.List;

import org.junit.Test;

public class QueueTraceTest {

	@Test
	public void attachGetDetachSizesAndRemove() throws Exception {
		final List<Attributable> removed = list();
		QueueTrace queue = new QueueTrace(IDX) {
			protected void onRemoveMessage(Attributable msg, Exception excReason) {
				removed.add(msg);
			}
		};
		Message m11 = msg("1", "1"), m12 = dated(msg("1", "2"), 1000);
		Message m21 = msg("2", "1"), m22 = msg("2", "2"), m31 = msg("3", "1");
		queue.attach(m11);
		queue.attach(m12);
		queue.attach(m21);
		queue.attach(m22);
		queue.attach(m31);
		assertEquals(5, queue.getQueueSize());
		assertEquals(2, queue.getQueueSize(key("2", null)));
		assertSame(m21, queue.get(key("2", "1")));
		assertEquals(5, queue.getRealQueueSize());
		assertSame(m12, queue.detach(key("1", null)));
		assertSame(m11, queue.detach(key("1", "1")));
		assertNull(queue.detach(key("1", "1")));

		assertEquals(2, queue.remove(key("2", null)));
		assertEquals(1, queue.getQueueSize());
		assertEquals(1, queue.removeTriggerException(key("3", "1"), new Exception("down")));
		assertEquals(0, queue.getQueueSize());
		assertTrue(waitFor(() -> removed.contains(m31), 2000));
		assertEquals(1, removed.size());
		assertNull(queue.detach());
	}

	@Test
	public void attachRules() throws Exception {
		final QueueTrace queue = new QueueTrace(IDX);
		refused(() -> queue.attach(msg("1", null)));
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
	public void attachesOfOneNewKeyAtOnceKeepBothMessages() throws Exception {
		// a one-level index meets the race at the leaf queue, the two-level one at a branch map
		for (String[] idx : new String[][] { { "dspid" }, IDX }) {
			// One flag per queue, so the nested attach is injected only on the first lookup and
			// cannot recurse.
			final boolean[] raced = { false };
			QueueTrace queue = new QueueTrace(idx) {
				// the other thread's attach of the same new key lands between the lookup and the put
				public Object get(Object key) {
					// The child is looked up before the nested attach, so the outer attach still
					// sees the key as absent and must not lose the nested message.
					Object child = super.get(key);
					if (!raced[0]) {
						raced[0] = true;
						try {
							attach(msg("1", "2"));
						} catch (Exception ex) {
							throw new IllegalStateException(ex);
						}
					}
					return child;
				}
			};
			queue.attach(msg("1", "1"));
			// Both messages are stored and counted, for the one-level and the two-level index
			// alike.
			assertEquals(2, queue.getRealQueueSize());
			assertEquals(2, queue.getQueueSize());
		}
	}

	@Test
	public void attachAndDetachCountWhileAnotherThreadUpdatesTheCounter() throws Exception {
		final QueueTrace queue = new QueueTrace(IDX);
		queue.attach(msg("1", "1"));
		// The helper writes 1 + 1 = 2 while holding the queue; the attach then adds one, so 3
		// shows its increment waited and was not overwritten.
		duringCounterUpdate(queue, () -> queue.attach(msg("1", "2")));
		assertEquals(3, queue.getQueueSize());
		// The helper writes 3 + 1 = 4 and the detach takes one off, giving 3, while one stored
		// message remains.
		duringCounterUpdate(queue, () -> queue.detach(key("1", "1")));
		assertEquals(3, queue.getQueueSize());
		assertEquals(1, queue.getRealQueueSize());
	}

	/**
	 * Runs action on another thread while this one holds the queue, as incQueueSize does, from
	 * reading the counter to writing it back plus one.
	 */
	private static void duringCounterUpdate(QueueTrace queue, Action action) throws Exception {
		final Thread th = new Thread(() -> {
			try {
				action.run();
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		synchronized (queue) {
			int iSize = queue.getQueueSize();
			th.start();
			// Waits until the other thread is blocked on the queue's monitor, or has finished
			// without needing it.
			assertTrue(waitFor(() -> th.getState() == Thread.State.BLOCKED || !th.isAlive(), 2000));
			// Writes the counter while still holding the monitor, so the other thread's update can
			// only come afterwards.
			queue.adjustQueueSize(iSize + 1);
		}
		th.join();
	}
}
