/*
 * Parsed answer with a setter for every field. code, count and data are read back, but message is
 * only written.
 */
package com.obteria.macyandlarry.entity;

import java.util.List;

/**
 * The classroom PC's answer to a PPT command: code, message, page count and page pictures.
 */
public class PPTControlRet {
    private int code;
    private String message;
    private int count;
    /**
     * Page picture strings, null when absent. Nothing here checks count against the size of data.
     */
    private List<String> data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }
}
