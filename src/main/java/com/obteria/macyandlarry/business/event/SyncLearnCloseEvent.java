package com.obteria.macyandlarry.business.event;

/**
 * Asks the open sync-learn screen to close before another one opens.
 */
public class SyncLearnCloseEvent {
}
