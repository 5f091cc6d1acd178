/*
 * Binds favourites kept on the device into item_chat_row: getTitle as the name, getCreateTime in
 * the description line and getIcon as the picture. The list starts null and is given through
 * setItems.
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
import com.obteria.macyandlarry.entity.Favorites;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * Favourites kept on the device: icon, title and the time they were kept.
 */
public class LocalFavoritesAdapter extends BaseListAdapter<Favorites> {

    public LocalFavoritesAdapter(Context context) {
        super(context, null);
    }

    public void setItems(List<Favorites> items) {
        setList(items);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_chat_row, parent, false);
        }
        Favorites favorite = getItem(position);
        ((TextView) convertView.findViewById(R.id.item_name)).setText(favorite.getTitle());
        TextView time = (TextView) convertView.findViewById(R.id.item_desc);
        // The description line is made visible on every bind, whatever state the inflated layout
        // starts in.
        time.setVisibility(View.VISIBLE);
        time.setText(favorite.getCreateTime());
        String icon = favorite.getIcon();
        // The icon is used as a full URL and is not joined to the download base. An empty icon
        // becomes an empty string, and the thumbnail options decide what shows.
        ImageLoader.getInstance().displayImage(TextUtils.isEmpty(icon) ? "" : icon,
                (ImageView) convertView.findViewById(R.id.item_header), ImgOptionBuilder.getThumbImgOptions());
        return convertView;
    }
}
