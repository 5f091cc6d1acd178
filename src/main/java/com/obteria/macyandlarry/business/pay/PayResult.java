/*
 * Copies the two entries of a pay result map into fields read through getters. A null map leaves
 * both fields null, and so does a map that lacks a key.
 */
package com.obteria.macyandlarry.business.pay;

import java.util.Map;

/**
 * Alipay's answer: resultStatus ("9000" paid, "6001" cancelled, "4000" failed...) and memo.
 */
public class PayResult {
    private String resultStatus;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
