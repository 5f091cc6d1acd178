/*
 * Read-only summary. item names the task, and finishCount out of count gives its progress.
 */
package com.obteria.macyandlarry.entity;

/**
 * The latest preview task of a teacher, with how many finished it.
 */
public class HWPreviewContent {
    /**
     * Null when the reply has no item, so calling getItem().getName() needs a null check.
     */
    private ItemBean item;
    private int finishCount;
    private int count;

    public ItemBean getItem() {
        return item;
    }

    public int getFinishCount() {
        return finishCount;
    }

    public int getCount() {
        return count;
    }

    public static class ItemBean {
        private String name;

        public String getName() {
            return name;
        }
    }
}
