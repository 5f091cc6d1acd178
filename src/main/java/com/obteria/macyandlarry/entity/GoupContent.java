/*
 * Read-only pair with no setters or constructor, so both fields stay null unless a deserializer
 * fills them.
 */
package com.obteria.macyandlarry.entity;

/**
 * A group id with its new name.
 */
public class GoupContent {
    private String group_id;
    private String group_name;

    public String getGroup_id() {
        return group_id;
    }

    public String getGroup_name() {
        return group_name;
    }
}
