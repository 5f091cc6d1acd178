/*
 * An attachment upload progress event. getProgressText formats it as current over total: 2 of 5
 * gives "2/5".
 */
package com.obteria.macyandlarry.business.upload;

/**
 * 附件上传进度事件（EventBus）
 */
public class MessageSender {
    /** 已上传的附件数 */
    public int current;
    /** 附件总数 */
    public int total;
    /** 全部上传结束 */
    public boolean finished;
    public boolean success;
    public String message;

    public String getProgressText() {
        return current + "/" + total;
    }
}
