/*
 * Counts three badges on a background thread and returns them as a list of Longs. A receiver
 * registered on the first start marks content changed on each broadcast, so AsyncTaskLoader
 * reloads while started; every start forces a fresh count because no result is cached, and reset
 * unregisters the receiver.
 */
package com.obteria.macyandlarry.loader;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obteria.macyandlarry.database.AppNewStateDao;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.AppNewState;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab badge counts in the order MainActivity reads them: unread chat messages, teaching apps with
 * news, unread notices. Reloads when a new message is announced.
 */
public class MainLoader extends AsyncTaskLoader<List<Long>> {
    private BroadcastReceiver messageReceiver;

    public MainLoader(Context context) {
        super(context);
    }

    @Override
    public List<Long> loadInBackground() {
        // Indexes are fixed by add order, so a new count must go at the end or every reader's
        // indexes shift.
        List<Long> counts = new ArrayList<Long>();
        MessageDao messageDao = new MessageDao();
        counts.add(messageDao.countUnreadMessages());
        long appCount = 0;
        // Counts apps whose state code is above zero: codes 0, 2 and 1 give 2, and a null list
        // gives 0.
        List<AppNewState> states = new AppNewStateDao(getContext()).queryAll();
        if (states != null) {
            for (AppNewState state : states) {
                if (state.getCode() > 0) {
                    appCount++;
                }
            }
        }
        counts.add(appCount);
        counts.add(messageDao.countUnreadForRole());
        return counts;
    }

    @Override
    protected void onStartLoading() {
        if (messageReceiver == null) {
            messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onContentChanged();
                }
            };
            getContext().registerReceiver(messageReceiver, new IntentFilter("com.obteria.macyandlarry.activity.CHATLIST"));
        }
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Reset cancels any running count before the receiver is removed.
        super.onReset();
        onStopLoading();
        if (messageReceiver != null) {
            getContext().unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
    }
}
