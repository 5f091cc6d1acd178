/*
 * Checkable list of one grade's classes, each checked by its ClassInfo's isChecked flag.
 */
package com.valrivel.register.adapter;

import android.content.Context;

import com.valrivel.register.entity.GradeInfo;

import java.util.List;

/**
 * 班级列表 of the selected grade
 */
public class ClassAdapter extends CheckedListAdapter<GradeInfo.ClassInfo> {

    public ClassAdapter(Context context, List<GradeInfo.ClassInfo> classes) {
        super(context, classes);
    }

    /**
     * Swaps in another grade's classes and redraws at once; a null list shows no rows.
     */
    public void setList(List<GradeInfo.ClassInfo> classes) {
        this.list = classes;
        notifyDataSetChanged();
    }

    @Override
    protected String getText(GradeInfo.ClassInfo item) {
        return item.className;
    }

    @Override
    protected boolean isChecked(int position, GradeInfo.ClassInfo item) {
        return item.isChecked;
    }
}
