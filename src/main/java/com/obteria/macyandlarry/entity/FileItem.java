/*
 * Cache-screen entry with fixed name, path, size and format, plus a delete mark that the screen
 * toggles.
 */
package com.obteria.macyandlarry.entity;

/**
 * A cached file on the cache-management screen, with its delete mark.
 */
public class FileItem {
    private String name;
    private String path;
    private long size;
    private String format;
    private boolean deleteFlag;

    /**
     * The delete mark starts false, and format has no getter here.
     */
    public FileItem(String name, String path, long size, String format) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    /**
     * Named with get rather than is for a boolean, so bean tools see it as deleteFlag.
     */
    public boolean getDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }
}
