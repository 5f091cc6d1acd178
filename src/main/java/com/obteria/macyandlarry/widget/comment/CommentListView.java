/*
 * Converts a group or child position to a flat list position and measures how far that row's
 * bottom lies below the list's top. The given anchor view's on-screen position is used when there
 * is one.
 */
package com.obteria.macyandlarry.widget.comment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * The expandable list of posts (groups) and their comments (children). It tells how far down the
 * list a row's view reaches, so the list can scroll that row above a reply box.
 */
public class CommentListView extends ExpandableListView {

    public CommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The bottom of the post's view (anchor) measured from the list's top, in pixels. */
    public int calculateGroupOffset(View anchor, int groupPosition) {
        return bottomOf(anchor, getFlatListPosition(getPackedPositionForGroup(groupPosition)));
    }

    /** The bottom of the comment's view (anchor) measured from the list's top, in pixels. */
    public int calculateChildOffset(View anchor, int groupPosition, int childPosition) {
        return bottomOf(anchor, getFlatListPosition(getPackedPositionForChild(groupPosition, childPosition)));
    }

    /**
     * With no anchor, it reads the visible row at that flat position; a row scrolled off screen is
     * null and gives 0. With an anchor, the two window y positions are subtracted: an anchor at
     * 900, the list at 200 and a height of 120 give 820.
     */
    private int bottomOf(View anchor, int flatPosition) {
        if (anchor == null) {
            View row = getChildAt(flatPosition - getFirstVisiblePosition());
            return row == null ? 0 : row.getBottom();
        }
        int[] anchorLocation = new int[2];
        int[] listLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        getLocationInWindow(listLocation);
        return anchorLocation[1] - listLocation[1] + anchor.getHeight();
    }
}
