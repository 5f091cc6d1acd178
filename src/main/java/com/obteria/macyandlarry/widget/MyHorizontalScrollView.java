/*
 * Builds one child of a horizontal LinearLayout per adapter item and keeps currentIndex as the
 * single highlighted child. setAdapter, scrollToItem and taps all go through setCurrent, which
 * clears the old highlight, colours the new one and tells the change listener; scrollToItem also
 * centres the item once it has been laid out.
 */
package com.obteria.macyandlarry.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal strip of the adapter's views (e.g. slide thumbnails); one item is current and
 * highlighted, and a tap on an item reports it.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    public interface OnCurrentImageChangeListener {
        void onCurrentImageChanged(int position, View viewIndicator);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    /**
     * The only direct child, as HorizontalScrollView allows just one; the items live inside it.
     */
    private final LinearLayout container;
    private OnCurrentImageChangeListener currentImageChangeListener;
    private OnItemClickListener onItemClickListener;
    /**
     * -1 means no item is current; otherwise a child index.
     */
    private int currentIndex = -1;

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container);
    }

    public void setCurrentImageChangeListener(OnCurrentImageChangeListener listener) {
        this.currentImageChangeListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /** Shows every item of the adapter and makes the given one current. */
    public void setAdapter(Adapter adapter, int currentIndex) {
        container.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // No convertView is passed, so every item view is created anew on each call.
            View view = adapter.getView(i, null, container);
            final int position = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap makes the item current before the item listener runs; the change
                    // listener fires first, and only when the item was not already current.
                    setCurrent(position);
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, position);
                    }
                }
            });
            container.addView(view);
        }
        // Reset because the old index referred to removed views; without it an index equal to the
        // old one would be skipped and the new view left unhighlighted. An out-of-range index
        // leaves nothing current.
        this.currentIndex = -1;
        scrollToItem(currentIndex);
    }

    public boolean hasItem(int position) {
        return position >= 0 && position < container.getChildCount();
    }

    public void scrollToItem(final int position) {
        if (!hasItem(position)) {
            return;
        }
        setCurrent(position);
        // Posted so the scroll uses the child's position after layout; new children sit at left 0
        // until they are laid out.
        post(new Runnable() {
            @Override
            public void run() {
                View child = container.getChildAt(position);
                if (child != null) {
                    // Centres the child: view width 1000 and a child 200 wide at left 1500 give
                    // 1500 - 400 = 1100; max keeps items near the start from asking for a negative
                    // scroll.
                    smoothScrollTo(Math.max(0, child.getLeft() - (getWidth() - child.getWidth()) / 2), 0);
                }
            }
        });
    }

    private void setCurrent(int position) {
        // Choosing the current item again does nothing, so the change listener is not called
        // twice.
        if (position == currentIndex || !hasItem(position)) {
            return;
        }
        if (hasItem(currentIndex)) {
            container.getChildAt(currentIndex).setBackgroundColor(Color.TRANSPARENT);
        }
        currentIndex = position;
        View view = container.getChildAt(position);
        view.setBackgroundColor(Color.parseColor("#ff9900"));
        if (currentImageChangeListener != null) {
            currentImageChangeListener.onCurrentImageChanged(position, view);
        }
    }
}
