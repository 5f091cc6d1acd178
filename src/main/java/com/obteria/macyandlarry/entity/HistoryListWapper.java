/*
 * Accumulates a paged history. items starts empty, and each older page is appended after what is
 * already there.
 */
package com.obteria.macyandlarry.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a history list, older pages appended.
 */
public class HistoryListWapper<T> {
    public List<T> items = new ArrayList<T>();

    public void addOldData(List<T> old) {
        // A null page is ignored, so items is never replaced and never becomes null.
        if (old != null) {
            items.addAll(old);
        }
    }
}
