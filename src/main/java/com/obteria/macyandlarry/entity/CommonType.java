/*
 * Id-and-name value type with three constructors for subjects or contacts. Only icon can be
 * changed afterwards, and sorting uses the id alone.
 */
package com.obteria.macyandlarry.entity;

/**
 * An id with a name: a subject (with its colour resource) or a contact to remind (with mobile
 * and head icon). Ordered by id.
 */
public class CommonType implements Comparable<CommonType> {
    private int id;
    private String name;
    public int color;
    private String mobile;
    private String icon;

    /**
     * The colour and mobile constructors delegate here, so color stays 0 or mobile stays null when
     * not given.
     */
    public CommonType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public CommonType(int id, String name, int color) {
        this(id, name);
        this.color = color;
    }

    public CommonType(int id, String name, String mobile) {
        this(id, name);
        this.mobile = mobile;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Comparison rather than subtraction, so ids such as Integer.MIN_VALUE and 1 cannot overflow.
     * Example: ids 3 and 7 give -1, and equal ids give 0. A null other throws.
     */
    @Override
    public int compareTo(CommonType other) {
        return id < other.id ? -1 : (id == other.id ? 0 : 1);
    }
}
