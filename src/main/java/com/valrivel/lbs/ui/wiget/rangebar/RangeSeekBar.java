/*
 * Draws a grey track with a highlighted span and two round thumbs, and maps touches to thumb
 * positions. Positions are kept as fractions from 0 to 1; toScreen turns them into x pixels,
 * toNormalized turns x back into a fraction, and toValue turns them into typed values. moveThumb
 * updates the pressed thumb, redraws and reports both values to the listener.
 */
package com.valrivel.lbs.ui.wiget.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between a fixed minimum and maximum; the listener hears every
 * change the user drags.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T absoluteMinValue;
    private final T absoluteMaxValue;
    private final double absoluteMin;
    /**
     * The bounds as doubles, for the value math in toValue.
     */
    private final double absoluteMax;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12 density-independent pixels converted to screen pixels; it also sets the inset of the
     * track ends, the view height (three radii) and the line width.
     */
    private final float thumbRadius;
    /**
     * Invariant: 0 <= normalizedMin <= normalizedMax <= 1, kept by the clamping in toNormalized
     * and moveThumb.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    /** 0: none, 1: min thumb, 2: max thumb */
    private int pressedThumb;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        this.absoluteMin = absoluteMinValue.doubleValue();
        this.absoluteMax = absoluteMaxValue.doubleValue();
        this.thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /** The bar is only built with Integer bounds (SchTimeForbid); any other type gets Double values. */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // Example: bounds 0 and 100 with normalized 0.255 give 25.5, which rounds to 26 on an
        // Integer bar.
        double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
        return (T) (absoluteMinValue instanceof Integer ? (Number) (int) Math.round(value) : (Number) value);
    }

    private float toScreen(double normalized) {
        // Insets by the radius so that a thumb at 0 or 1 is drawn fully inside the view. Example:
        // width 224 and radius 12 put 0.5 at 12 + 0.5 × 200 = 112.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalized(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // Guards a view not yet laid out, or narrower than two radii, which would divide by zero
        // or flip the sign.
        if (width <= 0) {
            return 0d;
        }
        // Clamped so that touches beyond the track ends pin the thumb at 0 or 1.
        return Math.min(1d, Math.max(0d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered width unless the parent sets no limit, then uses 200 px; the height is
        // always three radii.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200
                : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (thumbRadius * 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, centerY, getWidth() - thumbRadius, centerY, paint);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawLine(toScreen(normalizedMin), centerY, toScreen(normalizedMax), centerY, paint);
        canvas.drawCircle(toScreen(normalizedMin), centerY, thumbRadius, paint);
        canvas.drawCircle(toScreen(normalizedMax), centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                // Picks the thumb nearer the finger, with ties going to the min.
                pressedThumb = Math.abs(x - toScreen(normalizedMin)) <= Math.abs(x - toScreen(normalizedMax)) ? 1 : 2;
                // a tap left of the min thumb moves the min, right of the max moves the max
                if (x > toScreen(normalizedMax)) {
                    pressedThumb = 2;
                }
                // The press itself moves the chosen thumb to the finger.
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final position is applied before the thumb is released.
                moveThumb(event.getX());
                pressedThumb = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(float x) {
        double normalized = toNormalized(x);
        if (pressedThumb == 1) {
            // The min cannot pass the max; dragging it beyond stops it on the max.
            normalizedMin = Math.min(normalized, normalizedMax);
        } else if (pressedThumb == 2) {
            normalizedMax = Math.max(normalized, normalizedMin);
        } else {
            // With no thumb pressed nothing changes and the listener is not called.
            return;
        }
        invalidate();
        if (listener != null) {
            // Reports both ends on every move, not only at release.
            listener.onRangeValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
        }
    }
}
