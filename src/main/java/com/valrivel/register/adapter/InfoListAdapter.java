package com.valrivel.register.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册信息确认: each row is {label, value}
 */
public class InfoListAdapter extends BaseAdapter {
    private final Context context;
    private List<String[]> items = new ArrayList<String[]>();

    public InfoListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<String[]> items) {
        this.items = items;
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
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        String[] item = items.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item[0]);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item[1]);
        return convertView;
    }
}
