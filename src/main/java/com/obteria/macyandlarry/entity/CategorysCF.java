package com.obteria.macyandlarry.entity;

/**
 * The pages of the teaching-file screen.
 */
public enum CategorysCF {
    /**
     * Enum with two constants, one per page.
     */
    LOCAL_FOLDER, ONLINE_FOLDER
}
