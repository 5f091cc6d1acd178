package com.obteria.macyandlarry.entity;

import java.util.List;

/**
 * Files of one course directory of the resource cloud.
 */
public class CloudResourceResult {
    /** Number of files found. */
    private int result;
    private List<FileInfo> items;

    public int getResult() {
        return result;
    }

    public List<FileInfo> getItems() {
        return items;
    }
}
