/*
 * Checks that LogUtil.getStackTrace renders an exception's message and frames, and that
 * LogUtil.toString lists public fields as name=value pairs and returns a fixed message for null.
 */
package com.zenrador.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class LogUtilTest {

	public static class Order {
		public int id = 7;
		public String customer = "ACME";
		/**
		 * Private, so it must not appear among the listed fields.
		 */
		private String secret = "hidden";
	}

	@Test
	public void stackTraceAndPublicFields() throws Exception {
		String trace = LogUtil.getStackTrace(new IllegalStateException("disk full"));
		assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: disk full"));
		assertTrue(trace, trace.contains("at com.zenrador.util.LogUtilTest.stackTraceAndPublicFields("));

		String fields = LogUtil.toString(new Order());
		// Every pair is followed by a comma, the last included; a set is compared because
		// reflection does not fix field order.
		assertTrue(fields, fields.endsWith(","));
		assertEquals(new HashSet<String>(Arrays.asList("id=7", "customer=ACME")),
			new HashSet<String>(Arrays.asList(fields.split(","))));
		assertEquals("The input object is null.", LogUtil.toString(null));
	}
}
