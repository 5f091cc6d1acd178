/*
 * ORMLite row recording that a notice was signed. The database generates id, so the same
 * message_id can be stored more than once.
 */
package com.obteria.macyandlarry.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A signed-for notice.
 */
@DatabaseTable(tableName = "homework_signed_list")
public class SignedItem {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String message_id;

    /**
     * The accessor is named like the field, not getMessage_id.
     */
    public String message_id() {
        return message_id;
    }

    public void setMessageId(String messageId) {
        this.message_id = messageId;
    }
}
