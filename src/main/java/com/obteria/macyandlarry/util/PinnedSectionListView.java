/*
 * Draws the section header itself over the rows after the normal child drawing, rather than adding
 * it as a child, so the pinned copy receives no touches. Each frame, it finds the nearest header
 * at or above the first visible row and binds a view for it from the adapter. It measures that
 * view to the list's inner width and paints it, plus an optional gradient shadow. The copy is
 * shifted up when the next visible header reaches it.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header of the current section drawn at its top while the section scrolls
 * under it; the next header pushes it out. Rows are headers when the adapter says their view type is
 * pinned. Pinning can be switched off (setUseZhuLiu(false)), e.g. while groups are collapsed.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private boolean useZhuLiu = true;
    private boolean shadowVisible = true;
    private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x55000000, 0x00000000});
    private View pinnedView;
    /**
     * Adapter position of the row held in pinnedView, -1 until a header is first drawn. It lets
     * that view be reused as convertView only for the same row.
     */
    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUseZhuLiu(boolean useZhuLiu) {
        this.useZhuLiu = useZhuLiu;
        invalidate();
    }

    public void setShadowVisible(boolean visible) {
        this.shadowVisible = visible;
        invalidate();
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        // Adapters that do not implement the pinned interface never pin, and the range check
        // guards positions that fall outside the data.
        return adapter instanceof PinnedSectionListAdapter && position >= 0 && position < adapter.getCount()
                && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the header copy is painted over them.
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        int first = getFirstVisiblePosition();
        if (!useZhuLiu || adapter == null || getChildCount() == 0) {
            return;
        }
        int section = first;
        // Walks back from the first visible row: with row 5 first visible and headers at 0 and 3,
        // row 3 is pinned.
        while (section >= 0 && !isPinned(adapter, section)) {
            section--;
        }
        // No header above, or the header row itself sits at the top: nothing to pin.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        // Re-bound on every draw so the pinned copy follows data changes.
        pinnedView = adapter.getView(section, pinnedPosition == section ? pinnedView : null, this);
        pinnedPosition = section;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Exact width and unbounded height let the header take its natural height.
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        int height = pinnedView.getMeasuredHeight();
        int offset = 0;
        // Looks for the next header among the visible rows, starting after the top one.
        for (int i = 1; i < getChildCount(); i++) {
            if (isPinned(adapter, first + i)) {
                // The offset is negative once that header's top enters the pinned area. With
                // height 60, no padding and the next header's top at 40, the offset is -20, which
                // pushes the copy 20 px up.
                offset = Math.min(0, getChildAt(i).getTop() - height - getPaddingTop());
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedView.draw(canvas);
        if (shadowVisible) {
            // The shadow is a sixth of the header height, drawn below it, for example 10 px under
            // a 60 px header. It fades from translucent black to clear.
            shadow.setBounds(0, height, width, height + height / 6);
            shadow.draw(canvas);
        }
        canvas.restore();
    }
}
