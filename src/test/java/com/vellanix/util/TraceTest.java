/*
 * Captures standard output around two enter/leave pairs on Trace and checks that every printed
 * line names the calling class and method, with the argument in parentheses on enter and after a
 * colon on leave.
 */
package com.vellanix.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TraceTest {

	@Test
	public void enterAndLeaveNameTheCaller() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on so writes reach buf before it is read, and the finally block puts the
		// real stream back even if a Trace call throws.
		System.setOut(new PrintStream(buf, true));
		try {
			Trace.enter();
			Trace.leave("x");
			Trace.enter("a");
			Trace.leave();
		} finally {
			System.setOut(out);
		}
		String at = "com.vellanix.util.TraceTest:enterAndLeaveNameTheCaller";
		// The pattern accepts either line separator, so the four expected lines match on any
		// platform.
		assertArrayEquals(new String[] {"entered " + at, "exited " + at + ": x",
			"entered " + at + "(a)", "exited " + at}, buf.toString().split("\\r?\\n"));
	}
}
