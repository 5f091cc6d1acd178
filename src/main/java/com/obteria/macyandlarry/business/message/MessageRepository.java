/*
 * Source of messages as RxJava Observables: pages of messages by offset and type, and sending one
 * message. Marking messages as read is synchronous and returns a boolean.
 */
package com.obteria.macyandlarry.business.message;

import android.content.Context;

import com.obteria.macyandlarry.entity.Message;

import java.util.List;

import rx.Observable;

public interface MessageRepository {

    Observable<List<Message>> getMessages(int offset, int messageType);

    Observable<Boolean> sendMessage(Context context, Message data);

    boolean markAsRead(List<Message> messages);
}
