/*
 * A single callback, fired with the advert view that was tapped.
 */
package com.obteria.macyandlarry.adapter.listener;

import android.view.View;

public interface OnAdvertClickListener {

    /** view 的 tag 为广告项 */
    void onAdvertClick(View view);
}
