/*
 * Passes the ImageView to the uk.co.senab PhotoViewAttacher, which adds zoom and tap handling.
 */
package com.valrivel.common.galleryfinal.widget.zoonview;

import android.widget.ImageView;

/**
 * Zoom and tap handling of an ImageView; the served PhotoViewAttacher does the work.
 */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

    public PhotoViewAttacher(ImageView imageView) {
        super(imageView);
    }
}
