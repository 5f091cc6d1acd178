/*
 * Builds the preference key for one conversation's notify switch; a null groupId gives a key
 * ending in null.
 */
package com.obteria.macyandlarry.business;

/**
 * Preference keys of the per-conversation new-message switch.
 */
public class MessageNotifySettings {

    public static String getNewMessageKey(String groupId) {
        return "new_message_notify_" + groupId;
    }
}
