/*
 * String codes that select a parameter's input widget in parameter definitions, plus
 * FILTER_REGULAR, the character set that MailSender passes with PARAM_TEXTBOX_FILTER for Host.
 */
package com.vellanix.thread;

public class ParameterType {
	//regular character filter
	public static String FILTER_REGULAR = "/\\[]{}()`~!@#$%^&*;,?\'\"\t ";
	
	public static String PARAM_LABEL = "0";
	public static String PARAM_TEXTBOX_MASK = "1";
	public static String PARAM_TEXTBOX_MAX = "2";
	public static String PARAM_PASSWORD = "3";
	public static String PARAM_COMBOBOX = "4";
	public static String PARAM_CHECKBOX = "5";
	public static String PARAM_TABLE = "6";
	public static String PARAM_TEXTBOX_FILTER = "7";
	public static String PARAM_TEXTAREA_MAX = "8";
}
