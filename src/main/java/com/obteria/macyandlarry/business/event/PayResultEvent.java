/*
 * Event carrying a payment's error code and text, plus the pageId of the page that started the
 * payment.
 */
package com.obteria.macyandlarry.business.event;

/**
 * WeChat pay result, posted by WXPayEntryActivity to the page that started the payment.
 */
public class PayResultEvent {
    public int errCode;
    public String errMessage;
    public long pageId;
}
