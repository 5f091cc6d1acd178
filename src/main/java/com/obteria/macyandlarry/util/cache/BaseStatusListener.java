/*
 * Callback for an operation that ends either in success or in failure with an int error code.
 */
package com.obteria.macyandlarry.util.cache;

public interface BaseStatusListener {
    void onSuccess();

    void onError(int code);
}
