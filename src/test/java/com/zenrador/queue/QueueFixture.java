package com.zenrador.queue;

import static org.junit.Assert.fail;

import com.vellanix.queue.Attributable;
import com.zenrador.test.Message;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/** Shared helpers for the queue tests: index {"dspid","chnid"}. */
final class QueueFixture {

	static final String[] IDX = { "dspid", "chnid" };

	interface Action {
		void run() throws Exception;
	}

	/** A message with the given index values (null leaves the attribute out). */
	static Message msg(String strDspid, String strChnid) {
		Message msg = new Message();
		if (strDspid != null)
			msg.setAttribute("dspid", strDspid);
		if (strChnid != null)
			msg.setAttribute("chnid", strChnid);
		return msg;
	}

	/** Sets the attach date msAgo milliseconds in the past (negative: in the future). */
	static <T extends Attributable> T dated(T msg, long msAgo) {
		msg.setAttribute(Queue.MESSAGE_DATE, new Date(System.currentTimeMillis() - msAgo));
		return msg;
	}

	/** A key map; null values are left out. */
	static Map key(String strDspid, String strChnid) {
		Map map = new HashMap();
		if (strDspid != null)
			map.put("dspid", strDspid);
		if (strChnid != null)
			map.put("chnid", strChnid);
		return map;
	}

	/**
	 * A message of dspid 1, chnid 1 that runs action when attach first reads its date, just before
	 * attach adds it to the leaf it found.
	 */
	static Message lateMessage(final Runnable action) {
		return new Message() {
			{
				setAttribute("dspid", "1");
				setAttribute("chnid", "1");
			}

			public Object getAttribute(String key) {
				if (Queue.MESSAGE_DATE.equals(key) && super.getAttribute(key) == null) {
					setAttribute(key, new Date());
					action.run();
				}
				return super.getAttribute(key);
			}
		};
	}

	static List<Attributable> list() {
		return Collections.synchronizedList(new Vector<Attributable>());
	}

	static void refused(Action action) {
		try {
			action.run();
		} catch (Exception ex) {
			return;
		}
		fail("attach was accepted");
	}

	/** Polls every 10 ms until the condition holds or ms pass. */
	static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > lEnd)
				return false;
			Thread.sleep(10);
		}
		return true;
	}

	private QueueFixture() {
	}
}
