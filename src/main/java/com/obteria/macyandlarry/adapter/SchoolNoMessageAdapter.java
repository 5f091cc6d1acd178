/*
 * Binds SnSendmessagelog entries as the time plus HTML-rendered content, from a list the caller
 * hands over.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.SnSendmessagelog;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

/**
 * Messages of a school account: time and text, oldest first.
 */
public class SchoolNoMessageAdapter extends BaseListAdapter<SnSendmessagelog> {

    public SchoolNoMessageAdapter(Context context) {
        super(context, null);
    }

    /** Shows this list (kept, not copied). */
    public void setData(List<SnSendmessagelog> messages) {
        // Nothing is sorted or notified here, so the caller orders the list and then calls
        // notifyDataSetChanged.
        mList = messages;
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_school_no_message, parent, false);
        }
        SnSendmessagelog message = getItem(position);
        ((TextView) ViewHolder.get(convertView, R.id.tv_time)).setText(message.getCreateTime());
        String content = message.getContent();
        ((TextView) ViewHolder.get(convertView, R.id.tv_content)).setText(content == null ? "" : Html.fromHtml(content));
        return convertView;
    }
}
