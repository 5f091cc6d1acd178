// Stand-in for the kankan android-wheel library (not served): a vertical wheel that shows the rows around the
// current item and moves one row per row-height of drag (wrapping when cyclic), telling the changing listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * The wheel is built here as a LinearLayout of real row views, while the library's WheelView is a
 * plain View that lays out and draws its items itself.
 */
public class WheelView extends LinearLayout {
    private AbstractWheelTextAdapter adapter;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private int currentItem = 0;
    private int visibleItems = 5;
    private boolean cyclic = false;
    private int[] shadowColors;
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        this.adapter = viewAdapter;
        removeAllViews();
        rebuild();
    }

    public void setVisibleItems(int count) {
        this.visibleItems = Math.max(1, count);
        removeAllViews();
        rebuild();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        rebuild();
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /** Colours of the shading over the top and bottom rows, from the edge inwards. */
    public void setShadowColor(int start, int middle, int end) {
        shadowColors = new int[]{start, middle, end};
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        // In a wheel that is not cyclic, an index out of range is clamped here to the first or
        // last item, while the library's setCurrentItem returns without changing anything.
        index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        rebuild();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, currentItem);
        }
    }

    private void rebuild() {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            removeAllViews();
            return;
        }
        int half = visibleItems / 2;
        int rows = half * 2 + 1;
        for (int i = 0; i < rows; i++) {
            int index = currentItem - half + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            }
            boolean inRange = index >= 0 && index < count;
            View convert = i < getChildCount() ? getChildAt(i) : null;
            // Rows past either end keep their place but show nothing.
            View row = adapter.getItem(inRange ? index : 0, convert, this);
            row.setVisibility(inRange ? VISIBLE : INVISIBLE);
            row.setAlpha(i == half ? 1f : 0.4f);
            if (convert == null) {
                addView(row);
            }
        }
        while (getChildCount() > rows) {
            removeViewAt(getChildCount() - 1);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadowColors == null || getChildCount() == 0) {
            return;
        }
        int height = getChildAt(0).getHeight() * (visibleItems / 2);
        GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
        top.setBounds(0, 0, getWidth(), height);
        top.draw(canvas);
        GradientDrawable bottom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
        bottom.setBounds(0, getHeight() - height, getWidth(), getHeight());
        bottom.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int rowHeight = getChildCount() > 0 && getChildAt(0).getHeight() > 0 ? getChildAt(0).getHeight() : 1;
                // Only whole rows of drag move the wheel here, with no fling or animation, unlike
                // the library, which scrolls smoothly and flings.
                int rows = (int) ((lastY - event.getY()) / rowHeight);
                if (rows != 0) {
                    lastY -= rows * rowHeight;
                    setCurrentItem(currentItem + rows);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
