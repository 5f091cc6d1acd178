/*
 * One callback for a tap inside a list row, carrying the row, the tapped view, a position and a
 * value.
 */
package com.obteria.macyandlarry.adapter.listener;

import android.view.View;

public interface ItemClickListener {

    void onItemClick(View parentView, View view, Integer position, Object value);
}
