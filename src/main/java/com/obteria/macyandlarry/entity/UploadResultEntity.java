/*
 * Carries the upload outcome; msg has no setter and is read only through getMsg.
 */
package com.obteria.macyandlarry.entity;

/**
 * Reply of the spoken-English upload: issuc 1 on success, the stored file name, or a message.
 */
public class UploadResultEntity {
    public int issuc;
    public String filename;
    private String msg;

    public String getMsg() {
        return msg;
    }
}
