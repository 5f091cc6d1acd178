package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.FavoriteOnline;

import java.util.ArrayList;
import java.util.List;

/**
 * Online favourites: resource title and format.
 */
public class OnlineFavoritesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<FavoriteOnline> items = new ArrayList<FavoriteOnline>();

    public OnlineFavoritesAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<FavoriteOnline> items) {
        this.items = items == null ? new ArrayList<FavoriteOnline>() : items;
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
        FavoriteOnline favorite = items.get(position);
        convertView.findViewById(R.id.item_header).setVisibility(View.GONE);
        ((TextView) convertView.findViewById(R.id.item_name)).setText(favorite.getResTitle());
        TextView format = (TextView) convertView.findViewById(R.id.item_desc);
        format.setVisibility(View.VISIBLE);
        format.setText(favorite.getResForm());
        return convertView;
    }
}
