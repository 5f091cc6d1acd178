/*
 * Measures with a huge AT_MOST height so the grid takes the height of all its rows, and routes
 * taps that hit no cell to an optional blank-click listener.
 */
package com.obteria.macyandlarry.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A GridView that takes the height of all its rows, for use inside scrolling parents. A tap on no
 * cell goes to the blank-click listener.
 */
public class FixedGridView extends GridView {

    public interface OnBlankClickListener {
        /**
         * Return true to consume the tap; false lets the grid handle it as usual.
         */
        boolean onClickBlank(int pos);
    }

    private OnBlankClickListener blankClickListener;

    public FixedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickBlankListener(OnBlankClickListener listener) {
        this.blankClickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec's size bits can hold; AT_MOST
        // with it lets the grid report its full content height and never scroll itself.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (blankClickListener != null && ev.getAction() == MotionEvent.ACTION_UP) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position == INVALID_POSITION) {
                // Only ACTION_UP that lands outside every cell gets here, so pos is always
                // INVALID_POSITION; a false return falls back to normal grid handling.
                return blankClickListener.onClickBlank(position) || super.onTouchEvent(ev);
            }
        }
        return super.onTouchEvent(ev);
    }
}
