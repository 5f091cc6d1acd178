/*
 * Loads the conversation threads from MessageDao on a background thread, caches the last result
 * and hands it to the UI whenever the loader is started. A receiver registered on the first start
 * marks the content changed, which AsyncTaskLoader turns into a new load while started; reset
 * drops the cache and unregisters the receiver.
 */
package com.obteria.macyandlarry.loader;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.Message;

import java.util.List;

/**
 * Loads the conversation list (newest message per contact, group and notice) and loads it again
 * whenever a "…activity.CHATLIST" broadcast says messages changed.
 */
public class ChatListLoader extends AsyncTaskLoader<List<Message>> {
    private List<Message> messages;
    private BroadcastReceiver changeReceiver;

    public ChatListLoader(Context context) {
        super(context);
    }

    @Override
    public List<Message> loadInBackground() {
        return new MessageDao().getMessageThreads();
    }

    @Override
    public void deliverResult(List<Message> data) {
        // Cached even while stopped so the next start can show it before the new load ends.
        messages = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // Registered once per loader life; the null check keeps repeated starts from adding a
        // second receiver.
        if (changeReceiver == null) {
            changeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onContentChanged();
                }
            };
            getContext().registerReceiver(changeReceiver, new IntentFilter("com.obteria.macyandlarry.activity.CHATLIST"));
        }
        if (messages != null) {
            deliverResult(messages);
        }
        // Loaded again on every start: a chat opened from the list may have sent or deleted messages.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // The receiver must be unregistered here, or the context keeps it after the loader is
        // gone.
        onStopLoading();
        messages = null;
        if (changeReceiver != null) {
            getContext().unregisterReceiver(changeReceiver);
            changeReceiver = null;
        }
    }
}
