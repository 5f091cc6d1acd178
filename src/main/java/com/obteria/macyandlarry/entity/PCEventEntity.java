/*
 * Immutable event. The first constructor carries a payload object, and the second carries a code
 * and a message. Each event fills one pair and leaves the other pair null or 0.
 */
package com.obteria.macyandlarry.entity;

/**
 * An event from the classroom PC, posted on the EventBus. type: 0 PPT reply (PPTControlRet),
 * 1 pointer "x:y", 2 PC found (DeviceEntity), 3 PC gone (uuid), 4 page changed, 5 connect result
 * (code, message; 0 = connected), 6 upload progress, 7 reload, 8 disconnected.
 */
public class PCEventEntity {
    private int type;
    /**
     * Cast according to type. For events built with the code constructor, data is null.
     */
    private Object data;
    /**
     * Defaults to 0, so an event built with the data constructor reads code as 0. For type 5, 0
     * means connected.
     */
    private int code;
    private String message;

    public PCEventEntity(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public PCEventEntity(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
