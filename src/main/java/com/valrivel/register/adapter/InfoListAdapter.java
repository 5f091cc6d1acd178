/*
 * Shows the registration summary as two-line rows from a list of string pairs, with the label
 * above its value.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * 注册信息确认: each row is {label, value}
 */
public class InfoListAdapter extends BaseListAdapter<String[]> {

    public InfoListAdapter(Context context) {
        // Built with a null list; setItems supplies the rows later.
        super(context, null);
    }

    public void setItems(List<String[]> items) {
        setList(items);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // Each entry needs at least two elements: index 0 is the label and index 1 the value.
        String[] item = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item[0]);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item[1]);
        return convertView;
    }
}
