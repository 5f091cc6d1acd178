/*
 * Maps one class-circle like row of bjq_topic_like, tied to its topic through a foreign column,
 * with identity taken from the id alone.
 */
package com.obteria.macyandlarry.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A like on a class-circle topic. Equal likes share the server id, so a cancelled like read back
 * from the server removes the stored one.
 */
@DatabaseTable(tableName = "bjq_topic_like")
public class TopicLike {
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String username;
    @DatabaseField
    public String truename;
    @DatabaseField
    public String createtime;
    /**
     * Foreign column: ORMLite stores only the topic's id here, so a like read back has a topic
     * holding just that id unless it is refreshed.
     */
    @DatabaseField(foreign = true)
    public Topic topic;

    /**
     * Names and times are ignored; a like whose id is null equals no other like.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TopicLike)) {
            return false;
        }
        return id != null && id.equals(((TopicLike) o).id);
    }

    /**
     * Hashes the id alone, 0 when null, so it stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
