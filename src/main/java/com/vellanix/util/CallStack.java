package com.vellanix.util;

/**
 * The call stack at the time of construction, without its top frames that belong to CallStack,
 * to java.lang.Thread or to the class to skip. Depth 0 is the first frame left, 1 its caller.
 */
public class CallStack {
    private StackTraceElement[] mstElement;
    private int miStart;

    public CallStack(String strSkipClassName) {
        mstElement = new Throwable().getStackTrace();
        String strThisClassName = CallStack.class.getName();
        String strThreadClassName = Thread.class.getName();
        miStart = 0;
        while (miStart < mstElement.length) {
            String strClassName = mstElement[miStart].getClassName();
            if (!strClassName.equals(strThisClassName) && !strClassName.equals(strThreadClassName)
                && !strClassName.equals(strSkipClassName)) break;
            miStart++;
        }
    }

    /**
     * @throws ArrayIndexOutOfBoundsException when the stack is not that deep
     */
    public StackTraceElement elementAt(int iDepth) {
        if (iDepth < 0 || miStart + iDepth >= mstElement.length) throw new ArrayIndexOutOfBoundsException(iDepth);
        return mstElement[miStart + iDepth];
    }
}
