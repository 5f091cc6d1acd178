/*
 * Enum of recommendation tabs, each carrying a display title and an item-type code.
 */
package com.obteria.macyandlarry.entity;

/**
 * The tabs of the expert recommendations; each but NEWEST lists the stored recommendations of
 * its item_type.
 */
public enum Categorys {
    NEWEST("最新", ""),
    LEARNING_METHOD("学习方法", "1"),
    CELEBRITY("名人故事", "2"),
    START_TEACHER("明星教师", "3"),
    PARENT_CHILD("亲子教育", "4"),
    HEALTH("健康", "5"),
    BEFORE_TEST("考前指导", "6");

    /**
     * The item types run "1" to "6" in declaration order after NEWEST, and getItem_type returns
     * the code as a string.
     */
    private final String title;
    private final String itemType;

    Categorys(String title, String itemType) {
        this.title = title;
        this.itemType = itemType;
    }

    public String getTitle() {
        return title;
    }

    public String getItem_type() {
        return itemType;
    }
}
