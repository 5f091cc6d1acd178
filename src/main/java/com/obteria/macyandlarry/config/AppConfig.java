/*
 * Integer constants compared against status columns. Some share a number, so the column being
 * compared decides what a value means.
 */
package com.obteria.macyandlarry.config;

/**
 * Status values stored in the app database.
 */
public class AppConfig {
    /** hw_content.statu of the one homework draft. */
    public static final int DRAFT_STATUS = 3;
    /** message_theme.statu of a reply or submission not yet sent (one kept per type). */
    public static final int STATU_VALID = 3;
    /** hw_content.statu of a homework that was sent or received. */
    public static final int DEFAULT_STATUS = 2;

    /** message.send_state; 0 is also the column default of received messages. */
    public static final Integer SEND_STATE_SUCCESS = 0;
    /**
     * SENT has the same value as SUCCESS (0), and SENDING and UNSENT share 1, so a stored
     * send_state cannot tell the two names of a pair apart.
     */
    public static final Integer SEND_STATE_SENT = 0;
    public static final Integer SEND_STATE_SENDING = 1;
    public static final Integer SEND_STATE_UNSENT = 1;
    public static final Integer SEND_STATE_FAILED = 2;
    /** Chat drafts: MessageDao reads send_state '4' as a draft. */
    public static final Integer SEND_STATE_DRAFT = 4;
}
