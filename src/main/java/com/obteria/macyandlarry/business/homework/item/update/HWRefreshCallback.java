/*
 * Two callbacks an item screen receives: its data changed, or its data was cleared.
 */
package com.obteria.macyandlarry.business.homework.item.update;

public interface HWRefreshCallback {

    void onDataChanged();

    void onClearData();
}
