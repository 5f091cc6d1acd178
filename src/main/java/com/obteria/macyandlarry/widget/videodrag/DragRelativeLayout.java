/*
 * Animates its own translation and scale so that it appears to grow out of, and shrink back into,
 * the rectangle given by setOriginRegion. Entering jumps to the origin transform and animates to
 * identity. Exiting comes from startExitAnimation or from a downward drag past a quarter of the
 * height, and animates to the origin transform, or slides down by the view's height when no origin
 * is known. The exiting flag lets exit run only once per instance, and DragCallback hears each
 * stage.
 */
package com.obteria.macyandlarry.widget.videodrag;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Grows from a thumbnail's region to full size when entering and shrinks back when exiting; dragging
 * it down far enough exits too.
 */
public class DragRelativeLayout extends RelativeLayout {
    private static final long DURATION = 300;

    private DragCallback dragCallback;
    private int originLeft, originTop, originWidth, originHeight;
    private boolean hasOrigin;
    private boolean exiting;
    private float downY;

    public DragRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragCallback(DragCallback callback) {
        this.dragCallback = callback;
    }

    public void setOriginRegion(int left, int top, int right, int bottom, int width, int height) {
        originLeft = left;
        originTop = top;
        // Width and height win when they are positive; otherwise they come from the edges, so left
        // 40 and right 240 give a width of 200.
        originWidth = width > 0 ? width : right - left;
        originHeight = height > 0 ? height : bottom - top;
        hasOrigin = true;
    }

    public long getDuration() {
        return DURATION;
    }

    public void startEnterAnimation() {
        if (dragCallback != null) {
            dragCallback.onEnterStart();
        }
        // Posted to run after the current pass, so layout has usually given the view its size
        // before the origin transform is computed from it.
        post(new Runnable() {
            @Override
            public void run() {
                applyOrigin();
                animate().translationX(0).translationY(0).scaleX(1).scaleY(1).setDuration(DURATION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (dragCallback != null) {
                                    dragCallback.onEnterEnd();
                                }
                            }
                        }).start();
            }
        });
    }

    public void startExitAnimation() {
        exit(false);
    }

    private void exit(boolean fromTop) {
        if (exiting) {
            return;
        }
        exiting = true;
        if (dragCallback != null) {
            dragCallback.onExitStart(fromTop);
            dragCallback.onBackgroundFade(fromTop);
        }
        // Fallback when the origin is unknown or the view has no size: the view keeps full scale
        // and slides down by its height.
        float sx = 1, sy = 1, tx = 0, ty = getHeight();
        if (hasOrigin && getWidth() > 0 && getHeight() > 0) {
            sx = (float) originWidth / getWidth();
            sy = (float) originHeight / getHeight();
            // The translation moves the view's center onto the origin's center, because scaling
            // pivots on the center by default: origin left 100 and width 200 in a 1080 px view
            // give 100 + 100 - 540 = -340.
            tx = originLeft + originWidth / 2f - getWidth() / 2f;
            ty = originTop + originHeight / 2f - getHeight() / 2f;
        }
        animate().translationX(tx).translationY(ty).scaleX(sx).scaleY(sy).setDuration(DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (dragCallback != null) {
                            dragCallback.onExitEnd();
                        }
                    }
                }).start();
    }

    private void applyOrigin() {
        // Without an origin or a size, the view simply starts at full size, and the enter
        // animation then changes nothing visible.
        if (!hasOrigin || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        setScaleX((float) originWidth / getWidth());
        setScaleY((float) originHeight / getHeight());
        setTranslationX(originLeft + originWidth / 2f - getWidth() / 2f);
        setTranslationY(originTop + originHeight / 2f - getHeight() / 2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen y is used because translating this view shifts its local coordinates
                // while the drag goes on.
                downY = event.getRawY();
                if (dragCallback != null) {
                    dragCallback.onDragStart(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // The view follows the finger only downward; dragging above the starting point
                // clamps the translation to 0.
                setTranslationY(Math.max(0, event.getRawY() - downY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing more than a quarter of the height below the start exits; for example,
                // 300 px on a 1000 px view exceeds 250. A shorter drag snaps back, and CANCEL is
                // judged the same way as UP.
                if (event.getRawY() - downY > getHeight() / 4f) {
                    exit(true);
                } else {
                    setTranslationY(0);
                    if (dragCallback != null) {
                        dragCallback.onDragCancel();
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
