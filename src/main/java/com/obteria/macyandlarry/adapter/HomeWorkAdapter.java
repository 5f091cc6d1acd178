/*
 * Binds homework messages into rows that show the sender and send time, the message text, an
 * attachment grid and, for message type 7, a sign-confirmation strip. Attachment clicks arrive
 * through OnInternalClick and onInternalLongClick, which this adapter registers on each
 * AttachmentAdapter. The text, grid and sign strip use the long-click and sign listeners held in
 * fields. Every handler forwards to the AttachClickListener from the constructor, and none calls
 * it when it is null. Views that can be long-pressed carry the message as a tag under
 * R.id.gv_media, and the sign button carries it as its plain tag.
 */
package com.obteria.macyandlarry.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.listener.AttachClickListener;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.ViewHolder;
import com.obteria.macyandlarry.widget.SpanClickMovementMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

import org.json.JSONObject;

public class HomeWorkAdapter extends BaseListAdapter<Message> implements BaseListAdapter.OnInternalClickListener, BaseListAdapter.OnInternalLongClickListener {

    private AttachClickListener callback;
    private FriendDao userDao;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    public HomeWorkAdapter(Context context, List<Message> messages, AttachClickListener listener) {
        super(context, messages);
        callback = listener;
        imageLoader = ImageLoader.getInstance();
        displayOptions = ImgOptionBuilder.getThumbImgOptions();
        userDao = new FriendDao();
    }

    /**
     * Returns the "content" field when the message content is a JSON object that has one, so
     * {"content":"读课文"} gives 读课文. Plain text fails to parse and is returned as it is, and an
     * exception from getContent gives an empty string.
     */
    private String getMessageText(Message item) {
        String text = "";
        try {
            text = item.getContent();
        } catch (Exception e) {
            return text;
        }
        try {
            JSONObject jObj = new JSONObject(text);
            if (jObj.has("content")) {
                String value = jObj.getString("content");
                text = value;
            }
        } catch (Exception e) {
            // not JSON: keep the raw content
        }
        return text;
    }

    /**
     * This adapter registers itself for both plain and long clicks on the audio and image cells,
     * so every attachment action is routed through OnInternalClick or onInternalLongClick.
     */
    @SuppressLint("ResourceAsColor")
    private void bindAttachments(Message item, GridView gvMedia) {
        List<AttachDescription> attachments = item.getAttach_list();
        if (attachments != null && attachments.size() > 0) {
            gvMedia.setVisibility(View.VISIBLE);
            AttachmentAdapter attAdapter = new AttachmentAdapter(mContext, item, attachments);
            attAdapter.setOnInViewClickListener(R.id.ib_send_notice_audio, this);
            attAdapter.setOnInViewClickListener(R.id.iv_send_notice_img, this);
            attAdapter.setOnInViewLongClickListener(R.id.ib_send_notice_audio, this);
            attAdapter.setOnInViewLongClickListener(R.id.iv_send_notice_img, this);
            gvMedia.setAdapter(attAdapter);
        } else {
            gvMedia.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callback != null)
                callback.onVoiceClick(v);
        }
    };
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callback != null)
                callback.onImageClick(v);
        }
    };

    /**
     * A TextView is given SpanClickMovementMethod before the share callback runs. Returning false
     * reports the long click as not consumed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (callback != null) {
                if (v instanceof TextView) {
                    ((TextView) v).setMovementMethod(SpanClickMovementMethod.getInstance());
                }
                callback.onShareClick(v);
            }
            return false;
        }
    };
    private View.OnClickListener signActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callback != null) {
                callback.onConfirmClick(v);
            }
        }
    };

    /**
     * The attachment value is stored as a tag keyed by the view's own id before dispatch, so the
     * callback can read it with getTag(view.getId()). Ids other than the audio and image cells are
     * ignored after tagging.
     */
    @Override
    public void OnInternalClick(View v, View view, Integer position, Object val) {
        view.setTag(view.getId(), val);
        switch (view.getId()) {
            case R.id.ib_send_notice_audio:
                if (callback != null)
                    callback.onVoiceClick(view);
                break;
            case R.id.iv_send_notice_img:
                if (callback != null)
                    callback.onImageClick(view);
                break;
            default:
                break;
        }
    }

    @SuppressLint({"InflateParams", "ResourceAsColor"})
    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_home_work, null);
        }
        View view = convertView;
        Message item = getItem(position);
        TextView tvSendTime = ViewHolder.get(view, R.id.tv_sendtime);
        TextView tvText = ViewHolder.get(view, R.id.tv_text);
        GridView gvMedia = ViewHolder.get(view, R.id.gv_media);
        // The creation time is parsed from "yyyy-MM-dd HH:mm" and shown in the 年月日 form, and a
        // non-empty sender name is put in front with two spaces.
        String time = StringUtil.getDateStrFromDate(StringUtil.getDateFromStr(item.getCreated_at(), "yyyy-MM-dd HH:mm"), "yyyy年MM月dd日 HH:mm");
        String creator = userDao.getRealName2(view.getContext(), item.getSender_id());
        if (!creator.equals("")) {
            time = creator + "  " + time;
        }
        tvSendTime.setText(time);

        // The message is tagged under R.id.gv_media on the grid, the text and the sign strip, so
        // the share callback can recover it from whichever view was long-pressed.
        gvMedia.setTag(R.id.gv_media, item);
        gvMedia.setOnLongClickListener(longClickListener);
        String content = getMessageText(item);
        if (!TextUtils.isEmpty(content)) {
            tvText.setVisibility(View.VISIBLE);
            tvText.setText(content);
        } else {
            tvText.setVisibility(View.GONE);
        }
        tvText.setTag(R.id.gv_media, item);
        tvText.setOnLongClickListener(longClickListener);
        bindAttachments(item, gvMedia);

        /* 处理是否签收 */
        if (StringUtil.parseInt(item.getMessage_type()) == 7) {
            ViewHolder.get(view, R.id.ll_signed_hint).setVisibility(View.VISIBLE);
            ViewHolder.get(view, R.id.ll_signed_hint).setOnLongClickListener(longClickListener);
            ViewHolder.get(view, R.id.ll_signed_hint).setTag(R.id.gv_media, item);
            TextView tvSignedAction = ViewHolder.get(view, R.id.tv_signed_action);
            TextView tvSignedHint = ViewHolder.get(view, R.id.tv_signed_hint);
            tvSignedAction.setOnClickListener(signActionListener);
            // The sign button's plain tag is the message itself, for use in onConfirmClick.
            tvSignedAction.setTag(item);
            int hintRes = 0;
            int actionRes = 0;
            // is_sign 1 shows the signed wording and disables the button; any other value shows
            // the unsigned wording and enables it.
            if (item.is_sign.intValue() == 1) {
                actionRes = R.string.action_signed;
                hintRes = R.string.hint_homework_signed;
                tvSignedAction.setEnabled(false);
            } else {
                actionRes = R.string.action_unsigned;
                hintRes = R.string.hint_homework_unsigned;
                tvSignedAction.setEnabled(true);
            }
            tvSignedHint.setText(hintRes);
            tvSignedAction.setText(actionRes);
        } else {
            // Rows of other types hide the strip, which also clears it on a recycled type-7 row.
            ViewHolder.get(view, R.id.ll_signed_hint).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * A long press on an attachment cell passes the pressed cell to the share callback.
     */
    @Override
    public void onInternalLongClick(View v, View view, Integer position, Object val) {
        if (callback != null) {
            callback.onShareClick(view);
        }
    }
}
