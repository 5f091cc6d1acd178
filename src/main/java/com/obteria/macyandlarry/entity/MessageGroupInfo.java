/*
 * Read-only wrapper. msgList has no setter or initial value, so it is null unless parsing fills
 * it.
 */
package com.obteria.macyandlarry.entity;

import java.util.List;

/**
 * Messages a sync call returns.
 */
public class MessageGroupInfo {
    private List<Message> msgList;

    public List<Message> getMsgList() {
        return msgList;
    }
}
