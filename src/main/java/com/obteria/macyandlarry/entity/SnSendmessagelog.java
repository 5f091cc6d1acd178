/*
 * ORMLite row in the snSendmessagelog table for one message sent by a school account, keyed by a
 * caller-given id. Only createTime and content have getters. Every field has a setter.
 */
package com.obteria.macyandlarry.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A message sent by a school account. content is a JSON array of {schoolId, title}. SQLImp fills
 * it by reflection, so every field has a setter and its column is named like the field.
 */
@DatabaseTable(tableName = "snSendmessagelog")
public class SnSendmessagelog implements ApplicationEntity {
    /**
     * Storing a row with an existing id collides with that row instead of adding one.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String schoolId;
    @DatabaseField
    private int isRead;
    @DatabaseField
    private String createTime;
    /**
     * Holds the JSON as raw text. Parsing is left to whoever reads getContent.
     */
    @DatabaseField
    private String content;

    public void setId(String id) {
        this.id = id;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
