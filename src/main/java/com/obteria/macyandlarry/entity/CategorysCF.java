package com.obteria.macyandlarry.entity;

/**
 * The pages of the teaching-file screen.
 */
public enum CategorysCF {
    LOCAL_FOLDER("本地文件"), ONLINE_FOLDER("云端文件");

    private final String title;

    CategorysCF(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
