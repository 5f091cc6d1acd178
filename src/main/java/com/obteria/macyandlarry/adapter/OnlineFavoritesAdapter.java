/*
 * Lists FavoriteOnline items in the chat-row layout, with the avatar hidden and the description
 * line reused for the resource format.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.FavoriteOnline;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * Online favourites: resource title and format.
 */
public class OnlineFavoritesAdapter extends BaseListAdapter<FavoriteOnline> {

    public OnlineFavoritesAdapter(Context context) {
        // Starts with no list; items arrive later through setItems.
        super(context, null);
    }

    public void setItems(List<FavoriteOnline> items) {
        setList(items);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_chat_row, parent, false);
        }
        FavoriteOnline favorite = getItem(position);
        // The same layout serves SchoolNoListAdapter, which shows the header, so the header is
        // hidden here and the description is forced visible on every bind.
        convertView.findViewById(R.id.item_header).setVisibility(View.GONE);
        ((TextView) convertView.findViewById(R.id.item_name)).setText(favorite.getResTitle());
        TextView format = (TextView) convertView.findViewById(R.id.item_desc);
        format.setVisibility(View.VISIBLE);
        format.setText(favorite.getResForm());
        return convertView;
    }
}
