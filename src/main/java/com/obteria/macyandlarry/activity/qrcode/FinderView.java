/*
 * Custom view that dims everything outside a centred square, draws a frame image in it and
 * animates a scan line moving down through it. onMeasure derives the square and the four mask
 * rectangles from the measured size. onDraw paints them and schedules its own redraw every 100 ms
 * over the square only. getScaledFramingRect maps the square into another coordinate space, which
 * the scanner uses for cropping.
 */
package com.obteria.macyandlarry.activity.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.valrivel.qrcode.R;

public class FinderView extends View {

    private Rect maskTop = new Rect();
    private Rect maskBottom = new Rect();
    private Rect maskRight = new Rect();
    private Rect maskLeft = new Rect();
    /**
     * 摄像区域范围
     */
    private Rect framingRect = new Rect();
    /**
     * 扫描线Layout
     */
    private Rect scanLineRect = new Rect();
    private int width;
    private int height;
    private Paint maskPaint;
    private Drawable frameDrawable;
    private Drawable lineDrawable;
    /**
     * 扫描线的 高度
     */
    private int scanLineSpeed;

    public FinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    public FinderView(Context context) {
        super(context);
        initResources(context);
    }

    private void initResources(Context context) {
        int maskColor = context.getResources().getColor(R.color.finder_mask);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(maskColor);
        frameDrawable = context.getResources().getDrawable(
                R.drawable.zx_code_kuang);
        lineDrawable = context.getResources().getDrawable(
                R.drawable.zx_code_line);
        scanLineSpeed = 30;

    }

    /**
     * Scales the framing square by the ratio of the given size to the view's measured size:
     * screenWidth/width for left and right, and screenHeight/height for top and bottom. For
     * example, a 720x1280 view with a 1440x2560 argument doubles every edge. It needs onMeasure to
     * have run first, because width and height start at zero.
     */
    public Rect getScaledFramingRect(int screenWidth, int screenHeight) {
        Rect tempRect = new Rect();
        float widthRate = (float) screenHeight / (float) height;
        float heightRate = (float) screenWidth / (float) width;
        tempRect.left = (int) (framingRect.left * heightRate);
        tempRect.right = (int) (framingRect.right * heightRate);
        tempRect.top = (int) (framingRect.top * widthRate);
        tempRect.bottom = (int) (framingRect.bottom * widthRate);
        return tempRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(maskLeft, maskPaint);
        canvas.drawRect(maskTop, maskPaint);
        canvas.drawRect(maskRight, maskPaint);
        canvas.drawRect(maskBottom, maskPaint);

        frameDrawable.setBounds(framingRect);
        frameDrawable.draw(canvas);

        // While the line is above the frame's bottom, it is drawn at its current place and then
        // moved 15 px down for the next frame. Once it reaches the bottom, it restarts as a 30 px
        // strip at the frame's top.
        if (scanLineRect.bottom < framingRect.bottom) {
            lineDrawable.setBounds(scanLineRect);
            scanLineRect.top = scanLineRect.top + scanLineSpeed / 2;
            scanLineRect.bottom = scanLineRect.bottom + scanLineSpeed / 2;
        } else {
            scanLineRect.set(framingRect);
            scanLineRect.bottom = scanLineRect.top + scanLineSpeed;
            lineDrawable.setBounds(scanLineRect);
        }

        lineDrawable.draw(canvas);
        postInvalidateDelayed(ANIMATION_DELAY, framingRect.left,
                framingRect.top, framingRect.right, framingRect.bottom);
    }

    /**
     * 动画刷新延迟间隔
     */
    private static final long ANIMATION_DELAY = 100L;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // The frame is a centred square whose side is half the view width plus 100 px. A 720x1280
        // view gives a 460 px square at (130, 410)-(590, 870); the left and right masks span only
        // its height, while the top and bottom masks span the full width.
        int frameWidth = width / 2 + 100;
        int frameHeight = frameWidth;

        int frameT = (height - frameHeight) / 2;
        int frameL = (width - frameWidth) / 2;
        framingRect.set(frameL, frameT, frameL + frameWidth, frameT + frameHeight);
        scanLineRect.set(framingRect);
        scanLineRect.bottom = scanLineRect.top + scanLineSpeed;
        maskLeft.set(0, framingRect.top, framingRect.left, framingRect.bottom);
        maskTop.set(0, 0, width, framingRect.top);
        maskRight.set(framingRect.right, framingRect.top, width, framingRect.bottom);
        maskBottom.set(0, framingRect.bottom, width, height);
    }

}
