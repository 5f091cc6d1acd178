/*
 * Shows attachments in a grid. addAttachment inserts new items ahead of an add-button item.
 * bindView shows a thumbnail for a picture, a play button for voice and the add icon for the isAdd
 * item, and toImageUrl turns a path into a URL ImageLoader can load. The constructor decides the
 * extras: one with a ScrollView scrolls it to the bottom after every change, one with a Message
 * tags each cell's views with it. ChatMessageAdapter reuses toImageUrl for avatars and pictures.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.UriUtils;
import com.obteria.macyandlarry.util.ViewHolder;
import com.valrivel.common.adapter.BaseListAdapter;

import java.io.File;
import java.util.List;

/**
 * 附件格子：图片显示缩略图，语音显示播放按钮，isAdd 项为添加按钮
 */
public class AttachmentAdapter extends BaseListAdapter<AttachDescription> {
    private ScrollView scrollView;
    private Message message;

    public AttachmentAdapter(Context context, List<AttachDescription> data) {
        super(context, data);
    }

    /** 附件增加后滚动 scrollView 到底部，使新附件可见 */
    public AttachmentAdapter(Context context, List<AttachDescription> data, ScrollView scrollView) {
        super(context, data);
        this.scrollView = scrollView;
    }

    /** 每个附件视图以 R.id.gv_media 为 key 带上所属消息 */
    public AttachmentAdapter(Context context, Message message, List<AttachDescription> data) {
        super(context, data);
        this.message = message;
    }

    /** 加在“添加”按钮之前，没有添加按钮时加在末尾 */
    public void addAttachment(AttachDescription attach) {
        List<AttachDescription> data = mList;
        // E.g. with [a, b, add] the new item goes to index 2, giving [a, b, new, add]; with no add
        // item it goes last, and an empty list takes it at 0.
        int index = data.size();
        if (index > 0 && data.get(index - 1).isAdd) {
            index--;
        }
        data.add(index, attach);
        notifyDataSetChanged();
    }

    /** 本地文件加 file://，相对路径加下载地址 */
    public static String toImageUrl(String url) {
        // Null or empty is returned as it is, without touching the file system.
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // A path that exists on this device wins; anything else is passed with the download base
        // URL to UriUtils.concatMapUrl.
        if (new File(url).exists()) {
            return "file://" + url;
        }
        return UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), url);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (scrollView != null) {
            // Posting waits until the grid has been laid out with the new item, so the scroll
            // reaches the real bottom.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_attachment, parent, false);
        }
        AttachDescription attach = (AttachDescription) getItem(position);
        ImageView image = ViewHolder.get(convertView, R.id.iv_send_notice_img);
        ImageButton audio = ViewHolder.get(convertView, R.id.ib_send_notice_audio);
        // Set on every bind, including the add item; without the message constructor the tag is
        // null.
        image.setTag(R.id.gv_media, message);
        audio.setTag(R.id.gv_media, message);
        if (attach.isAdd) {
            audio.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.ico_add_attach);
        } else if (attach.isAudio()) {
            image.setVisibility(View.GONE);
            audio.setVisibility(View.VISIBLE);
        } else {
            audio.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            // Prefers the thumbnail and falls back to the full source when no thumbnail URL is
            // set.
            String url = TextUtils.isEmpty(attach.thumb_url) ? attach.source_url : attach.thumb_url;
            ImageLoader.getInstance().displayImage(toImageUrl(url), image, ImgOptionBuilder.getThumbImgOptions());
        }
        return convertView;
    }
}
