/*
 * Lists feedback messages from item_history, showing the send time and the text. A row tap reports
 * the parent, the row, the position and the message to the ItemClickListener, when one was given.
 * feedbackText reads the JSON content and falls back to parseNotifyContent on any failure.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.listener.ItemClickListener;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.ViewHolder;
import com.valrivel.common.adapter.BaseListAdapter;

import org.json.JSONObject;

import java.util.List;

/**
 * 历史消息（测评反馈）列表：发送时间与内容
 */
public class HistoryAdapter extends BaseListAdapter<Message> {
    private ItemClickListener listener;

    public HistoryAdapter(Context context, List<Message> data, ItemClickListener listener) {
        super(context, data);
        this.listener = listener;
    }

    @Override
    protected View bindView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_history, parent, false);
        }
        final Message message = (Message) getItem(position);
        TextView time = ViewHolder.get(convertView, R.id.tv_sendtime);
        TextView text = ViewHolder.get(convertView, R.id.tv_text);
        time.setText(message.created_at);
        text.setText(feedbackText(message));
        // A new listener is set on every bind, so a recycled row reports its current position and
        // message rather than earlier ones.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(parent, v, position, message);
                }
            }
        });
        return convertView;
    }

    /** 反馈正文：content 为 JSON，带 json_text 时取其中的 content（与通知栏一致） */
    private static String feedbackText(Message message) {
        try {
            JSONObject json = new JSONObject(message.content);
            // For example, {"json_text":"{\"content\":\"hi\"}"} yields hi, and {"content":"hi"}
            // also yields hi.
            return json.has("json_text") ? new JSONObject(json.getString("json_text")).getString("content") : json.getString("content");
        } catch (Exception e) {
            return message.parseNotifyContent();
        }
    }
}
