/*
 * Versions list plus a chosen position that callers may update through setCurIndex.
 */
package com.obteria.macyandlarry.entity;

import java.util.List;

/**
 * The textbook versions of a teacher; curIndex is the one chosen.
 */
public class CourseVersionResult {
    /** Number of versions found. */
    private int result;
    private int curIndex;
    private List<CourseVersionEntity> items;

    public int getResult() {
        return result;
    }

    public int getCurIndex() {
        return curIndex;
    }

    /**
     * Stores any value without checking it against items, so callers must keep it within 0 to
     * items.size() - 1.
     */
    public void setCurIndex(int curIndex) {
        this.curIndex = curIndex;
    }

    public List<CourseVersionEntity> getItems() {
        return items;
    }
}
