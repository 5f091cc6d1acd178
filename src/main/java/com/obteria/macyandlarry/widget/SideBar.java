/*
 * Draws a list of index labels evenly down the view's height and maps touch positions back to a
 * label index, highlighting the touched label and notifying a listener when it changes. The
 * letters list is owned here: setLetters copies the given elements into it, so later edits to the
 * caller's list have no effect, and resetLetters restores the default set. The choose field is
 * shared by drawing and touch handling and is -1 while no finger is down.
 */
package com.obteria.macyandlarry.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The vertical letter index beside a contact list; touching a letter reports it and its index.
 */
public class SideBar extends View {
    private static final String[] DEFAULT_LETTERS = {"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s, int pos);
    }

    private OnTouchingLetterChangedListener listener;
    private final List<String> letters = new ArrayList<String>(Arrays.asList(DEFAULT_LETTERS));
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int choose = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 sp is converted to pixels with scaledDensity, so the labels follow the user's
        // font-size setting.
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public void setLetters(List<String> newLetters) {
        letters.clear();
        letters.addAll(newLetters);
        invalidate();
    }

    public void resetLetters() {
        setLetters(Arrays.asList(DEFAULT_LETTERS));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (letters.isEmpty()) {
            return;
        }
        // Each label gets an equal slot; for example, 28 labels on a 560 px view give 20 px slots,
        // and putting the baseline at 0.75 of a slot roughly centers 12 sp text in it.
        float singleHeight = (float) getHeight() / letters.size();
        for (int i = 0; i < letters.size(); i++) {
            paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.GRAY);
            canvas.drawText(letters.get(i), getWidth() / 2f, singleHeight * i + singleHeight * 0.75f, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (letters.isEmpty()) {
            return false;
        }
        // Maps the touch y to a slot by proportion: y 250 on a 560 px view with 28 labels gives
        // (int) 12.5 = 12, which is "L" in the default list.
        int index = (int) (event.getY() / getHeight() * letters.size());
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            choose = -1;
        } else if (index != choose && index >= 0 && index < letters.size()) {
            choose = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(letters.get(index), index);
            }
        }
        invalidate();
        // Consuming every event, including DOWN, keeps the following MOVE and UP events coming to
        // this view.
        return true;
    }
}
