/*
 * Passes the raw reply through unchanged, null included, for callers that read the text
 * themselves.
 */
package com.obteria.macyandlarry.parser;

import com.valrivel.common.http.listener.Parser;

/**
 * Hands the reply text on as it is.
 */
public class StringParser implements Parser<String> {

    @Override
    public String parse(String response) {
        return response;
    }
}
