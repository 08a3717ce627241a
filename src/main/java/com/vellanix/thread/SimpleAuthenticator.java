package com.vellanix.thread;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers a mail server's login request with a fixed user and password.
 */
public class SimpleAuthenticator extends Authenticator {
    private String mstrUser;
    private String mstrPassword;

    public SimpleAuthenticator(String strUser, String strPassword) {
        mstrUser = strUser;
        mstrPassword = strPassword;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(mstrUser, mstrPassword);
    }
}
