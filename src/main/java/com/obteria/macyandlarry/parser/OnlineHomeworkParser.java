package com.obteria.macyandlarry.parser;

/**
 * Reads the content of an online homework message (type 18); same layout as a homework.
 */
public class OnlineHomeworkParser extends TextContentParser {
}
