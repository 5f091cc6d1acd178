/*
 * Keeps every group of the comment list expanded by expanding all groups again after each data
 * change.
 */
package com.obteria.macyandlarry.widget.comment;

import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Adapter of a CommentExpandableListView: comments are always shown, so every post is expanded
 * whenever the data changes.
 */
public abstract class BaseCommentAdapter extends BaseExpandableListAdapter {
    private final CommentExpandableListView listView;

    public BaseCommentAdapter(CommentExpandableListView listView) {
        this.listView = listView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        ExpandableListView list = listView.getRefreshableView();
        // Until this adapter is the one set on the inner list, expanding would act on another
        // adapter's groups or on none, so it stops here.
        if (list.getExpandableListAdapter() != this) {
            return;
        }
        for (int i = 0; i < getGroupCount(); i++) {
            list.expandGroup(i);
        }
    }
}
