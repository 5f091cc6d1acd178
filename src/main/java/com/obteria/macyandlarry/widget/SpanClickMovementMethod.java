/*
 * Replaces LinkMovementMethod's touch handling with a single hit test: on DOWN or UP it finds the
 * character under the finger, and if a ClickableSpan covers it, the span is selected on DOWN and
 * clicked on UP. Every other case returns false, which lets the TextView run its normal click and
 * long-click handling. One shared instance is handed out by getInstance.
 */
package com.obteria.macyandlarry.widget;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Lets clickable spans in a TextView take taps while taps elsewhere in the text still reach the
 * view's own click handling (unlike LinkMovementMethod, which eats them).
 */
public class SpanClickMovementMethod extends LinkMovementMethod {
    private static SpanClickMovementMethod instance;

    public static SpanClickMovementMethod getInstance() {
        if (instance == null) {
            instance = new SpanClickMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Converts view coordinates to layout coordinates by removing the padding and adding
            // the scroll offset, because the Layout knows about neither.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
            if (spans.length > 0) {
                if (action == MotionEvent.ACTION_UP) {
                    spans[0].onClick(widget);
                } else {
                    Selection.setSelection(buffer, buffer.getSpanStart(spans[0]), buffer.getSpanEnd(spans[0]));
                }
                return true;
            }
            // A touch outside any span clears a selection left by an earlier DOWN on a span.
            Selection.removeSelection(buffer);
        }
        return false;
    }
}
