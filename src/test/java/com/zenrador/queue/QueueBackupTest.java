/*
 * Exercises QueueBackup over the two-level index from QueueFixture: attach, get and detach by full
 * and partial keys, the size counters, remove with and without the removal callback, the attach
 * limits, and a race in which a leaf is removed while an attach is adding to it. The last test
 * turns on size adjustment and waits, through reflection, until the adjust thread is parked before
 * it provokes the race.
 */
package com.zenrador.queue;

import static com.zenrador.queue.QueueFixture.*;
import static org.junit.Assert.*;

import com.vellanix.queue.Attributable;
import com.zenrador.test.Message;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class QueueBackupTest {

	@Test
	public void attachGetDetachSizesAndRemove() throws Exception {
		final List<Attributable> removed = list();
		// Records each message passed to onRemoveMessage; the list is synchronized because the
		// test waits for it with waitFor.
		QueueBackup queue = new QueueBackup(IDX) {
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
		// A partial key returns m12, dated 1000 ms back and so the oldest head in branch 1,
		// although m11 was attached first.
		assertSame(m12, queue.detach(key("1", null)));
		assertSame(m11, queue.detach(key("1", "1")));
		assertNull(queue.detach(key("1", "1")));

		// A plain remove reports two messages and, as the final count of removed shows, does not
		// call onRemoveMessage.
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
		final QueueBackup queue = new QueueBackup(IDX);
		// A message without chnid lacks a full index path and is refused.
		refused(() -> queue.attach(msg("1", null)));
		queue.setMaxQueueSize(1);
		queue.attach(msg("1", "1"));
		refused(() -> queue.attach(msg("1", "2")));
		// -1 lifts the limit: two more attaches then succeed past the earlier maximum of 1.
		queue.setMaxQueueSize(-1);
		queue.attach(msg("1", "2"));
		queue.attach(msg("1", "3"));
		assertEquals(3, queue.getQueueSize());
		assertEquals(3, queue.getRealQueueSize());
	}

	@Test
	public void adjustModeSettlesTheCounterAfterALateAttachToARemovedLeaf() throws Exception {
		final QueueBackup queue = new QueueBackup(IDX);
		queue.setTimeWaitAttachDetach(50);
		queue.setAdjustQueueSize(true);
		// The adjust thread is private, so reflection is used to wait until it is WAITING, parked
		// before the racy attach begins.
		Field field = QueueBackup.class.getDeclaredField("threadAdjustQueueSize");
		field.setAccessible(true);
		final Thread threadAdjust = (Thread) field.get(queue);
		assertTrue(waitFor(() -> threadAdjust.getState() == Thread.State.WAITING, 2000));
		queue.attach(msg("1", "1"));
		// attach reads the date just before it adds to the leaf it found: the leaf is removed there.
		queue.attach(lateMessage(() -> assertEquals(1, queue.remove(key("1", "1")))));
		// Right after the race the counter still counts the message lost with the removed leaf.
		assertEquals(1, queue.getQueueSize());
		// The result is ignored; the asserts below fail if the adjust thread has not settled the
		// counter to 0 within two seconds.
		waitFor(() -> queue.getQueueSize() != 1, 2000);
		assertEquals(0, queue.getRealQueueSize());
		assertEquals(0, queue.getQueueSize());
	}
}
