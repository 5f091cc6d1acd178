/*
 * Base reply type: subclasses inherit the status block and its success check.
 */
package com.obteria.macyandlarry.entity;

/**
 * Base of the theme entities and the reply of the plain status calls:
 * {"status":{"code":"1","message":"…"}}, code "1" meaning success.
 */
public class BaseEntity {
    public Status status;

    public static class Status {
        public String code;
        public String message;
    }

    /**
     * A null status gives false. The code is compared as a string, so only exactly "1" succeeds
     * and "01" does not.
     */
    public boolean isSuccess() {
        return status != null && "1".equals(status.code);
    }
}
