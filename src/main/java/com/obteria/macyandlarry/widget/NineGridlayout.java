/*
 * setImagesData replaces all children with up to nine ImageViews whose pictures load through
 * ImageLoader, then requests layout. onMeasure and onLayout share cellSize to place the images row
 * by row in three columns separated by a gap; a single image gets a cell two thirds of the width,
 * otherwise three cells and two gaps fill it.
 */
package com.obteria.macyandlarry.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * Up to nine image attachments in a grid of three columns (one image alone is shown larger). A tap
 * reports (grid, image view, index, attachment); the image view carries the whole list as its tag.
 */
public class NineGridlayout extends ViewGroup {
    private static final int MAX = 9;
    private static final int COLUMNS = 3;

    /**
     * Four density-independent pixels converted to pixels, e.g. 8 at density 2.
     */
    private final int gap;
    private BaseListAdapter.OnInternalClickListener internalClickListener;

    public NineGridlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    public void setInternalClickLisener(BaseListAdapter.OnInternalClickListener listener) {
        this.internalClickListener = listener;
    }

    public void setImagesData(List<AttachDescription> list) {
        removeAllViews();
        if (list == null) {
            return;
        }
        // Items past the ninth are ignored; a null or empty list leaves the grid empty and zero
        // tall.
        for (int i = 0; i < list.size() && i < MAX; i++) {
            final AttachDescription attach = list.get(i);
            final int position = i;
            ImageView imageView = new ImageView(getContext());
            // All images share one id, so a click handler can tell the kind of view but not which
            // image it is; the index comes from position.
            imageView.setId(R.id.iv_send_notice_img);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setTag(list);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (internalClickListener != null) {
                        internalClickListener.OnInternalClick(NineGridlayout.this, v, position, attach);
                    }
                }
            });
            String url = attach.getThumbImgUrl();
            // Falls back to source_url when the thumbnail URL is null or empty.
            ImageLoader.getInstance().displayImage(url == null || url.length() == 0 ? attach.source_url : url, imageView);
            addView(imageView);
        }
        requestLayout();
    }

    private int cellSize(int width) {
        // Example: width 300 and gap 8 give (300 - 16) / 3 = 94 per cell; a lone image at width
        // 300 gets 200.
        return getChildCount() == 1 ? width * 2 / 3 : (width - gap * (COLUMNS - 1)) / COLUMNS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int cell = cellSize(width);
        // Ceiling of count / 3: one to three images give one row, four give two, nine give three.
        int rows = count == 0 ? 0 : (count - 1) / COLUMNS + 1;
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY));
        }
        // Height is the rows of cells plus the gaps between them, e.g. two rows of 94 with gap 8
        // give 196; the height spec is not used.
        setMeasuredDimension(width, rows == 0 ? 0 : rows * cell + (rows - 1) * gap);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = cellSize(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            // Column is i % 3 and row is i / 3, so index 4 sits at column 1, row 1, with left and
            // top both cell + gap.
            int left = (i % COLUMNS) * (cell + gap);
            int top = (i / COLUMNS) * (cell + gap);
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }
}
