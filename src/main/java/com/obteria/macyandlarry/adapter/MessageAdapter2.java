/*
 * Adds nothing to MessageAdapter: the same rows, title rules and click routing, with the messages
 * given at construction.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;

import com.obteria.macyandlarry.adapter.listener.MessageActionListener;
import com.obteria.macyandlarry.entity.Message;

import java.util.List;

/**
 * Recommended articles of one expert category; the rows of MessageAdapter.
 */
public class MessageAdapter2 extends MessageAdapter {

    public MessageAdapter2(Context context, List<Message> messages, MessageActionListener listener) {
        super(context, messages, listener);
    }
}
