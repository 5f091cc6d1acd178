/*
 * Turns each Message into a message-centre row. Its content is read either as a JSON body with
 * subject, content and an attachment array under url, or as plain text. The parsed attachments
 * become voice buttons and picture thumbnails in a horizontal strip. Voice, picture and delete
 * taps go to the AttachClickListener, and voice taps pass through the overridable onVoiceClick
 * hook. The listener is called without a null check, so one must be supplied.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.adapter.listener.AttachClickListener;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Message;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;
import com.valrivel.common.utils.GsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Rows of the message centre: type, time, text, the attached pictures and voices, and the
 * 进入 / 立即查看 buttons. A picture or voice view carries its attachment as the tag under its own
 * id; the delete button carries the message under R.id.gv_media.
 */
public class NoticeListAdapter extends BaseListAdapter<Message> {
    /**
     * Protected so that subclasses can route taps to other methods of the same listener.
     */
    protected final AttachClickListener attachClickListener;

    public NoticeListAdapter(Context context, List<Message> messages, AttachClickListener listener) {
        super(context, messages);
        this.attachClickListener = listener;
    }

    /** A voice attachment was tapped. */
    protected void onVoiceClick(View v) {
        attachClickListener.onVoiceClick(v);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_notice, parent, false);
        }
        final Message message = getItem(position);
        // The default subject comes from the message type, with a null type treated as 0; a JSON
        // body with a non-empty subject replaces it.
        String subject = MessageTypeUtil.getTypeTitle(message.message_type == null ? 0 : message.message_type);
        String text = message.content;
        List<AttachDescription> attachments = null;
        // Any failure keeps what was set before it. Non-JSON content leaves the raw text, the type
        // subject and no attachments. A bad url array after a valid body keeps the JSON subject
        // and content but no attachments.
        try {
            JSONObject body = new JSONObject(message.content);
            if (body.optString("subject").length() > 0) {
                subject = body.optString("subject");
            }
            // A JSON body without content yields an empty string, not the raw JSON.
            text = body.optString("content");
            JSONArray url = body.optJSONArray("url");
            if (url != null) {
                attachments = GsonUtil.fromJson(url.toString(), new TypeToken<List<AttachDescription>>() {
                });
            }
        } catch (Exception e) {
            // plain text body
        }
        ((TextView) ViewHolder.get(convertView, R.id.tv_title)).setText(subject);
        ((TextView) ViewHolder.get(convertView, R.id.tv_time)).setText(message.created_at);
        ((TextView) ViewHolder.get(convertView, R.id.tv_text)).setText(text == null ? "" : Html.fromHtml(text));
        bindMedia((LinearLayout) ViewHolder.get(convertView, R.id.ll_media), attachments);
        // The message rides on the button as a keyed tag, so onDeleteClick gets the row's message
        // from the view alone.
        View delete = ViewHolder.get(convertView, R.id.ib_delete);
        delete.setTag(R.id.gv_media, message);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachClickListener.onDeleteClick(v);
            }
        });
        return convertView;
    }

    private void bindMedia(LinearLayout media, List<AttachDescription> attachments) {
        // Clears views left from the recycled row's previous message before adding new ones; no
        // attachments hides the strip.
        media.removeAllViews();
        if (attachments == null || attachments.isEmpty()) {
            media.setVisibility(View.GONE);
            return;
        }
        media.setVisibility(View.VISIBLE);
        // Each view is a 64dp square, for example 128 pixels at density 2.
        int size = (int) (64 * mContext.getResources().getDisplayMetrics().density);
        for (AttachDescription attach : attachments) {
            // The type string picks the view: one code builds a voice button, the other a picture,
            // and any other type adds nothing.
            if ("1002".equals(attach.type)) {
                ImageButton voice = new ImageButton(mContext);
                voice.setId(R.id.ib_send_notice_audio);
                voice.setImageResource(R.drawable.voice_play_03);
                voice.setTag(R.id.ib_send_notice_audio, attach);
                voice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes through the hook rather than the listener so that a subclass can
                        // reroute it.
                        onVoiceClick(v);
                    }
                });
                media.addView(voice, new LinearLayout.LayoutParams(size, size));
            } else if ("1001".equals(attach.type)) {
                ImageView image = new ImageView(mContext);
                image.setId(R.id.iv_send_notice_img);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setTag(R.id.iv_send_notice_img, attach);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attachClickListener.onImageClick(v);
                    }
                });
                String thumb = attach.getThumbImgUrl();
                // Uses the thumbnail first, and the source image when the thumbnail is null or
                // empty.
                ImageLoader.getInstance().displayImage(thumb == null || thumb.length() == 0
                        ? attach.getSourseImgUrl() : thumb, image);
                media.addView(image, new LinearLayout.LayoutParams(size, size));
            }
        }
    }
}
