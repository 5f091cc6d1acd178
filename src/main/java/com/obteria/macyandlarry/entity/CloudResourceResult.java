/*
 * Wraps a directory's item list. FileInfo here resolves to this package's entity, not the filedb
 * table.
 */
package com.obteria.macyandlarry.entity;

import java.util.List;

/**
 * Files of one course directory of the resource cloud.
 */
public class CloudResourceResult {
    private List<FileInfo> items;

    public List<FileInfo> getItems() {
        return items;
    }
}
