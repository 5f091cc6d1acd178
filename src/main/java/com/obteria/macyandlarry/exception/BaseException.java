/*
 * Checked exception carrying only a message, with no cause attached.
 */
package com.obteria.macyandlarry.exception;

/**
 * A failure whose message is shown to the user as it is.
 */
public class BaseException extends Exception {
    public BaseException(String message) {
        super(message);
    }
}
