/*
 * Re-exports the generated R.styleable array for CustomImageView under a nested holder class.
 */
package com.obteria.macyandlarry;

import com.ecom.jiaxiaoxinshi.R;

/**
 * Attribute sets of the app's custom views, as obtainStyledAttributes takes them.
 */
public final class AppStyleables {

    public static final class CustomImageViewStyleable {
        /** [0] civCropToFill (boolean), [1] civRadius (dimension) */
        public static final int[] CustomImageView = R.styleable.CustomImageView;
    }
}
