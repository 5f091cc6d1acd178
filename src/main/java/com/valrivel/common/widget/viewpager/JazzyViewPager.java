/*
 * Extends ViewPager with an optional tablet-style page rotation and a lookup from position to
 * page. Adapters register the object they return from instantiateItem with setObjectForPosition.
 * findViewFromObject then walks the current children and asks the adapter's isViewFromObject which
 * one belongs to that object.
 */
package com.valrivel.common.widget.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

/**
 * 带翻页动画的 ViewPager；适配器在 instantiateItem 中用 setObjectForPosition 登记页面对象，
 * findViewFromObject 按位置找回页面 View
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard, Tablet
    }

    /**
     * The largest Y-axis rotation in degrees, reached when a page is one full width off centre.
     */
    private static final float TABLET_ROTATION = 30f;
    private final SparseArray<Object> objects = new SparseArray<Object>();

    public JazzyViewPager(Context context) {
        this(context, null);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        if (effect == TransitionEffect.Tablet) {
            // false keeps the normal drawing order of pages rather than reversing it.
            setPageTransformer(false, new PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    // 页面绕竖直中线转动，像平板翻页
                    page.setPivotX(position < 0 ? page.getWidth() : 0);
                    page.setPivotY(page.getHeight() * 0.5f);
                    // Position is clamped to the range -1 to 1, so a page half a width to the
                    // right (0.5) turns 15 degrees and pages farther away stay at 30.
                    page.setRotationY(Math.max(-1f, Math.min(1f, position)) * TABLET_ROTATION);
                }
            });
        } else {
            // A null transformer removes any rotation, so pages slide flat.
            setPageTransformer(false, null);
        }
    }

    public void setObjectForPosition(Object object, int position) {
        // Overwrites any object registered earlier for the same position.
        objects.put(position, object);
    }

    public View findViewFromObject(int position) {
        Object object = objects.get(position);
        PagerAdapter adapter = getAdapter();
        if (object == null || adapter == null) {
            return null;
        }
        // Only attached children are searched, so a page the pager has not created yet yields
        // null.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapter.isViewFromObject(child, object)) {
                return child;
            }
        }
        return null;
    }
}
