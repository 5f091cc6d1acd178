/*
 * Checkable grade list where at most one row, the one at selectedPosition, is checked.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.widget.ListView;

import com.valrivel.register.entity.GradeInfo;

import java.util.List;

/**
 * 年级列表; the selected grade is checked
 */
public class GradeAdapter extends CheckedListAdapter<GradeInfo> {
    /**
     * -1 matches no row, so nothing is checked until a grade is picked.
     */
    private int selectedPosition = -1;

    public GradeAdapter(Context context, List<GradeInfo> grades, ListView listView) {
        super(context, grades);
    }

    /**
     * Does not redraw; the caller must call notifyDataSetChanged for the check to move.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    protected String getText(GradeInfo item) {
        return item.gradeName;
    }

    @Override
    protected boolean isChecked(int position, GradeInfo item) {
        return position == selectedPosition;
    }
}
