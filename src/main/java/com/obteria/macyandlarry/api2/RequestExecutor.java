/*
 * The contract for building POST and GET requests from name-value params and executing them into a
 * parsed JSON result, so callers can swap a plain executor for a retrying one.
 */
package com.obteria.macyandlarry.api2;

import com.obteria.macyandlarry.convert.BaseParser;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public interface RequestExecutor {

    HttpPost createHttpPost(String url, NameValuePair... params);

    HttpGet createHttpGet(String url, NameValuePair... params);

    /**
     * The parsed JSON answer, or null when the request or the parsing fails.
     */
    Object executeHttpRequest(HttpRequestBase request, BaseParser parser);
}
