package com.obteria.macyandlarry.convert;

/**
 * New group messages; same layout as LatestMessagesParser.
 */
public class LatestGroupMessagesParser extends LatestMessagesParser {
}
