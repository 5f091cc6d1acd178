/*
 * Textbook version codes in public fields, plus a private full name.
 */
package com.obteria.macyandlarry.entity;

/**
 * A textbook version: stage, grade, term, subject and version codes, and its full name.
 */
public class CourseVersionEntity {
    public String studyStageCode;
    public String gradeCode;
    public String termCode;
    public String subjectCode;
    public String versionCode;
    /**
     * Private with only a getter, unlike the public code fields.
     */
    private String allVersion;

    public String getAllVersion() {
        return allVersion;
    }
}
