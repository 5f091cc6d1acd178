/*
 * Binds resource messages into item_resource_message. When the message has a Detail, the row shows
 * the thumbnail, title, summary and time; when it has none, it shows only the notify text and the
 * time. Clicks go through an item-click listener that the first bind installs on the hosting
 * AdapterView. Every bind also reports its message through onMessageBound. The constructor's
 * listener is required, because both paths call it without a null test.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.adapter.listener.MessageActionListener;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.ViewHolder;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.ArrayList;

/**
 * 资源消息列表：图片、标题、简介和时间，点击打开资源
 */
public class MessageListAdapter extends BaseListAdapter<Message> {
    private MessageActionListener listener;

    public MessageListAdapter(Context context, MessageActionListener listener) {
        // Starts with an empty list rather than null, so a list exists before setData runs.
        super(context, new ArrayList<Message>());
        this.listener = listener;
    }

    public void setData(Group<Message> messages) {
        setList(messages);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_resource_message, parent, false);
        }
        Message message = (Message) getItem(position);
        ImageView image = ViewHolder.get(convertView, R.id.iv_logo);
        TextView title = ViewHolder.get(convertView, R.id.tv_title);
        TextView content = ViewHolder.get(convertView, R.id.tv_content);
        TextView time = ViewHolder.get(convertView, R.id.tv_sendtime);
        Message.Detail detail = message.getDetail();
        if (detail != null) {
            title.setText(detail.getTitle());
            content.setText(detail.getMessage());
            image.setVisibility(TextUtils.isEmpty(detail.getImage_url()) ? View.GONE : View.VISIBLE);
            // Visibility tests the raw image_url, but the loader gets the URL converted by
            // AttachmentAdapter.toImageUrl.
            ImageLoader.getInstance().displayImage(AttachmentAdapter.toImageUrl(detail.getImage_url()), image, ImgOptionBuilder.getThumbImgOptions());
        } else {
            title.setText(message.parseNotifyContent());
            // Without a Detail, the summary is still cleared and the image hidden, so a recycled
            // row carries nothing of another message.
            content.setText("");
            image.setVisibility(View.GONE);
        }
        time.setText(message.created_at);
        // 行本身不设点击监听，以免挡住列表的长按
        if (parent instanceof AdapterView && ((AdapterView<?>) parent).getOnItemClickListener() == null) {
            ((AdapterView<?>) parent).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                    // The item is read at click time from the tapped position rather than captured
                    // here, so it matches the row actually tapped. Anything that is not a Message
                    // is ignored.
                    Object item = list.getItemAtPosition(position);
                    if (item instanceof Message) {
                        listener.onMessageClick((Message) item);
                    }
                }
            });
        }
        // This runs on every bind, including each rebind of the same message as the list scrolls.
        listener.onMessageBound(message);
        return convertView;
    }
}
