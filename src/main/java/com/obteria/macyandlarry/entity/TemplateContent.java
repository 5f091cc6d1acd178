package com.obteria.macyandlarry.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One message template text.
 */
@DatabaseTable(tableName = "template_content")
public class TemplateContent implements Serializable {
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String type_id;
    @DatabaseField
    public int order_num;
    @DatabaseField
    public String content;

    /** The template lists (PerformTemplatePop) show an item as its text. */
    @Override
    public String toString() {
        return content;
    }
}
