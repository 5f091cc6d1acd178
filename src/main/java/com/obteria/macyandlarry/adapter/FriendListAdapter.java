/*
 * Fills each contact row from a Friend, reusing a recycled row view when the list supplies one.
 * The row shows the real name, an avatar loaded from the download base URL plus the friend's image
 * path, and the phone button only when a mobile number exists.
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
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.UriUtils;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

/**
 * Contact rows: avatar, name, and the chat (iv_send_msg) and call (iv_phone) buttons.
 */
public class FriendListAdapter extends BaseListAdapter<Friend> {

    public FriendListAdapter(Context context, List<Friend> friends) {
        super(context, friends);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_friend, parent, false);
        }
        Friend friend = getItem(position);
        ((TextView) ViewHolder.get(convertView, R.id.tv_name)).setText(friend.getRealName());
        ImageView header = ViewHolder.get(convertView, R.id.iv_header);
        // The default avatar is set first so a recycled row never keeps the previous friend's
        // picture while the new one loads, or when this friend has no image path.
        header.setImageResource(R.drawable.bjq_default_header);
        if (!TextUtils.isEmpty(friend.getHeader_image_url())) {
            ImageLoader.getInstance().displayImage(UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), friend.getHeader_image_url()), header);
        }
        // INVISIBLE rather than GONE keeps the button's space, so rows with and without a number
        // line up the same.
        ViewHolder.get(convertView, R.id.iv_phone).setVisibility(
                TextUtils.isEmpty(friend.getMobile()) ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }
}
