/*
 * Serves message history from MessageDao in pages of 10 and sends messages through MessageSender.
 * Read flags are set either on stored messages of a type or on in-memory Message objects.
 */
package com.obteria.macyandlarry.business.message;

import android.content.Context;
import android.text.TextUtils;

import com.obteria.macyandlarry.business.MessageSender;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.Message;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class MessageRepositoryImpl implements MessageRepository {
    private final MessageDao messageDao = new MessageDao();

    @Override
    public Observable<List<Message>> getMessages(int offset, int messageType) {
        // The query runs when getMessages is called, not at subscription, so it uses the caller's
        // thread and a later subscribeOn does not move it. 10 is passed as the page size.
        final List<Message> data = messageDao.queryByTypeWithPaging(messageType, offset, 10);
        return Observable.just(data);
    }

    @Override
    public Observable<Boolean> sendMessage(final Context context, final Message data) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    MessageSender sender = new MessageSender();
                    String result = sender.send(context, messageDao, data);
                    // a positive result means the server accepted the message
                    if (!TextUtils.isEmpty(result) && Integer.parseInt(result) > 0) {
                        messageDao.markReadOfType(data.message_type);
                    }
                    // true is emitted whenever send returns without throwing, even when the result
                    // is not positive. A non-numeric result makes parseInt throw, which goes to
                    // onError.
                    subscriber.onNext(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    subscriber.onError(ex);
                }
            }
        });
    }

    @Override
    public boolean markAsRead(List<Message> messages) {
        int length = messages.size();
        for (int i = 0; i < length; i++) {
            Message message = messages.get(i);
            // Only the given objects change, nothing is written to the database, and the method
            // always returns true.
            message.setIs_read(1);
        }
        return true;
    }
}
