/*
 * Sorts classes by grade code, then by class code. Codes are compared as strings but ordered by
 * length before characters, so numeric codes sort by value. isChecked is selection state and takes
 * no part in the ordering.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/**
 * A class the user teaches or attends, as the SSO host lists it. Ordered by grade, then class.
 */
public class SSOClassInfo implements Serializable, Comparable<SSOClassInfo> {
    public String classId;
    public String className;
    public String classCode;
    public String gradeCode;
    public boolean isChecked;

    @Override
    public int compareTo(SSOClassInfo other) {
        // Class codes are compared only when the grades tie. Grade "9" with class "2" sorts before
        // grade "10" with class "1".
        int byGrade = compareCodes(gradeCode, other.gradeCode);
        return byGrade != 0 ? byGrade : compareCodes(classCode, other.classCode);
    }

    /**
     * Plain compareTo would put "10" before "9". Here "9" has length 1 and "10" has length 2, so
     * "9" comes first. "05" and "12" have the same length and compare by characters.
     */
    private static int compareCodes(String a, String b) {
        // Null becomes the empty string, so null codes sort first and never throw.
        String x = a == null ? "" : a;
        String y = b == null ? "" : b;
        // Numeric codes of different length ("9", "10") compare by length first.
        return x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
    }
}
