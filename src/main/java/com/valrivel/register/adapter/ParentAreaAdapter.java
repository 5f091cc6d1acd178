/*
 * Checkable list of cities where only the row at selectedIndex is checked.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.widget.ListView;

import com.valrivel.register.entity.City;

import java.util.List;

/**
 * 市列表; the selected city is checked
 */
public class ParentAreaAdapter extends CheckedListAdapter<City> {
    /**
     * -1 leaves every row unchecked until a city is chosen.
     */
    private int selectedIndex = -1;

    public ParentAreaAdapter(Context context, List<City> cities, ListView listView) {
        super(context, cities);
    }

    /**
     * Changes no view itself; call notifyDataSetChanged afterwards so the check moves.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    protected String getText(City item) {
        return item.areaname;
    }

    @Override
    protected boolean isChecked(int position, City item) {
        return position == selectedIndex;
    }
}
