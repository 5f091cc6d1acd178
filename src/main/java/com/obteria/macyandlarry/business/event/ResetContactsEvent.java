package com.obteria.macyandlarry.business.event;

/**
 * Posted when the contacts must be synced again from the server (e.g. after the classes changed).
 */
public class ResetContactsEvent {
}
