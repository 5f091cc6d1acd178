/*
 * Shows family-number entries in the platform's two-line list row, with getRemark above
 * getParent_mobile. The list starts null and is given through setItems, and getItems hands back
 * the base adapter's mList field itself.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obteria.macyandlarry.entity.FamilyNumAllEntity;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * 亲情号列表: slot name over its number
 */
public class FamilyNumAdapter extends BaseListAdapter<FamilyNumAllEntity> {

    public FamilyNumAdapter(Context context) {
        super(context, null);
    }

    public List<FamilyNumAllEntity> getItems() {
        return mList;
    }

    public void setItems(List<FamilyNumAllEntity> items) {
        setList(items);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as is. Both text views are overwritten below, so no stale
            // text remains.
            convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        FamilyNumAllEntity item = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getRemark());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getParent_mobile());
        return convertView;
    }
}
