/*
 * Lists textbook versions in the platform's one-line list item. Each row shows the single string
 * that getAllVersion builds from its entity. The adapter starts with no list and shows rows only
 * once setVersions hands it one.
 */
package com.obteria.macyandlarry.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obteria.macyandlarry.entity.CourseVersionEntity;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * Textbook versions to choose from (stage, grade, term, subject and version in one line).
 */
public class VersionAdapter extends BaseListAdapter<CourseVersionEntity> {

    public VersionAdapter(Activity activity) {
        // No list is passed at construction, so rows appear only after setVersions is called.
        super(activity, null);
    }

    public void setVersions(List<CourseVersionEntity> versions) {
        setList(versions);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Uses the stock simple_list_item_1 layout, whose only text view is text1.
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getAllVersion());
        return convertView;
    }
}
