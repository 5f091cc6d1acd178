/*
 * Identity Parser for requests that want the raw reply text as it is.
 */
package com.valrivel.register.entity;

import com.valrivel.common.http.listener.Parser;

/**
 * Hands the reply text on unchanged.
 */
public class MyString implements Parser<String> {
    @Override
    public String parse(String data) {
        return data;
    }
}
