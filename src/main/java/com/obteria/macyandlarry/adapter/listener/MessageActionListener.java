/*
 * Callbacks on message rows for taps, long presses and each time a row is bound. Each is handed
 * the row's Message and is empty unless a subclass overrides it.
 */
package com.obteria.macyandlarry.adapter.listener;

import com.obteria.macyandlarry.entity.Message;

/**
 * Taps on a message row and rows being shown; override the ones needed.
 */
public abstract class MessageActionListener {
    public void onMessageClick(Message message) {
    }

    public void onMessageLongClick(Message message) {
    }

    /** A row shows the message. */
    public void onMessageBound(Message message) {
    }
}
