/*
 * Binds each message of a conversation into one recycled item_chat_message view. The side it sits
 * on follows is_come, and which of text, picture or voice is visible follows message_type. Every
 * tap or long press goes to the MessageItemListener with the message it belongs to. The adapter
 * holds the caller's list directly, so clear empties it for the caller too, and each bind reads
 * the sender from FriendDao or the signed-in user. Because views are recycled, each bind sets the
 * visibility of every part rather than relying on the view's earlier state.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.config.AppConfig;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.ProcessUtil;

import java.util.List;

/**
 * Chat bubbles of one conversation: received on the left, sent on the right; text (type 1),
 * picture (2) and voice (3), with the send state beside a sent bubble.
 */
public class ChatMessageAdapter extends BaseAdapter {

    /**
     * Callbacks the hosting screen implements; the adapter only routes events, and hides the
     * unread voice mark on tap.
     */
    public interface MessageItemListener {
        void onContentLongClick(Message message, View view);

        void onVoiceClick(Message message, ImageButton imageButton, ImageView voiceReadImageView);

        void onAvatarClick(Message message);

        void onImageClick(Message message);

        void onImageLongClick(Message message, View view);

        void onAttachmentClick(Message message);

        void onVoiceLongClick(Message message, View view);

        void onSendStateClick(Message message);

        void onLinkClick(Message message);
    }

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The caller's list, not a copy: clear empties it, and the caller's own changes show after
     * notifyDataSetChanged.
     */
    private final List<Message> messages;
    private final MessageItemListener listener;
    private final FriendDao friendDao;

    public ChatMessageAdapter(Context context, List<Message> messages, MessageItemListener listener, FriendDao friendDao) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.messages = messages;
        this.listener = listener;
        this.friendDao = friendDao;
    }

    public void clear() {
        messages.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so an item's id changes when messages are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_chat_message, parent, false);
        }
        final Message message = messages.get(position);
        // Only is_come equal to 1 counts as received; null or any other value is drawn as the
        // user's own message on the right.
        boolean received = message.is_come != null && message.is_come == 1;
        // A missing type is treated as text, and any type other than 2 or 3 also falls to the text
        // branch.
        int type = message.message_type == null ? 1 : message.message_type;

        ((TextView) convertView.findViewById(R.id.chat_time)).setText(message.created_at);
        ((LinearLayout) convertView.findViewById(R.id.chat_row)).setGravity(received ? Gravity.LEFT : Gravity.RIGHT);

        ImageView avatarLeft = (ImageView) convertView.findViewById(R.id.chat_avatar_left);
        ImageView avatarRight = (ImageView) convertView.findViewById(R.id.chat_avatar_right);
        ImageView avatar = received ? avatarLeft : avatarRight;
        avatarLeft.setVisibility(received ? View.VISIBLE : View.GONE);
        avatarRight.setVisibility(received ? View.GONE : View.VISIBLE);
        String header = null;
        String name = "";
        if (received) {
            // A sender not found in the friend store gets no avatar URL and an empty name, so the
            // name line stays hidden.
            Friend sender = friendDao.getFriendByUserId(context, message.sender_id);
            if (sender != null) {
                header = sender.getHeader_image_url();
                name = sender.getRealName();
            }
        } else {
            User user = ProcessUtil.getUser(context);
            header = user == null ? null : user.getHeader_image_url();
        }
        // toImageUrl maps a local file path or a relative server path; a null header goes through
        // unchanged.
        ImageLoader.getInstance().displayImage(AttachmentAdapter.toImageUrl(header), avatar, ImgOptionBuilder.getHeaderOptions(R.drawable.f_default_header));
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAvatarClick(message);
            }
        });

        TextView nameView = (TextView) convertView.findViewById(R.id.chat_name);
        // A name shows only on a received message for which isGroupChat is true and whose sender
        // name is known.
        nameView.setVisibility(received && message.isGroupChat() && !TextUtils.isEmpty(name) ? View.VISIBLE : View.GONE);
        nameView.setText(name);
        // Received bubbles are white and sent ones pale green, set on each bind because rows are
        // reused.
        convertView.findViewById(R.id.chat_bubble).setBackgroundColor(received ? 0xFFFFFFFF : 0xFFC8E6C9);

        TextView textView = (TextView) convertView.findViewById(R.id.chat_text);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.chat_image);
        View voiceLayout = convertView.findViewById(R.id.chat_voice_layout);
        // Exactly one of text, picture or voice is visible for a given type.
        textView.setVisibility(type == 2 || type == 3 ? View.GONE : View.VISIBLE);
        imageView.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
        voiceLayout.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
        if (type == 2) {
            ImageLoader.getInstance().displayImage(AttachmentAdapter.toImageUrl(message.thumb_image_url), imageView, ImgOptionBuilder.getThumbImgOptions());
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onImageClick(message);
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onImageLongClick(message, v);
                    return true;
                }
            });
        } else if (type == 3) {
            final ImageButton voice = (ImageButton) convertView.findViewById(R.id.chat_voice);
            final ImageView readMark = (ImageView) convertView.findViewById(R.id.chat_voice_read);
            voice.setImageResource(received ? R.drawable.sound_black3 : R.drawable.sound_white3);
            ((TextView) convertView.findViewById(R.id.chat_voice_length)).setText(TextUtils.isEmpty(message.audio_length) ? "" : message.audio_length + "\"");
            // The unread mark shows only on received voice whose is_read is 0; sent voice never
            // shows it.
            readMark.setVisibility(received && message.is_read != null && message.is_read == 0 ? View.VISIBLE : View.GONE);
            voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hidden at once on tap, before the listener runs; the listener also gets the
                    // mark in case it needs it.
                    readMark.setVisibility(View.GONE);
                    listener.onVoiceClick(message, voice, readMark);
                }
            });
            voice.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onVoiceLongClick(message, v);
                    return true;
                }
            });
        } else {
            // parseContent decides what the text view shows for text and unknown types; only this
            // branch gets a content long press.
            textView.setText(message.parseContent());
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onContentLongClick(message, v);
                    return true;
                }
            });
        }

        // Send state matters only for sent messages; a received one never shows either mark.
        boolean sending = !received && AppConfig.SEND_STATE_SENDING.equals(message.send_state);
        boolean failed = !received && AppConfig.SEND_STATE_FAILED.equals(message.send_state);
        convertView.findViewById(R.id.chat_state_sending).setVisibility(sending ? View.VISIBLE : View.GONE);
        View failedMark = convertView.findViewById(R.id.chat_state_failed);
        failedMark.setVisibility(failed ? View.VISIBLE : View.GONE);
        // The listener is attached even when the mark is hidden, but only a visible mark can be
        // tapped.
        failedMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSendStateClick(message);
            }
        });
        return convertView;
    }
}
