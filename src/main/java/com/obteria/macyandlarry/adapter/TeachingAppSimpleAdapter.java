/*
 * Binds ListItem entries into the item_teaching_app tile and loads the icon with ImageLoader.
 * Colour strings are parsed through a helper that falls back to a default, so a bad colour value
 * leaves the default instead of failing the bind.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.model.ListItem;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用格子：图标、名称，enabled 的应用显示新消息红点。
 * ListItem 里 url 为图标地址，subtitle 为背景色，icon 为名称颜色
 */
public class TeachingAppSimpleAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Never null: setItems replaces a null list with an empty one and keeps any other list as
     * given.
     */
    private List<ListItem> items = new ArrayList<ListItem>();

    public TeachingAppSimpleAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<ListItem> items) {
        this.items = items == null ? new ArrayList<ListItem>() : items;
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

    private static int parseColor(String color, int defaultColor) {
        // Null or empty strings return the default without parsing. A string Color.parseColor
        // rejects is logged and also gives the default, while "#FF0000" gives red.
        try {
            if (!TextUtils.isEmpty(color)) {
                return Color.parseColor(color);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return defaultColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_teaching_app, parent, false);
        }
        ListItem item = items.get(position);
        ImageView icon = ViewHolder.get(convertView, R.id.iv_logo);
        TextView name = ViewHolder.get(convertView, R.id.tv_name);
        View newFlag = ViewHolder.get(convertView, R.id.iv_new);
        ImageLoader.getInstance().displayImage(item.getUrl(), icon, ImgOptionBuilder.getThumbImgOptions());
        // With no colour string the background is transparent and the name falls back to dark
        // grey.
        icon.setBackgroundColor(parseColor(item.getSubtitle(), Color.TRANSPARENT));
        name.setText(item.getTitle());
        name.setTextColor(parseColor(item.getIcon(), Color.DKGRAY));
        // Visibility is set both ways on every bind, so a recycled tile drops a badge it showed
        // before.
        newFlag.setVisibility(item.getEnabled() ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
