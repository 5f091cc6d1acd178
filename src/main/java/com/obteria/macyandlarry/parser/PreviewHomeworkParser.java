package com.obteria.macyandlarry.parser;

/**
 * Reads the content of a preview homework message (type 16); same layout as a homework.
 */
public class PreviewHomeworkParser extends TextContentParser {
}
