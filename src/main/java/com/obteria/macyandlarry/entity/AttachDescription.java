/*
 * Serializable attachment record with public fields and a few accessors. The type string chooses
 * between picture and audio. local_url and isAdd hold device-side and grid state alongside the
 * server's fields.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/**
 * An attachment of a message or theme, Gson-mapped from the "url" array.
 */
public class AttachDescription implements Serializable {
    /**
     * Any type other than these two makes both isPic and isAudio false.
     */
    public static final String TYPE_PIC = "1001";
    public static final String TYPE_AUDIO = "1002";

    public String type;
    public String source_url;
    public String thumb_url;
    /** Length of an audio attachment. */
    public String duration;
    /** Path of the file on this device, before or after upload. */
    public String local_url;
    /** The "add" cell of an attachment grid, not an attachment. */
    public boolean isAdd;

    /**
     * The constant is the receiver of equals, so a null type gives false rather than throwing.
     */
    public boolean isPic() {
        return TYPE_PIC.equals(type);
    }

    public boolean isAudio() {
        return TYPE_AUDIO.equals(type);
    }

    /**
     * Accessors over source_url and thumb_url. The public fields and these methods share the same
     * storage.
     */
    public String getSourseImgUrl() {
        return source_url;
    }

    public void setSourseImgUrl(String url) {
        this.source_url = url;
    }

    public String getThumbImgUrl() {
        return thumb_url;
    }

    public void setThumbImgUrl(String url) {
        this.thumb_url = url;
    }

    public String getDuration() {
        return duration;
    }
}
