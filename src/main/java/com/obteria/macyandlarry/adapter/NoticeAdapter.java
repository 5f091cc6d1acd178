/*
 * Reuses all of NoticeListAdapter's row binding and changes one route: the overridden hook sends
 * voice-attachment taps to the listener's onAudioClick rather than onVoiceClick, while picture and
 * delete taps keep the base routes.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.View;

import com.obteria.macyandlarry.adapter.listener.AttachClickListener;
import com.obteria.macyandlarry.entity.Message;

import java.util.List;

/**
 * The message-centre row of a single system message; its voice taps go to onAudioClick.
 */
public class NoticeAdapter extends NoticeListAdapter {

    public NoticeAdapter(Context context, List<Message> messages, AttachClickListener listener) {
        super(context, messages, listener);
    }

    @Override
    protected void onVoiceClick(View v) {
        attachClickListener.onAudioClick(v);
    }
}
