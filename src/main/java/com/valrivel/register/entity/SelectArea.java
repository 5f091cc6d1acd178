/*
 * Read-only node of an area tree: each node's area list holds its child areas, and AreaAdapter
 * shows nodes by name.
 */
package com.valrivel.register.entity;

import java.util.List;

/**
 * 登录区域 (province, city, country); area holds the next level
 */
public class SelectArea {
    private String id;
    private String name;
    private List<SelectArea> area;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SelectArea> getArea() {
        return area;
    }
}
