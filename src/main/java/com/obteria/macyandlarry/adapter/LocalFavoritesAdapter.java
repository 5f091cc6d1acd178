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
import com.obteria.macyandlarry.entity.Favorites;
import com.obteria.macyandlarry.util.ImgOptionBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourites kept on the device: icon, title and the time they were kept.
 */
public class LocalFavoritesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<Favorites> items = new ArrayList<Favorites>();

    public LocalFavoritesAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<Favorites> items) {
        this.items = items == null ? new ArrayList<Favorites>() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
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
        Favorites favorite = items.get(position);
        ((TextView) convertView.findViewById(R.id.item_name)).setText(favorite.getTitle());
        TextView time = (TextView) convertView.findViewById(R.id.item_desc);
        time.setVisibility(View.VISIBLE);
        time.setText(favorite.getCreateTime());
        String icon = favorite.getIcon();
        ImageLoader.getInstance().displayImage(TextUtils.isEmpty(icon) ? "" : icon,
                (ImageView) convertView.findViewById(R.id.item_header), ImgOptionBuilder.getThumbImgOptions());
        return convertView;
    }
}
