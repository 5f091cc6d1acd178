/*
 * Binds Friend entries from a Group into item_chat_row, showing the name and avatar and hiding the
 * description line. The list starts null and is set through setFriends. Avatar paths are joined to
 * the download base URL from Init before loading.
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
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.UriUtils;
import com.valrivel.common.adapter.BaseListAdapter;

/**
 * Group members to pick from (avatar and name); the items are the Friends.
 */
public class FriendSelectAdapter extends BaseListAdapter<Friend> {

    public FriendSelectAdapter(Context context) {
        super(context, null);
    }

    public void setFriends(Group<Friend> friends) {
        setList(friends);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_chat_row, parent, false);
        }
        Friend friend = getItem(position);
        ((TextView) convertView.findViewById(R.id.item_name)).setText(friend == null ? "" : friend.getRealName());
        convertView.findViewById(R.id.item_desc).setVisibility(View.GONE);
        String header = friend == null ? null : friend.getHeader_image_url();
        // With no header path, an empty string goes to the loader instead of a joined URL, so the
        // getHeaderOptions options decide what the cell shows.
        ImageLoader.getInstance().displayImage(TextUtils.isEmpty(header) ? "" : UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), header),
                (ImageView) convertView.findViewById(R.id.item_header), ImgOptionBuilder.getHeaderOptions(R.drawable.f_default_header));
        return convertView;
    }
}
