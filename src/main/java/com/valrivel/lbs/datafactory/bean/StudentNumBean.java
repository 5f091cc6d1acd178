/*
 * Carries the single mobile field of a student-number reply.
 */
package com.valrivel.lbs.datafactory.bean;

public class StudentNumBean {
    private String mobile;

    public String getMobile() {
        return mobile;
    }
}
