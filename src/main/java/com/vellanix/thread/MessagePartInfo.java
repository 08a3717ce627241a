package com.vellanix.thread;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * A mail message and the attachment part taken from it.
 */
public class MessagePartInfo {
    public Message message;
    public Part part;
    /**
     * The part's file name.
     */
    public String mstrName;

    public MessagePartInfo(Part part) throws MessagingException {
        this.part = part;
        mstrName = part.getFileName();
    }
}
