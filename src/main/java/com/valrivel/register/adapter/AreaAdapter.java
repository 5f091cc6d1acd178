/*
 * Lists SelectArea entries in the platform's one-line row, showing each area's name.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrivel.register.entity.SelectArea;

import java.util.List;

/**
 * 登录区域列表 (one name per row)
 */
public class AreaAdapter extends ArrayAdapter<SelectArea> {

    public AreaAdapter(Context context, List<SelectArea> areas) {
        super(context, android.R.layout.simple_list_item_1, areas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter builds or reuses the row and fills it from toString(); setting the name
        // afterwards replaces that text, so SelectArea needs no toString.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }
}
