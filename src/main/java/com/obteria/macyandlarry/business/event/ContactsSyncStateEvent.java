/*
 * Event holding one public mutable flag that reports a server-side contacts change since the last
 * sync.
 */
package com.obteria.macyandlarry.business.event;

/**
 * Tells whether the contacts on the server changed since the last sync.
 */
public class ContactsSyncStateEvent {
    public boolean hasUpdate;
}
