/*
 * Reply holder whose isSuccess simply returns the success flag.
 */
package com.obteria.macyandlarry.entity;

/**
 * Reply of the class-circle calls: {"success":true, "message":…}.
 */
public class BJQCodeMsg {
    public boolean success;
    public String message;

    public boolean isSuccess() {
        return success;
    }
}
