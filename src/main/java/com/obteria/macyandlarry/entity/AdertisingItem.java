/*
 * ORMLite table entity for one advertisement picture, keyed by a string id, with only its image
 * address exposed.
 */
package com.obteria.macyandlarry.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One advertisement picture of the teaching-app page.
 */
@DatabaseTable
public class AdertisingItem {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }
}
