/*
 * A FrameLayout that only forwards the two standard constructors, so it can be created from code
 * or XML; it adds no drawing or measuring of its own.
 */
package com.valrivel.common.widget.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * JazzyViewPager 页面的外框容器（页面为其第一个子 View）
 */
public class OutlineContainer extends FrameLayout {

    public OutlineContainer(Context context) {
        super(context);
    }

    public OutlineContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
