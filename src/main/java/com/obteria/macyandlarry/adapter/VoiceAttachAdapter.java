/*
 * Binds voice attachments to item_voice_attach rows and fills in only the duration label. Playback
 * and its animation are not handled in this adapter.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.util.ViewHolder;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * 语音附件列表：点击 ll_voice_layout 播放，其中 ib_voice_anim 显示播放动画
 */
public class VoiceAttachAdapter extends BaseListAdapter<AttachDescription> {

    public VoiceAttachAdapter(Context context, List<AttachDescription> data) {
        super(context, data);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_voice_attach, parent, false);
        }
        AttachDescription attach = (AttachDescription) getItem(position);
        TextView time = ViewHolder.get(convertView, R.id.tv_voice_time);
        // A missing duration shows as 0, and every value is followed by two apostrophes. For
        // example, duration 12 reads 12'' and an empty one reads 0''.
        time.setText((TextUtils.isEmpty(attach.duration) ? "0" : attach.duration) + "''");
        return convertView;
    }
}
