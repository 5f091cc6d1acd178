/*
 * Five public string fields parsed from one detail JSON; missing keys leave them null.
 */
package com.obteria.macyandlarry.entity;

/**
 * The detail JSON held in Message.content (a leave note, a feedback, a recommendation).
 */
public class ContentDetail {
    public String title;
    public String content;
    public String subject;
    public String leavestarttime;
    public String leaveendtime;
}
