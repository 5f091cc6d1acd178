/*
 * Two-method callback: an error with a message string, or completion.
 */
package com.obteria.macyandlarry.widget;

public interface LoadCallback {

    void onError(String e);

    void onFinish();

}
