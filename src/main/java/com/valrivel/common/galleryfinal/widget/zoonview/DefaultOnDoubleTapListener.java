/*
 * Turns double taps and confirmed single taps on a zoomable image into calls on a
 * PhotoViewAttacher. It reads the current and preset scales, the shown image rectangle and the tap
 * listeners from that attacher. A double tap steps the zoom through medium, then maximum, then
 * back to minimum, centred on the touch point. A single tap reports either a position inside the
 * photo or a plain view tap. With no attacher set, both handlers do nothing and return false.
 */
package com.valrivel.common.galleryfinal.widget.zoonview;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 默认的OnDoubleTapListener
 */
public class DefaultOnDoubleTapListener implements GestureDetector.OnDoubleTapListener {
    /**
     * Can be replaced through setPhotoViewAttacher; setting it to null disables both handlers.
     */
    private PhotoViewAttacher photoViewAttacher;

    /**
     * @param photoViewAttacher PhotoViewAttacher 主要工作者。
     */
    public DefaultOnDoubleTapListener(PhotoViewAttacher photoViewAttacher) {
        setPhotoViewAttacher(photoViewAttacher);
    }

    public void setPhotoViewAttacher(PhotoViewAttacher newPhotoViewAttacher) {
        this.photoViewAttacher = newPhotoViewAttacher;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
        if (photoViewAttacher == null)
            return false;

        try {
            // 依次切换到中等、最大、最小缩放
            float scale = photoViewAttacher.getScale();
            float x = ev.getX();
            float y = ev.getY();

            // Picks the next level from the current scale. For example, with minimum 1, medium
            // 1.75 and maximum 3: at 1 it goes to 1.75, at 1.75 to 3, and at 3 or above back to 1.
            // Each change is animated.
            if (scale < photoViewAttacher.getMediumScale()) {
                photoViewAttacher.setScale(photoViewAttacher.getMediumScale(), x, y, true);
            } else if (scale >= photoViewAttacher.getMediumScale() && scale < photoViewAttacher.getMaximumScale()) {
                photoViewAttacher.setScale(photoViewAttacher.getMaximumScale(), x, y, true);
            } else {
                photoViewAttacher.setScale(photoViewAttacher.getMinimumScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // 忽略，仍视为已处理
        }

        // Returned even when the scale change threw, so once an attacher exists the double tap is
        // always consumed.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        if (photoViewAttacher == null)
            return false;
        ImageView imageView = photoViewAttacher.getImageView();
        if (photoViewAttacher.getOnPhotoTapListener() != null) {
            final RectF displayRect = photoViewAttacher.getDisplayRect();
            if (null != displayRect) {
                final float x = ev.getX(), y = ev.getY();
                // Check to see if the user tapped on the photo
                if (displayRect.contains(x, y)) {
                    // Converts the tap into a fraction of the shown image. For example, left 100,
                    // width 400 and a tap at x 300 give 0.5. Both fractions fall in 0..1 because
                    // the rectangle contains the point.
                    float xResult = (x - displayRect.left)
                            / displayRect.width();
                    float yResult = (y - displayRect.top)
                            / displayRect.height();
                    photoViewAttacher.getOnPhotoTapListener().onPhotoTap(imageView, xResult, yResult);
                    // Only a tap on the photo itself counts as handled. A tap outside it falls
                    // through to the view tap listener, and that path still returns false.
                    return true;
                }
            }
        }
        if (photoViewAttacher.getOnViewTapListener() != null) {
            photoViewAttacher.getOnViewTapListener().onViewTap(imageView, ev.getX(),
                    ev.getY());
        }
        return false;
    }
}
