/*
 * Prints entry and exit trace lines to standard output, naming a class and method taken from a
 * CallStack built with this class's name. enter and leave each build one line and print it through
 * println. A new CallStack is built on every name lookup.
 */
package com.vellanix.util;

public class Trace {

    public static void enter() {
        enter(null);
    }

    public static void enter(String msg) {
        StringBuffer s = new StringBuffer();
        s.append("entered ");
        s.append(getThisClassName());
        s.append(":");
        s.append(getThisMethodName());
        // A null message prints only the class and method; enter wraps a message in parentheses,
        // while leave appends it after a colon.
        if (msg != null) {
            s.append("(");
            s.append(msg);
            s.append(")");
        }
        println(s.toString());
    }

    public static void leave() {
        leave(null);
    }

    public static void leave(String msg) {
        StringBuffer s = new StringBuffer();
        s.append("exited ");
        s.append(getThisClassName());
        s.append(":");
        s.append(getThisMethodName());
        if (msg != null) {
            s.append(": ");
            s.append(msg);
        }
        println(s.toString());
    }

    public static void print(String str) {
        System.out.print(str);
    }

    public static void println(String str) {
        System.out.println(str);
    }

    public static String getClassName(int depth) {
        // Depth 0 is the first element CallStack returns and 1 the next one; getThis and getCaller
        // methods are fixed-depth shorthands for these lookups.
        return new CallStack(thisClassName).elementAt(depth).getClassName();
    }

    public static String getMethodName(int depth) {
        return new CallStack(thisClassName).elementAt(depth).getMethodName();
    }

    public static String getThisClassName() {
        return getClassName(0);
    }

    public static String getCallerClassName() {
        return getClassName(1);
    }

    public static String getThisMethodName() {
        return getMethodName(0);
    }

    public static String getCallerMethodName() {
        return getMethodName(1);
    }

    // Frames belonging to this class are skipped when walking the call stack
    private final static String thisClassName = Trace.class.getName();

}
