/*
 * Plugs a CommentListView into the pull-to-refresh wrapper, which calls createRefreshableView to
 * build the list it hosts.
 */
package com.obteria.macyandlarry.widget.comment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

/**
 * Pull-to-refresh around a CommentListView.
 */
public class CommentExpandableListView extends PullToRefreshExpandableListView {

    public CommentExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        CommentListView listView = new CommentListView(context, attrs);
        // Gives the inner list the platform's list id, so it can be found by that id in the view
        // tree.
        listView.setId(android.R.id.list);
        return listView;
    }

    public void setAdapter(ExpandableListAdapter adapter) {
        // The adapter goes on the inner list itself, which is what BaseCommentAdapter's identity
        // check in notifyDataSetChanged compares against.
        getRefreshableView().setAdapter(adapter);
    }
}
