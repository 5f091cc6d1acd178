/*
 * Builds one chat row per message, picking a left layout when is_come is 1 and a right layout
 * otherwise. Text messages (message_type 1) show their content block; voice messages (type 3) show
 * the voice block with its length and, on left rows, an unread marker while send_state is "0".
 * Taps on a row's btn_vedio button go through contentClickListener to the OnMessageActionListener
 * given at construction, together with that button and the row's unread image. The message list is
 * handed to BaseListAdapter, which supplies getItem and mInflater.
 */
package com.valrivel.lbs.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.LBS_Message;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * 聊天消息列表适配器。
 *
 */
public class ChatToChildAdapter extends BaseListAdapter<LBS_Message> {
    /**
     * Can be null, in which case button taps do nothing.
     */
    private OnMessageActionListener actionListener;
    private Context context;
    private ImageLoader imageLoader;

    private DisplayImageOptions headerOptions;

    public ChatToChildAdapter(Context context,
                              List<LBS_Message> chatMsgList,
                              OnMessageActionListener actionListener) {
        super(context, chatMsgList);
        this.context = context;
        this.actionListener = actionListener;
        // Display options for header images, built with the default header drawable.
        this.headerOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.f_default_header);
    }

    @Override
    protected View bindView(int index, View view, ViewGroup parent) {
        boolean isleft;
        LBS_Message msg = getItem(index);
        if (1 == msg.is_come) {
            isleft = true;
        } else {
            isleft = false;
        }

        View convertView;
        // A fresh row is inflated on each call and the passed-in view is never reused, so a row
        // can never carry the other side's layout.
        if (isleft) {
            convertView = mInflater.inflate(
                    R.layout.item_chattochild_left, null);
        } else {
            convertView = mInflater.inflate(
                    R.layout.item_chattochild_right, null);
        }
        ViewHolder2 viewHolder = new ViewHolder2();
        viewHolder.sendTimeText = (TextView) convertView.findViewById(R.id.tv_sendtime);
        viewHolder.headImage = (ImageView) convertView.findViewById(R.id.iv_userhead);
        viewHolder.unreadImage = (ImageView) convertView.findViewById(R.id.unread);
        viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
        viewHolder.sendFailImage = (ImageView) convertView.findViewById(R.id.send_fail);
        viewHolder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.tv_chatcontentRL);
        viewHolder.contentTipText = (TextView) convertView.findViewById(R.id.tv_chatcontent_tip);
        viewHolder.tuijianPicImage = (ImageView) convertView.findViewById(R.id.tuijian_pic_url);
        viewHolder.contentText = (TextView) convertView.findViewById(R.id.tv_chatcontent);
        viewHolder.sendTimeText = (TextView) convertView.findViewById(R.id.tv_sendtime);
        viewHolder.videoButton = (ImageButton) convertView.findViewById(R.id.btn_vedio);
        viewHolder.picImage = (ImageView) convertView.findViewById((R.id.iv_pic));
        viewHolder.voiceLayout = (LinearLayout) convertView.findViewById(R.id.voice_layout);
        viewHolder.mediaLayout = (LinearLayout) convertView.findViewById(R.id.media_layout);
        viewHolder.commonImage = (ImageView) convertView.findViewById(com.valrivel.common.R.id.image);
        viewHolder.descText = (TextView) convertView.findViewById(R.id.desc);

        viewHolder.voiceButton = (Button) convertView.findViewById(R.id.vioce);
        viewHolder.voiceTimeText = (TextView) convertView.findViewById(R.id.voice_time);

        // The holder is attached to the row, though each call builds a new one rather than reading
        // it back.
        convertView.setTag(viewHolder);

        // The content block and, for text rows, the text view carry the message so click handling
        // on them can reach it.
        viewHolder.contentLayout.setTag(msg);
        // created_at goes through StringUtil, parsed and formatted again with the same "yyyy-MM-dd
        // HH:mm" pattern.
        viewHolder.sendTimeText.setText(StringUtil
                .getDateStrFromDate(
                        StringUtil.getDateFromStr(msg.getCreated_at(),
                                "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm"));
        // Every row's button gets the listener, but only voice rows set the button's tag to the
        // message.
        viewHolder.videoButton.setOnClickListener(this.contentClickListener);
        if (isleft) {
            // Any exception in this block is logged and the rest of the row still binds.
            try {
                viewHolder.headImage.setVisibility(View.VISIBLE);
                viewHolder.headImage.setBackgroundResource(R.drawable.f_default_header);
                if (3 == msg.message_type) {
                    viewHolder.contentText.setVisibility(View.GONE);
                    viewHolder.picImage.setVisibility(View.GONE);
                    viewHolder.mediaLayout.setVisibility(View.GONE);
                    viewHolder.voiceLayout.setVisibility(View.VISIBLE);
                    viewHolder.voiceTimeText.setText(msg.audio_length);
                    if (isleft) {
                        // A send_state of "0" marks the voice message unread; right rows never
                        // change the marker and keep the layout's default.
                        if ("0".equals(msg.send_state)) { // 未读取
                            viewHolder.unreadImage.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.unreadImage.setVisibility(View.GONE);
                        }
                    }
                    viewHolder.videoButton.setTag(msg);
                    viewHolder.voiceLayout.setTag(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            viewHolder.headImage.setVisibility(View.VISIBLE);
            // Both sides use the default header drawable as background; no image is loaded here.
            viewHolder.headImage.setBackgroundResource(R.drawable.f_default_header);

        }

        // The tip and the content block are hidden for every row and only type 1 shows the block
        // again, so voice rows keep it hidden.
        viewHolder.contentTipText.setVisibility(View.GONE);
        viewHolder.contentLayout.setVisibility(View.GONE);
        // Types other than 1 and 3 get nothing beyond the hidden tip and content block.
        if (1 == msg.message_type) {
            viewHolder.contentLayout.setVisibility(View.VISIBLE);
            viewHolder.contentText.setVisibility(View.VISIBLE);
            viewHolder.picImage.setVisibility(View.GONE);
            viewHolder.voiceLayout.setVisibility(View.GONE);
            viewHolder.mediaLayout.setVisibility(View.GONE);
            String activitiName = msg.content;
            viewHolder.contentText.setText(activitiName);
            viewHolder.contentText.setTag(msg);
        } else if (3 == msg.message_type) {// 语音
            viewHolder.contentText.setVisibility(View.GONE);
            viewHolder.picImage.setVisibility(View.GONE);
            viewHolder.mediaLayout.setVisibility(View.GONE);
            viewHolder.voiceLayout.setVisibility(View.VISIBLE);
            viewHolder.voiceTimeText.setText(msg.audio_length);
            // Logs the length at error level on each bind of a voice row.
            Log.e("ChatToChildAdapter", "msg.audio_length=" + msg.audio_length);

            if (isleft) {
                if ("0".equals(msg.send_state)) { // 未读取
                    viewHolder.unreadImage.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.unreadImage.setVisibility(View.GONE);
                }
            }
            // contentClickListener casts this tag back to LBS_Message.
            viewHolder.videoButton.setTag(msg);
            viewHolder.voiceLayout.setTag(msg);
        }


        return convertView;
    }

    /**
     * 将按钮点击交给监听器处理。
     */
    private View.OnClickListener contentClickListener = new View.OnClickListener() {
        // The button and the unread marker are looked up by id among the tapped view's siblings.
        public void onClick(View v) {
            if (actionListener != null) {
                // On rows whose button tag was never set, this is null and is passed on as such.
                LBS_Message messageContent = (LBS_Message) v.getTag();
                ImageButton videoButton = (ImageButton) ((View) v.getParent()).findViewById(R.id.btn_vedio);
                View unreadView = (((View) v.getParent())).findViewById(R.id.unread);
                ImageView imageView = null;
                // Stays null when the parent has no unread view, and the listener then receives
                // null.
                if (unreadView != null) {
                    imageView = (ImageView) unreadView;
                }
                actionListener.onMessageAction(messageContent, videoButton, imageView);
            }
        }
    };

    /**
     * Implemented by the host to handle a tapped message together with its button and unread
     * marker; unreadImage can be null.
     */
    public interface OnMessageActionListener {
        void onMessageAction(LBS_Message messageContent, ImageButton videoButton, ImageView unreadImage);
    }

    /**
     * Holds the views found in one inflated row while bindView fills them.
     */
    private class ViewHolder2 {
        private TextView sendTimeText;
        private ImageView headImage, tuijianPicImage, commonImage;
        private RelativeLayout contentLayout;
        private ImageView unreadImage, sendFailImage;
        private ProgressBar progressBar;
        private TextView contentText;
        private TextView contentTipText;
        private ImageButton videoButton;
        private LinearLayout voiceLayout, mediaLayout;
        // 语音
        private TextView voiceTimeText;

        private ImageView picImage;
        private Button voiceButton;
        private TextView descText;
    }
}
