/*
 * An immutable holder of one request's timeout in seconds, which HttpClientFactory reads
 * package-privately; create does no range check.
 */
package com.obteria.macyandlarry.api2;

/**
 * Timeout of one api2 request.
 */
public class RequestConfig2 {
    final int timeoutSeconds;

    private RequestConfig2(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public static RequestConfig2 create(int timeoutSeconds) {
        return new RequestConfig2(timeoutSeconds);
    }
}
