/*
 * Parsed reply that lists, for each message id, who submitted or read it, plus summary figures.
 * The fields are public and filled directly.
 */
package com.obteria.macyandlarry.entity;

import java.util.List;

/**
 * Reply of the message-status call: the state of each homework or notice.
 */
public class HWContentStatus extends BaseEntity {
    public List<HwMsgsEntity> hw_msgs;

    public static class HwMsgsEntity implements java.io.Serializable {
        public String message_id;
        /** Comma-separated ids of those who submitted or read. */
        public String submitter_ids;
        /** Comma-separated ids of the parents whose child submitted or read. */
        public String parent_ids;
        public String avg_time;
        /** "1" when marked. */
        public String is_marking;
        /**
         * is_submit and read_num are ints, while is_marking and avg_time are strings, so compare
         * each with the matching type.
         */
        public int is_submit;
        public int read_num;
    }
}
