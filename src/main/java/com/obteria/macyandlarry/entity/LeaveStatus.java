/*
 * Pairs a message id with its leave status code. The fields are public, and status defaults to 0.
 */
package com.obteria.macyandlarry.entity;

/**
 * Status of a leave note reply: 1 approved, 2 refused (see MessageTheme.leave_status).
 */
public class LeaveStatus {
    public String message_id;
    public int status;
}
