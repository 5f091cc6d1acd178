/*
 * Builds legacy Apache DefaultHttpClient instances whose connect and socket-read timeouts both
 * come from a RequestConfig2, or 20 seconds when none is given.
 */
package com.obteria.macyandlarry.api2;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
    private static final int DEFAULT_TIMEOUT_SECONDS = 20;

    public static DefaultHttpClient createHttpClient() {
        return createHttpClient(RequestConfig2.create(DEFAULT_TIMEOUT_SECONDS));
    }

    public static DefaultHttpClient createHttpClient(RequestConfig2 config) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        // Seconds are converted to milliseconds, so 20 gives 20000 ms for both the connect timeout
        // and the read timeout below. The Apache client treats 0 as no limit.
        HttpConnectionParams.setConnectionTimeout(params, config.timeoutSeconds * 1000);
        HttpConnectionParams.setSoTimeout(params, config.timeoutSeconds * 1000);
        return client;
    }
}
