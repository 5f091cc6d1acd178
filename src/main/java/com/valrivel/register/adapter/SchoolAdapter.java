/*
 * Checkable school list for one stage page, with each row checked by its School's isChecked flag.
 */
package com.valrivel.register.adapter;

import android.content.Context;

import com.valrivel.register.entity.School;

import java.util.List;

/**
 * 学校列表; selectedSchool is the one school checked across all stage pages
 */
public class SchoolAdapter extends CheckedListAdapter<School> {
    /**
     * Static, so every page's adapter and StagePagerAdapter share one choice;
     * StagePagerAdapter.clearSchools resets it to null.
     */
    public static School selectedSchool;

    public SchoolAdapter(Context context, List<School> schools) {
        super(context, schools);
    }

    @Override
    protected String getText(School item) {
        return item.schoolName;
    }

    @Override
    protected boolean isChecked(int position, School item) {
        return item.isChecked;
    }
}
