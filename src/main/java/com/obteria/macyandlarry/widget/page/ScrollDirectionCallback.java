/*
 * Implementers get one call per detected direction, and the caller's scroll detection decides
 * which.
 */
package com.obteria.macyandlarry.widget.page;

/**
 * Told which way the user moves a list's content.
 */
public interface ScrollDirectionCallback {
    void onScrollUp();

    void onScrollDown();
}
