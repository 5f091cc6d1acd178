/*
 * Wraps a single value object holding the lesson id, name and subject code.
 */
package com.obteria.macyandlarry.entity;

/**
 * The lesson a teacher is at, for a homework's course.
 */
public class CourseChapterContent {
    private ValueBean value;

    public ValueBean getValue() {
        return value;
    }

    /**
     * Static nested class, so it can be built without an outer instance. Its fields are read-only.
     */
    public static class ValueBean {
        private String lessionId;
        private String lessionName;
        private String subjectCode;

        public String getLessionId() {
            return lessionId;
        }

        public String getLessionName() {
            return lessionName;
        }

        public String getSubjectCode() {
            return subjectCode;
        }
    }
}
