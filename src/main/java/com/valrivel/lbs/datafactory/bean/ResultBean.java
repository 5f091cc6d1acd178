/*
 * Reads only the succeed flag of a reply that reports an outcome.
 */
package com.valrivel.lbs.datafactory.bean;

public class ResultBean {
    private boolean succeed;

    public boolean isSucceed() {
        return succeed;
    }
}
