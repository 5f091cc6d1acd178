/*
 * Extends the plain executor with up to three attempts per request, repeating only on IOException.
 */
package com.obteria.macyandlarry.api2;

import com.obteria.macyandlarry.convert.BaseParser;
import com.obteria.macyandlarry.util.LogUtil;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Like HttpRequestExecutor, with the config's timeout, and tries again when the connection fails.
 */
public class RetryingExecutor extends HttpRequestExecutor {
    private static final int MAX_ATTEMPTS = 3;

    public RetryingExecutor(RequestConfig2 config, DefaultHttpClient httpClient) {
        // A supplied client is used as it is, with its timeouts unchanged, so config matters only
        // when httpClient is null. No User-Agent is set.
        super(httpClient != null ? httpClient : HttpClientFactory.createHttpClient(config), null);
    }

    @Override
    public Object executeHttpRequest(HttpRequestBase request, BaseParser parser) {
        // An IOException leads to another try, whether it is a connection failure or a non-200
        // status, which execute also reports that way. After three failures the loop ends and null
        // is returned, while any other exception, such as bad JSON, returns null at once.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                return execute(request, parser);
            } catch (IOException e) {
                LogUtil.e("api2 attempt " + attempt + " failed: " + request.getURI() + " " + e);
            } catch (Exception e) {
                LogUtil.e("api2 request failed: " + request.getURI() + " " + e);
                return null;
            }
        }
        return null;
    }
}
