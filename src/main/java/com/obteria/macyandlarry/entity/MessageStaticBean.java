/*
 * Read-only flags for one receiver. Both booleans default to false, so a receiver whose fields are
 * absent counts as unread and unsigned.
 */
package com.obteria.macyandlarry.entity;

/**
 * Read and sign state of one receiver of a notice.
 */
public class MessageStaticBean {
    private String receiver_id;
    private boolean is_read;
    private boolean is_signed;

    public String getReceiver_id() {
        return receiver_id;
    }

    public boolean isIs_read() {
        return is_read;
    }

    public boolean isIs_signed() {
        return is_signed;
    }
}
