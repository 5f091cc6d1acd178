package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obteria.macyandlarry.entity.FamilyNumAllEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 亲情号列表: slot name over its number
 */
public class FamilyNumAdapter extends BaseAdapter {
    private final Context context;
    private List<FamilyNumAllEntity> items = new ArrayList<>();

    public FamilyNumAdapter(Context context) {
        this.context = context;
    }

    public List<FamilyNumAllEntity> getItems() {
        return items;
    }

    public void setItems(List<FamilyNumAllEntity> items) {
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
        FamilyNumAllEntity item = items.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getRemark());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getParent_mobile());
        return convertView;
    }
}
