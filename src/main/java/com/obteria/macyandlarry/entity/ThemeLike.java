/*
 * Maps one row of theme_like, linking a theme to the user who liked it.
 */
package com.obteria.macyandlarry.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A like on a homework or notice theme; digid is the server's id of the like.
 */
@DatabaseTable(tableName = "theme_like")
public class ThemeLike {
    /**
     * Primary key, so a like stored again with the same digid is the same row.
     */
    @DatabaseField(id = true)
    public String digid;
    @DatabaseField
    public String theme_id;
    @DatabaseField
    public String user_id;
    @DatabaseField
    public String true_name;
    @DatabaseField
    public String create_at;
}
