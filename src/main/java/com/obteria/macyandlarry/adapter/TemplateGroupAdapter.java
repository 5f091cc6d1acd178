/*
 * Shows the template groups in an expandable list as one collapsible header, with the groups
 * themselves as its children. The header exists only while the list holds at least one group.
 * Every child position maps straight to the same index of the list, so the group position is
 * ignored throughout. Each child row shows the group's name, followed by the size of its
 * content_list in brackets when that size is above zero.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.TemplateGroup;
import com.obteria.macyandlarry.util.ViewHolder;

import java.util.List;

/**
 * 模版分组：一个“模版分组”标题，其下每行为一个分组，点击进入该组的模版
 */
public class TemplateGroupAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private List<TemplateGroup> groups;

    public TemplateGroupAdapter(Context context, List<TemplateGroup> groups) {
        this.inflater = LayoutInflater.from(context);
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        // One header when there is anything to show; an empty list gives zero headers, so the list
        // never asks for children.
        return groups.isEmpty() ? 0 : 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The whole list stands for the only header, since there is never a second group position.
        return groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_title, parent, false);
        }
        TextView title = ViewHolder.get(convertView, R.id.tv_filename);
        // The arrow follows the expanded state the list passes in, so it flips without any state
        // kept here.
        title.setText(isExpanded ? "模版分组 ▲" : "模版分组 ▼");
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_textview, parent, false);
        }
        TemplateGroup group = groups.get(childPosition);
        TextView name = ViewHolder.get(convertView, R.id.tv_name);
        // A null content_list counts as zero. For example, a group with 3 entries reads name（3）,
        // and one with none shows just the name.
        int count = group.content_list == null ? 0 : group.content_list.size();
        name.setText(count > 0 ? group.name + "（" + count + "）" : group.name);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
