/*
 * Converts raw response text to a result, throwing DataParseError on bad input.
 */
package com.valrivel.common.http.listener;

import com.valrivel.common.exception.DataParseError;

/**
 * 把响应文本解析为结果对象
 */
public interface Parser<T> {

    T parse(String response) throws DataParseError;
}
