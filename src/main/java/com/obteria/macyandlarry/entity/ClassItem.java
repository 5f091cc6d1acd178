/*
 * Holds three id strings of one class, exposed only through getters, with no setters.
 */
package com.obteria.macyandlarry.entity;

/**
 * A class a teacher is in (school, grade, class ids).
 */
public class ClassItem {
    private String schoolId;
    private String gradeId;
    private String classId;

    public String getSchoolId() {
        return schoolId;
    }

    public String getGradeId() {
        return gradeId;
    }

    public String getClassId() {
        return classId;
    }
}
