/*
 * Binds saved group chats into item_chat_row, each chat given as an ArrayMap from column name to
 * text. Only the g_name, members_count and header_image_url keys are read. The name falls back to
 * 群聊 when empty. The count line shows only for a non-empty members_count and gets the suffix 人.
 * The avatar path is joined to the download base URL.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.UriUtils;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * Saved group chats, one t_group row each (g_id, g_name, members_count, header_image_url).
 */
public class GroupsAdapter extends BaseListAdapter<ArrayMap<String, String>> {

    public GroupsAdapter(Context context) {
        super(context, null);
    }

    public void setGroups(List<ArrayMap<String, String>> groups) {
        setList(groups);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_chat_row, parent, false);
        }
        ArrayMap<String, String> group = getItem(position);
        String name = group.get("g_name");
        ((TextView) convertView.findViewById(R.id.item_name)).setText(TextUtils.isEmpty(name) ? "群聊" : name);
        TextView count = (TextView) convertView.findViewById(R.id.item_desc);
        // Visibility is decided from the raw value before the text is built. For example,
        // members_count "5" shows "5人", while an empty value hides the line.
        count.setVisibility(TextUtils.isEmpty(group.get("members_count")) ? View.GONE : View.VISIBLE);
        count.setText(group.get("members_count") + "人");
        String url = group.get("header_image_url");
        // An empty path sends an empty string to the loader rather than a joined URL, so the
        // header options decide the placeholder.
        ImageLoader.getInstance().displayImage(TextUtils.isEmpty(url) ? "" : UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), url),
                (ImageView) convertView.findViewById(R.id.item_header), ImgOptionBuilder.getHeaderOptions(R.drawable.f_default_header));
        return convertView;
    }
}
