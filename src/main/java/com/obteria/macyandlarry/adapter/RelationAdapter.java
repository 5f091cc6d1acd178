/*
 * Shows Friend entries, passed in through setFriends, as avatar tiles with names; the tile's
 * delete control is always hidden, so the grid is read-only.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.UriUtils;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * The user's own family members (children or parents) as a grid of avatars.
 */
public class RelationAdapter extends BaseListAdapter<Friend> {

    public RelationAdapter(Context context) {
        // No list until setFriends is called.
        super(context, null);
    }

    public void setFriends(List<Friend> friends) {
        setList(friends);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_chat_tile, parent, false);
        }
        Friend friend = getItem(position);
        String url = friend.getHeader_image_url();
        // A non-empty header path is joined to the download base URL. With no path an empty URI is
        // passed instead, together with header options built from the default avatar drawable.
        ImageLoader.getInstance().displayImage(TextUtils.isEmpty(url) ? "" : UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), url),
                (ImageView) convertView.findViewById(R.id.item_header), ImgOptionBuilder.getHeaderOptions(R.drawable.f_default_header));
        ((TextView) convertView.findViewById(R.id.item_name)).setText(friend.getRealName());
        // Hidden on every bind, so a recycled tile never shows it.
        convertView.findViewById(R.id.item_delete).setVisibility(View.GONE);
        return convertView;
    }
}
