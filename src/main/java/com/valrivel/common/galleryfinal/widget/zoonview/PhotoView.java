/*
 * Keeps this package's PhotoView name for layouts and code, with all zooming done by the
 * uk.co.senab PhotoView it extends; both constructors pass straight through.
 */
package com.valrivel.common.galleryfinal.widget.zoonview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Zoomable image view; the zooming is the served PhotoView's.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
