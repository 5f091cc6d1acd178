package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.UriUtils;

/**
 * Group members to pick from (avatar and name); the items are the Friends.
 */
public class FriendSelectAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private Group<Friend> friends = new Group<Friend>();

    public FriendSelectAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setFriends(Group<Friend> friends) {
        this.friends = friends;
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_chat_row, parent, false);
        }
        Friend friend = friends.get(position);
        ((TextView) convertView.findViewById(R.id.item_name)).setText(friend == null ? "" : friend.getRealName());
        convertView.findViewById(R.id.item_desc).setVisibility(View.GONE);
        String header = friend == null ? null : friend.getHeader_image_url();
        ImageLoader.getInstance().displayImage(TextUtils.isEmpty(header) ? "" : UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), header),
                (ImageView) convertView.findViewById(R.id.item_header), ImgOptionBuilder.getHeaderOptions(R.drawable.f_default_header));
        return convertView;
    }
}
