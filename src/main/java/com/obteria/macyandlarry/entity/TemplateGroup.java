/*
 * Describes one stored template group row and carries the templates fetched for it; the group id
 * is the primary key of template_group.
 */
package com.obteria.macyandlarry.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

/**
 * A group of message templates; its contents carry its id as type_id.
 */
@DatabaseTable(tableName = "template_group")
public class TemplateGroup implements Serializable {
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String name;
    @DatabaseField
    public int order_num;
    /**
     * Not a column, so a group read back from template_group has this list null.
     */
    public List<TemplateContent> content_list;
}
