/*
 * Binds Message rows from item_message with a title, HTML text, a time and an optional picture,
 * and routes taps and long presses to a required MessageActionListener. The title and text prefer
 * the message's Detail when its values are non-empty. Otherwise they fall back to a title from the
 * message type and to parseContent. A row with its own long-click listener handles the press
 * itself. So the long-press handler first calls onMessageLongClick and then forwards to the
 * hosting AdapterView's item long-click listener.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.adapter.listener.MessageActionListener;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.entity.Message;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

/**
 * Message rows (recommended resources, sent notices): picture, title, text and time. A tap goes to
 * onMessageClick; a long press goes to onMessageLongClick, then to the list's item long-click
 * listener.
 */
public class MessageAdapter extends BaseListAdapter<Message> {
    private final MessageActionListener actionListener;

    public MessageAdapter(Context context, MessageActionListener listener) {
        this(context, null, listener);
    }

    public MessageAdapter(Context context, List<Message> messages, MessageActionListener listener) {
        super(context, messages);
        this.actionListener = listener;
    }

    /** Shows this list (kept, not copied). */
    public void setMessages(List<Message> messages) {
        setList(messages);
    }

    @Override
    protected View bindView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_message, parent, false);
        }
        final View row = convertView;
        final Message message = getItem(position);
        String text = message.parseContent();
        Message.Detail detail = message.getDetail();
        // A null message_type becomes 0 before getTypeTitle. For example, with no detail title and
        // type 3, the title is getTypeTitle(3).
        String title = detail != null && !TextUtils.isEmpty(detail.getTitle()) ? detail.getTitle()
                : MessageTypeUtil.getTypeTitle(message.message_type == null ? 0 : message.message_type);
        if (detail != null && !TextUtils.isEmpty(detail.getContent())) {
            text = detail.getContent();
        }
        ((TextView) ViewHolder.get(row, R.id.tv_title)).setText(title);
        ((TextView) ViewHolder.get(row, R.id.tv_content)).setText(text == null ? "" : Html.fromHtml(text));
        ((TextView) ViewHolder.get(row, R.id.tv_time)).setText(message.created_at);
        ImageView icon = ViewHolder.get(row, R.id.iv_icon);
        String image = detail == null ? null : detail.image_url;
        // The picture is hidden when there is no image URL, so a recycled row never keeps the
        // previous message's picture.
        icon.setVisibility(TextUtils.isEmpty(image) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(image)) {
            ImageLoader.getInstance().displayImage(image, icon);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onMessageClick(message);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                actionListener.onMessageLongClick(message);
                // The list position is looked up from the row at press time, not taken from this
                // bind, so a recycled row forwards the item it now shows.
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
                    int listPosition = list.getPositionForView(row);
                    if (listener != null && listPosition != AdapterView.INVALID_POSITION) {
                        return listener.onItemLongClick(list, row, listPosition, list.getItemIdAtPosition(listPosition));
                    }
                }
                // Returning false reports the press as not consumed when no list listener handled
                // it.
                return false;
            }
        });
        return row;
    }
}
