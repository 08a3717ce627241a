/*
 * Logging helpers: one renders an exception's stack trace as a string, the other lists an object's
 * public fields as "name=value," pairs.
 */
package com.zenrador.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

public class LogUtil
{
	public static String getStackTrace(Exception originalException)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out);
		// The trace is written into memory and decoded with the default charset.
		originalException.printStackTrace(ps);
		return out.toString();
	}

	public static String toString(Object o) throws IllegalArgumentException,
			IllegalAccessException
	{
		if (o == null)
			return "The input object is null.";

		StringBuffer buf = new StringBuffer();
		Class cl = o.getClass();
		// getFields returns only public fields, inherited ones included; fields x=1 and y=null
		// give "x=1,y=null," with a trailing comma.
		Field[] fields = cl.getFields();

		for (int i = 0; i < fields.length; i++)
		{
			Field field = fields[i];
			boolean isAccessible = field.isAccessible();
			field.setAccessible(true);
			buf.append(field.getName()).append("=");
			buf.append(field.get(o)).append(",");
			field.setAccessible(isAccessible);
		}

		return buf.toString();
	}
}
