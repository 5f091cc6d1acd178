/*
 * Forwards view lookups to the common library's ViewHolder.get; T is inferred at the call site, so
 * a wrong type fails there with ClassCastException.
 */
package com.obteria.macyandlarry.util;

import android.view.View;

public class ViewHolder {

    public static <T extends View> T get(View view, int id) {
        return com.valrivel.common.adapter.ViewHolder.get(view, id);
    }
}
