/*
 * Adapts a list of AppItem into rows of item_app views, recycling convertView and finding subviews
 * through ViewHolder. setData replaces the list through the base class. Each bound row gets its
 * AppItem as tag, so a click handler can read the item from the view.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.AppItem;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

/**
 * Choice rows of icon and title; each row carries its AppItem as its tag.
 */
public class AppItemAdapter extends BaseListAdapter<AppItem> {

    public AppItemAdapter(Context context) {
        // Starts with no list; rows appear only after setData.
        super(context, null);
    }

    public void setData(List<AppItem> items) {
        setList(items);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_app, parent, false);
        }
        AppItem item = getItem(position);
        ImageView icon = ViewHolder.get(convertView, R.id.iv_icon);
        // An icon of 0 means no resource: the image is hidden and not set, so a recycled row shows
        // no stale icon.
        icon.setVisibility(item.getIcon() == 0 ? View.GONE : View.VISIBLE);
        if (item.getIcon() != 0) {
            icon.setImageResource(item.getIcon());
        }
        ((TextView) ViewHolder.get(convertView, R.id.tv_title)).setText(item.getTitle());
        // Set on every bind, so a recycled view always carries the item it now shows.
        convertView.setTag(item);
        return convertView;
    }
}
