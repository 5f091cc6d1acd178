/*
 * Read-only wrapper. Both the list and each content are null unless parsing fills them.
 */
package com.obteria.macyandlarry.entity;

import java.util.List;

/**
 * Messages of one type sent from the classroom PC (extension training).
 */
public class ResourcesFromPC {
    private List<MessagesBean> messages;

    public List<MessagesBean> getMessages() {
        return messages;
    }

    /**
     * Static nested class, so a parser can create it without an outer instance.
     */
    public static class MessagesBean {
        /** Text, possibly an html link whose label is shown. */
        private String content;

        public String getContent() {
            return content;
        }
    }
}
