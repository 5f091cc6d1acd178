/*
 * ORMLite row of the LBS_Message table. message_id is the primary key, so two messages with the
 * same id cannot be stored side by side. The other columns are stored as given: the flags and
 * types as ints, everything else as text.
 */
package com.obteria.macyandlarry.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A message between a parent and the child's student card, kept in the LBS database.
 */
@DatabaseTable(tableName = "LBS_Message")
public class LBS_Message {
    @DatabaseField(id = true)
    public String message_id;
    @DatabaseField
    public String card_id;
    @DatabaseField
    public String card_type;
    @DatabaseField
    public int message_type;
    @DatabaseField
    public int is_come;
    @DatabaseField
    public int is_read;
    @DatabaseField
    public int send_state;
    @DatabaseField
    public String content;
    @DatabaseField
    public String audio_path;
    @DatabaseField
    public String audio_length;
    /**
     * Kept as text, so sorting by it only works if its format sorts in time order.
     */
    @DatabaseField
    public String created_at;

    public String getCreated_at() {
        return created_at;
    }
}
