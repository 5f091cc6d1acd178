/*
 * Multi-choice subject list over a map keyed by subject id, counting up from 1. The row count is
 * the map's size, and row p draws map entry p + 1, so the ids must run without gaps. For example,
 * ids 1 to 3 give three filled rows, but ids 1, 2 and 5 give a blank third row. Selection is kept
 * by row position, not by subject id.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.obteria.macyandlarry.entity.CommonType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 科目表格: row position p shows the subject with id p + 1, and getItem takes that id.
 */
public class SubjectAdapter extends BaseAdapter {
    private final Context context;
    private Map<Integer, CommonType> subjectMap;
    /**
     * Holds row positions and is not cleared when setSubjectMap replaces the map.
     */
    private final Set<Integer> selected = new HashSet<Integer>();

    public SubjectAdapter(Context context) {
        this.context = context;
    }

    public void setSubjectMap(Map<Integer, CommonType> subjectMap) {
        this.subjectMap = subjectMap;
        notifyDataSetChanged();
    }

    /**
     * Toggles the subject at this position.
     */
    public void updateSelection(int position) {
        // remove returns false when the position is absent, so one call adds it and the next
        // removes it; callers must redraw afterwards.
        if (!selected.remove(position)) {
            selected.add(position);
        }
    }

    @Override
    public int getCount() {
        return subjectMap == null ? 0 : subjectMap.size();
    }

    @Override
    public Object getItem(int id) {
        // The argument is a subject id, not a row position; an unknown id gives null.
        return subjectMap == null ? null : subjectMap.get(id);
    }

    @Override
    public long getItemId(int position) {
        // Equals the subject id shown in that row.
        return position + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        CheckedTextView text = (CheckedTextView) convertView;
        // A row whose id is missing from the map gets blank text.
        CommonType subject = (CommonType) getItem(position + 1);
        text.setText(subject != null ? subject.getName() : "");
        text.setChecked(selected.contains(position));
        return convertView;
    }
}
