package com.obteria.macyandlarry.parser;

/**
 * Reads the content of a micro-lesson homework message (type 21); same layout as a homework.
 */
public class WeikeHomeworkParser extends TextContentParser {
}
