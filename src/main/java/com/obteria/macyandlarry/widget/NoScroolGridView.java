/*
 * Only a constructor that passes the context and XML attributes to FixedGridView, so all sizing
 * behavior comes from that superclass.
 */
package com.obteria.macyandlarry.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A GridView that takes the height of all its rows, so it does not scroll inside a list header.
 */
public class NoScroolGridView extends FixedGridView {

    public NoScroolGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
