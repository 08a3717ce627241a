package com.vellanix.util;

/**
 * Application error. The code (such as FSS-10019) or text given first is kept as written.<br>
 * getMessage gives "code: message" for the two argument form and
 * "code at location (parameter)" for the three argument form.
 */
public class AppException extends Exception {

    public AppException(String strCode, String strMessage) {
        super(strCode + ": " + strMessage);
    }

    public AppException(String strCode, String strLocation, String strParameter) {
        super(strCode + " at " + strLocation + " (" + strParameter + ")");
    }
}
