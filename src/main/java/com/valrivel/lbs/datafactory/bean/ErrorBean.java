/*
 * Read-only holder for the error_code and error_msg fields of the JSON body that an LbsServerError
 * carries as its message.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * Body of a failed LBS reply, e.g. {"error_code":20001,"error_msg":"..."}
 */
public class ErrorBean {
    private int error_code;
    private String error_msg;

    public int getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }
}
