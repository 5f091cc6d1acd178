/*
 * Checkable list of Area items. Each row's check comes from that Area's own isChecked flag, so
 * callers change the flag and then refresh the list.
 */
package com.valrivel.register.adapter;

import android.content.Context;

import com.valrivel.register.entity.Area;

import java.util.List;

/**
 * 区县列表
 */
public class ChildAreaAdapter extends CheckedListAdapter<Area> {

    public ChildAreaAdapter(Context context, List<Area> areas) {
        super(context, areas);
    }

    @Override
    protected String getText(Area item) {
        return item.areaname;
    }

    @Override
    protected boolean isChecked(int position, Area item) {
        return item.isChecked;
    }
}
