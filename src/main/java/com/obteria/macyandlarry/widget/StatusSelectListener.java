/*
 * Receives StatusSwitchDialog's row picks, with position and view tag, or its cancellation.
 */
package com.obteria.macyandlarry.widget;

public interface StatusSelectListener {

    void onItemSelected(int position, Object tag);

    void onCancel();
}
