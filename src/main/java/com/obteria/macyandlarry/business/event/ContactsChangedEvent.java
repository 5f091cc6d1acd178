/*
 * Carries a ready-made status text for the contacts screens, picked once in the constructor from
 * whether the check found an update.
 */
package com.obteria.macyandlarry.business.event;

/**
 * Posted after the address-book check; the contacts screens show the message.
 */
public class ContactsChangedEvent {
    public final String message;

    public ContactsChangedEvent(boolean hasUpdate) {
        this.message = hasUpdate ? "通讯录有更新" : "通讯录已是最新";
    }
}
