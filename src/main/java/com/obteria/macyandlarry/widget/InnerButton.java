/*
 * Adds nothing to Button; it only gives such buttons their own type for layouts and lookups.
 */
package com.obteria.macyandlarry.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button placed inside a list row or input bar.
 */
public class InnerButton extends Button {

    public InnerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
